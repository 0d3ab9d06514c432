/*
 * Polls a tag on its own handler thread to detect removal. monitorTag starts the thread, builds a
 * Handler on its looper and posts the first check. Each check either reposts itself after the
 * interval or, once the tag is disconnected, calls cardRemoved on the connection and quits the
 * looper, which ends the thread.
 */
package com.assaabloy.mobilekeys.api.internal.se.connection.external;

import android.os.Handler;
import android.os.HandlerThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An external tag monitor that uses handler threads
 */
class ExternalTagMonitorHandlerThreadImpl extends HandlerThread implements ExternalTagMonitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalTagMonitorHandlerThreadImpl.class);
    /**
     * With a 300 ms interval, a removed card is reported at most about 300 ms after it leaves,
     * plus the time the check itself takes.
     */
    private static final long REMOVAL_CHECK_INTERVAL_MILLIS = 300;

    private final ExternalSecureElementConnection connection;
    private Handler handler;
    private ExternalTag tag;
    private final Runnable checkConnectionState = new Runnable() {
        @Override
        public void run() {
            checkConnectionState();
        }
    };

    public ExternalTagMonitorHandlerThreadImpl(ExternalSecureElementConnection connection) {
        super("External Tag Monitor Thread");
        this.connection = connection;
    }

    private void checkConnectionState() {
        // This polls isConnected rather than waiting for an event, so removal is seen only at the
        // next check.
        if (!tag.isConnected()) {
            LOGGER.debug("Tag not connected, notifying connection");
            connection.cardRemoved();
            // Quitting the looper drops any pending posts and ends the thread. The instance cannot
            // be used again.
            getLooper().quit();
        } else {
            handler.postDelayed(checkConnectionState, REMOVAL_CHECK_INTERVAL_MILLIS);
        }
    }

    @Override
    public void monitorTag(ExternalTag tag) {
        // A thread can be started only once, so monitorTag must be called at most once per
        // instance; the connection creates a new monitor for each card.
        super.start();
        this.tag = tag;
        if (handler == null) {
            //we must create the handler after super.start(), so that the thread is initialized
            handler = new Handler(getLooper());
        }
        handler.post(checkConnectionState);
    }
}
