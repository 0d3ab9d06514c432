/*
 * Runs a request-response loop with a server on behalf of a subclass, which supplies the first GET
 * URL and turns each response body into the next PUT. execute sends the GET, then repeatedly calls
 * handleServerData and PUTs the returned ClientResponse. It turns the outcome into a
 * SingleResultImpl for the stored callback. Failures are returned as results rather than thrown,
 * and transport errors, handler errors and a final unsuccessful status each map to their own error
 * code.
 */
package com.assaabloy.mobilekeys.api.internal.tsm;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysProgressCallback;
import com.assaabloy.mobilekeys.api.ProgressEvent;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.internal.async.ApiResult;
import com.assaabloy.mobilekeys.api.internal.async.ApiTask;
import com.assaabloy.mobilekeys.api.internal.async.SingleResultImpl;
import com.assaabloy.mobilekeys.api.internal.http.HttpClient;
import com.assaabloy.mobilekeys.api.internal.http.HttpClientResponse;
import com.assaabloy.mobilekeys.api.internal.http.SeosTsmCommunicationException;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * This task continuously communicates with the server through handleServerData until a response has no body,
 * a request fails or an exception is thrown.
 */
public abstract class LoopingCommunicationTask implements ApiTask {

    private final HttpClient httpClient;
    private final MobileKeysCallback callback;

    protected LoopingCommunicationTask(HttpClient httpClient, MobileKeysCallback callback) {
        this.httpClient = httpClient;
        this.callback = callback;
    }

    private HttpClientResponse sendInitialRequest() throws SeosTsmCommunicationException {
        return httpClient.sendRequest(createGetRequestUrl(), null, HttpClient.HttpMethod.GET);
    }

    protected abstract String createGetRequestUrl();

    @Override
    public ApiResult execute() {
        try {
            HttpClientResponse lastResponse = sendInitialRequest();
            // Example: the GET returns a body, and the handler answers with URL U and data D. The
            // PUT to U then succeeds with no body, so the loop ends and the result carries no
            // error.
            while (lastResponse.isSuccessful() && lastResponse.hasBody()) {
                ClientResponse httpClientData = handleServerData(lastResponse.body());
                lastResponse = httpClient.sendRequest(httpClientData.responseUrl, httpClientData.responseData, HttpClient.HttpMethod.PUT);
            }

            // The failing status here may come from the first GET or from any later PUT. The error
            // text includes that response's status code and body.
            return lastResponse.isSuccessful()
                    ? new SingleResultImpl(callback)
                    : new SingleResultImpl(callback, new ApiException(
                    MobileKeysErrorCode.INTERNAL_ERROR,
                    "Request failed with status code " + lastResponse.statusCode() + ", body: " + lastResponse.body()));

        } catch (SeosTsmCommunicationException e) {
            return new SingleResultImpl(callback, new ApiException(MobileKeysErrorCode.SERVER_COMMUNICATION_FAILED, e));
        } catch (HandlerException e) {
            // The handler chooses the error code the caller sees.
            return new SingleResultImpl(callback, new ApiException(e.getErrorCode(), e));
        }
    }

    protected abstract ClientResponse handleServerData(String serverData) throws HandlerException;

    /**
     * Does nothing for callbacks that do not implement MobileKeysProgressCallback.
     */
    protected void sendProgressNotification(ProgressType progressType) {
        if (callback instanceof MobileKeysProgressCallback) {
            ((MobileKeysProgressCallback) callback)
                    .handleMobileKeysTransactionProgress(new ProgressEvent(progressType));
        }
    }

    /**
     * Carries the body and target URL of the next PUT, and execute reads the fields directly.
     */
    static class ClientResponse {
        private final String responseData;
        private final String responseUrl;

        public ClientResponse(String responseData, String responseUrl) {
            this.responseData = responseData;
            this.responseUrl = responseUrl;
        }

        public String getResponseData() {
            return responseData;
        }

        public String getResponseUrl() {
            return responseUrl;
        }
    }

    /**
     * Lets handleServerData stop the loop with a chosen MobileKeysErrorCode, which execute wraps
     * in an ApiException.
     */
    static class HandlerException extends Exception {
        private final MobileKeysErrorCode errorCode;

        public HandlerException(String message, MobileKeysErrorCode errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        public MobileKeysErrorCode getErrorCode() {
            return errorCode;
        }
    }

}
