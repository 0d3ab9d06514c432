package com.assaabloy.seos.apdu;

/**
 * Exception which signals problems during session establishment.
 * Indicates in which session establish phase that exception was raised.
 *
 */
public final class SessionException extends Exception {

    /**
     * Lets the caller tell which step failed: the Seos AID select, the DF select, or
     * authentication.
     */
    public enum SessionPhase {
        SELECT_SEOS(),
        SELECT_DF(),
        AUTHENTICATION()
    }

    private final SessionPhase phase;

    SessionException(SessionPhase phase, String message) {
        super(message);
        this.phase = phase;
    }

    SessionException(SessionPhase phase, String message, Exception cause) {
        super(message, cause);
        this.phase = phase;
    }

    /**
     * @return failing phase of session establish
     */
    public SessionPhase getPhase() {
        return this.phase;
    }

}
