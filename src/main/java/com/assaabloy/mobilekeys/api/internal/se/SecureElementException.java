/*
 * Unchecked exception carrying an internal SecureElementError and, optionally, the APDU status
 * word behind it.
 */
package com.assaabloy.mobilekeys.api.internal.se;

import com.assaabloy.apdu.StatusWord;

/**
 * Exception that is thrown when an error occurs when accessing a secure element
 */
public class SecureElementException extends RuntimeException {

    private final SecureElementError errorCode;

    /**
     * Null unless the four-argument constructor is given a status word, because every shorter
     * constructor passes null.
     */
    private final StatusWord errorStatus;

    public SecureElementException(SecureElementError errorCode) {
        this(errorCode, null, null, null);
    }

    public SecureElementException(SecureElementError errorCode, String message) {
        this(errorCode, message, null, null);
    }

    /**
     * Every other constructor delegates here and fills any absent message, cause or status word
     * with null.
     */
    public SecureElementException(SecureElementError errorCode, String message, Throwable cause,
                                  StatusWord errorStatus) {
        super(message, cause);
        this.errorCode = errorCode;
        this.errorStatus = errorStatus;
    }

    public SecureElementException(SecureElementError errorCode, Throwable cause) {
        this(errorCode, null, cause, null);
    }

    public SecureElementError errorCode() {
        return errorCode;
    }

    public StatusWord errorStatus() {
        return errorStatus;
    }

}
