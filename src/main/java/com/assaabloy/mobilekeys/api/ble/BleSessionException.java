/*
 * Unchecked exception raised during session callbacks; the fatal and invalidServices flags tell
 * BleSessionException's catcher whether to disconnect and which error state to use.
 */
package com.assaabloy.mobilekeys.api.ble;

/*package*/ class BleSessionException extends RuntimeException {

    // If true, the BLE session is disconnected.
    private final boolean fatal;
    /**
     * Only consulted when fatal; it selects ERROR_INVALID_SERVICE instead of ERROR.
     */
    private final boolean invalidServices;

    public BleSessionException(String message) {
        // The one-argument form is always fatal.
        this(message, true, null, false);
    }

    public BleSessionException(String message, boolean fatal) {
        this(message, fatal, null, false);
    }

    public BleSessionException(String message, boolean fatal, Exception cause, boolean invalidServices) {
        super(message, cause);
        this.fatal = fatal;
        this.invalidServices = invalidServices;
    }

    public boolean invalidServices() {
        return invalidServices;
    }

    public boolean isFatal() {
        return fatal;
    }
}
