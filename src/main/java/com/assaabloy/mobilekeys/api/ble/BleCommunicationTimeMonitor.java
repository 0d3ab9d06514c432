/*
 * Logs the timing of one BLE session with a reader at info level through SLF4J. The constructor
 * logs a header, each logEvent logs time since the first event and since the previous one, and
 * close logs the span from first to last event and the gap from the last event until close.
 */
package com.assaabloy.mobilekeys.api.ble;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports time consumed by BLE communication.
 *
 */
class BleCommunicationTimeMonitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(BleCommunicationTimeMonitor.class);
    private long startTime = 0;
    private long lastEventTime = 0;

    public BleCommunicationTimeMonitor(Reader reader) {
        logMessage("======== BLE session with device " + reader.address() + " ========");
    }

    private void logMessage(String message) {
        LOGGER.info(message);
    }

    /**
     * With no event logged both times are still 0, so duration shows 0 and the close gap shows the
     * raw current time in milliseconds.
     */
    public void close(int sessionId, OpeningStatus openingStatus, OpeningResult.OpeningAction openingAction) {

        final long endTime = System.currentTimeMillis();
        logMessage(sessionId + " # BLE session closed, action: " + openingAction + ", reason: " + openingStatus + ", duration: " +
                   (lastEventTime - startTime) + "ms, time until close detected: " + (endTime - lastEventTime) + "ms");

    }

    public void logEvent(int sesionId, String eventName) {
        final long nowTime = System.currentTimeMillis();
        // The first event starts the clock and reports 0 ms for both figures; with events at 1000,
        // 1200 and 1500 ms the last logs elapsed 500 and delta 300.
        if (startTime == 0) {
            startTime = nowTime;
            lastEventTime = nowTime;
        }
        logMessage(sesionId + " # Event : " + eventName + ", time elapsed: " + (nowTime - startTime) + "ms, delta: " + (nowTime - lastEventTime) +
                   "ms");
        lastEventTime = nowTime;
    }
}
