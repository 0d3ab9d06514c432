/*
 * Keeps the message passed to its constructor and returns it unchanged from getMessage. It cannot
 * be changed afterwards.
 */
package com.vellatra.request;

/** A failed request as RequestCallback receives it: the error message, which may be null. */
public class HttpError {
    private final String message;

    public HttpError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
