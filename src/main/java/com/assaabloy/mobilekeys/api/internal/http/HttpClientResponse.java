/*
 * Holds an HTTP status code and body; a reply counts as successful only with 200, 201, 202 or 204.
 */
package com.assaabloy.mobilekeys.api.internal.http;

public class HttpClientResponse {

    private int responseCode;
    private String body;

    public HttpClientResponse(int responseCode, String body) {
        this.responseCode = responseCode;
        this.body = body;
    }

    /**
     * Other 2xx codes, such as 203 or 206, count as unsuccessful.
     */
    static boolean isSuccessfulStatusCode(int statusCode) {
        return statusCode == 200 || statusCode == 201 || statusCode == 202 || statusCode == 204;
    }

    public String body() {
        return body;
    }

    /**
     * False for both a null and an empty body.
     */
    public boolean hasBody() {
        return body != null && !body.isEmpty();
    }

    public boolean isSuccessful() {
        return isSuccessfulStatusCode(responseCode);
    }

    public int statusCode() {
        return responseCode;
    }
}
