/*
 * Carries an error code as both a field and the message text, plus an optional cause and status
 * word. Only the three-argument constructor sets the status; the shorter constructors pass nulls.
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.apdu.StatusWord;

/**
 * Checked exception of the public API. The error status is the status word of a failed secure
 * element command, or null.
 */
public class MobileKeysException extends Exception {

    private final MobileKeysErrorCode errorCode;
    private final StatusWord errorStatus;

    public MobileKeysException(MobileKeysErrorCode errorCode) {
        this(errorCode, null, null);
    }

    public MobileKeysException(MobileKeysErrorCode errorCode, Throwable cause) {
        this(errorCode, cause, null);
    }

    public MobileKeysException(MobileKeysErrorCode errorCode, Throwable cause, StatusWord errorStatus) {
        // The message is the code passed through String.valueOf, so a null code gives the message
        // "null" instead of failing.
        super(String.valueOf(errorCode), cause);
        this.errorCode = errorCode;
        this.errorStatus = errorStatus;
    }

    public MobileKeysErrorCode getErrorCode() {
        return errorCode;
    }

    public StatusWord getErrorStatus() {
        return errorStatus;
    }
}
