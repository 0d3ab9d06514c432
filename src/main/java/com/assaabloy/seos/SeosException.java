package com.assaabloy.seos;

/**
 * Generic exception thrown to indicate that an error has occurred while handling with Seos
 */
public class SeosException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it. The wrapped exception is kept as the cause.
     */
    public SeosException(Exception e) {
        super(e);
    }

    public SeosException(String message) {
        super(message);
    }

    public SeosException(String message, Exception e) {
        super(message, e);
    }
}
