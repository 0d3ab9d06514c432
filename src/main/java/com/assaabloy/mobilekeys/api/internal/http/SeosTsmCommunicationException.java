/*
 * Checked exception for failed HTTP exchanges, covering I/O errors and 503 replies.
 */
package com.assaabloy.mobilekeys.api.internal.http;

public class SeosTsmCommunicationException extends Exception {

    public SeosTsmCommunicationException(String detailMessage) {
        super(detailMessage);
    }

    public SeosTsmCommunicationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
