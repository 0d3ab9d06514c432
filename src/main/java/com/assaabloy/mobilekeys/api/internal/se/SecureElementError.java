/*
 * Lists the internal error codes for secure element operations and maps APDU status words onto
 * them.
 */
package com.assaabloy.mobilekeys.api.internal.se;

import com.assaabloy.apdu.StatusWord;

/**
 * Enumeration of internal secure element error codes.
 */
public enum SecureElementError {

    SECURE_ELEMENT_ERROR,
    SECURE_ELEMENT_ALREADY_PERSONALIZED,
    SECURE_ELEMENT_DISCONNECT_FAILED,
    SECURE_ELEMENT_PROCESS_SNMP_FAILED,
    SECURE_ELEMENT_NOT_PERSONALIZED,
    SECURE_ELEMENT_INVALID_SESSION,
    SECURE_ELEMENT_NOT_SELECTED,
    SECURE_ELEMENT_CONNECT_FAILED,
    SECURE_ELEMENT_PERMISSION_DENIED;

    /**
     * Translate error status words to secure element error codes when possible.
     */
    public static SecureElementError fromStatusWord(StatusWord statusWord) {
        // Only three access-related status words map to SECURE_ELEMENT_PERMISSION_DENIED. Every
        // other value, including null and NO_ERROR, maps to SECURE_ELEMENT_ERROR, so
        // ApduSequenceResult checks for NO_ERROR before calling this.
        return (statusWord != null &&
                (statusWord == StatusWord.SECURITY_STATUS_NOT_SATISFIED
                        || statusWord == StatusWord.CONDITIONS_NOT_SATISFIED
                        || statusWord == StatusWord.COMMAND_NOT_ALLOWED)) ?
                SECURE_ELEMENT_PERMISSION_DENIED : SECURE_ELEMENT_ERROR;
    }
}
