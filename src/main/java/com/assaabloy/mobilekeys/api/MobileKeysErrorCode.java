package com.assaabloy.mobilekeys.api;

import com.assaabloy.apdu.StatusWord;

/**
 * The types of error that may occur when using the APIs.
 */
public enum MobileKeysErrorCode {
    /**
     * Indicates that a generic operation on the secure element failed.
     */
    SECURE_ELEMENT_ERROR,
    /**
     * Indicates that the secure element was used before one was selected.
     */
    SECURE_ELEMENT_NOT_SELECTED,
    /**
     * Indicates that the previously selected secure element is not present in mobile phone.
     */
    SECURE_ELEMENT_NOT_PRESENT,
    /**
     * Indicates that data storage decryption using the secure element failed.
     */
    DATA_STORAGE_DECRYPTION_FAILED,
    /**
     * Indicates that data storage encryption using the secure element failed
     */
    DATA_STORAGE_ENCRYPTION_FAILED,
    /**
     * Indicates a failure in endpoint interaction.
     */
    ENDPOINT_ERROR,
    /**
     * Indicates that there was no endpoint stored in the mobile phone secure element.
     */
    ENDPOINT_NOT_PERSONALIZED,
    /**
     * Indicates that the stored endpoint has denied permission for the request.
     */
    ENDPOINT_PERMISSION_DENIED,
    /**
     * Indicates that communication with the server failed.
     */
    SERVER_COMMUNICATION_FAILED,
    /**
     * Indicates that the MobileKeys object is busy handling a call.
     */
    API_IS_BUSY,
    /**
     * Indicates that the MobileKeys object has been closed and is therefore not usable.
     */
    API_SESSION_CLOSED,
    /**
     * Indicates that API cannot handle an api request since a key session already is active.
     */
    API_KEY_SESSION_ACTIVE,
    /**
     * Indicates that the device used cannot support mobile credentials.
     */
    DEVICE_NOT_ELIGIBLE,
    /**
     * Indicates that the device API is incompatible.
     */
    DEVICE_API_INCOMPATIBLE,
    /**
     * Indicates that there was an error during device setup, please try again.
     */
    DEVICE_SETUP_FAILED_RETRY,
    /**
     * Indicates that the device setup failed.
     */
    DEVICE_SETUP_FAILED,
    /**
     * Indicates that the invitation code provided is invalid.
     */
    INVALID_INVITATION_CODE,
    /**
     * Indicates that the application is invalid.
     */
    INVALID_APPLICATION,
    /**
     * Indicates that an internal error occurred.
     */
    INTERNAL_ERROR,
    /**
     * Indicates an unspecified generic error, used as a last resort.
     */
    UNKNOWN_ERROR;

    /**
     * Only these three status words map to ENDPOINT_PERMISSION_DENIED. Every other word, including
     * null, gives SECURE_ELEMENT_ERROR, so this method never returns any other code. Adding a
     * permission-related status word means extending this condition; otherwise it is reported as a
     * generic secure element failure.
     */
    public static MobileKeysErrorCode fromStatusWord(StatusWord statusWord) {
        if (statusWord != null &&
                (statusWord == StatusWord.SECURITY_STATUS_NOT_SATISFIED ||
                        statusWord == StatusWord.CONDITIONS_NOT_SATISFIED ||
                        statusWord == StatusWord.COMMAND_NOT_ALLOWED)) {
            return ENDPOINT_PERMISSION_DENIED;
        }

        return SECURE_ELEMENT_ERROR;
    }

}
