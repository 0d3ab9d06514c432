package com.assaabloy.mobilekeys.api.internal.readback;

/**
 * Exception that is thrown when an error occurs during Readback.
 */
public class ReadbackException extends RuntimeException {

    /**
     * Unchecked, so ReadbackHandler can catch it per key and log it.
     */
    public ReadbackException(String message) {
        super(message);
    }
}
