/*
 * Fixed session timeouts: every getter returns a constant, so all instances give the same values,
 * including the one each ScanConfiguration creates.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * Timeouts of a reader session, in milliseconds.
 */
public class ReaderConnectionParams {

    /**
     * The 1000 ms fragment limit is a third of the 3000 ms APDU limit, and the 5000 ms connection
     * limit is the longest.
     */
    private static final int APDU_FRAGMENT_TIMEOUT = 1000;
    private static final int APDU_TIMEOUT = 3000;
    private static final int IDLE_TIMEOUT = 3000;
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int DISCONNECTION_TIMEOUT = 1000;

    public int getApduFragmentTimeout() {
        return APDU_FRAGMENT_TIMEOUT;
    }

    public int getApduTimeout() {
        return APDU_TIMEOUT;
    }

    public int getIdleTimeout() {
        return IDLE_TIMEOUT;
    }

    public int getConnectionTimeout() {
        return CONNECTION_TIMEOUT;
    }

    public int getDisconnectionTimeout() {
        return DISCONNECTION_TIMEOUT;
    }
}
