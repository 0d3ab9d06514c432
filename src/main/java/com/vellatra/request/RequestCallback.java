/*
 * Receives a sent request's outcome: the response text or an HttpError.
 */
package com.vellatra.request;

public interface RequestCallback {

    void onSuccess(String response);

    void onFailure(HttpError error);
}
