/*
 * Sends one HTTP request by GET, POST or PUT and returns its status code and body.
 */
package com.assaabloy.mobilekeys.api.internal.http;

public interface HttpClient {

    HttpClientResponse sendRequest(String url, String content, HttpMethod method) throws SeosTsmCommunicationException;

    public static enum HttpMethod {GET, POST, PUT}
}
