/*
 * Unchecked counterpart of MobileKeysException with the same code and status fields. Each public
 * constructor sets at most one of message, cause or status and delegates to the private one.
 */
package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.apdu.StatusWord;
import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;

/**
 * Unchecked exception used inside the library; MobileKeysImpl and the task results turn it into a
 * MobileKeysException with the same code, cause and status.
 */
public class ApiException extends RuntimeException {

    private final MobileKeysErrorCode errorCode;
    private final StatusWord errorStatus;

    public ApiException(MobileKeysErrorCode errorCode) {
        this(errorCode, null, null, null);
    }

    public ApiException(MobileKeysErrorCode errorCode, String message) {
        this(errorCode, message, null, null);
    }

    public ApiException(MobileKeysErrorCode errorCode, Throwable cause) {
        this(errorCode, null, cause, null);
    }

    public ApiException(MobileKeysErrorCode errorCode, StatusWord errorStatus) {
        this(errorCode, null, null, errorStatus);
    }

    private ApiException(MobileKeysErrorCode errorCode, String message, Throwable cause, StatusWord errorStatus) {
        // Without a message, the code becomes the message: new ApiException(code, cause) reads as
        // the code's name, and a null code gives "null".
        super(message != null ? message : String.valueOf(errorCode), cause);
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
