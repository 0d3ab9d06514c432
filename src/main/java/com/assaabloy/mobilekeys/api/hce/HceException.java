/*
 * Checked error from HCE APDU handling that carries the status word the service sends back to the
 * reader in place of a response.
 */
package com.assaabloy.mobilekeys.api.hce;

import com.assaabloy.apdu.StatusWord;

class HceException extends Exception {

    private final StatusWord statusWord;

    HceException(String message, StatusWord statusWord) {
        super(message);
        this.statusWord = statusWord;
    }

    HceException(String message, Throwable cause, StatusWord statusWord) {
        super(message, cause);
        this.statusWord = statusWord;
    }

    StatusWord statusWord() {
        return statusWord;
    }
}
