/*
 * Callbacks for an opening trigger: reader scans, no readers in range, session end and shutdown.
 */
package com.assaabloy.mobilekeys.api.ble;

public interface BleOpeningTrigger {
    void noReadersInRange();

    OpeningResult scanReceived(Reader reader);

    void sessionFinished(String sessionId, OpeningStatus openingStatus, OpeningType openingType);

    void shutdown();
}
