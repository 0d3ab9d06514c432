/*
 * Value object that pairs a command URL, a JSON payload and an HTTP method; the preferences-backed
 * queue stores these fields as strings and rebuilds the item from them.
 */
package com.assaabloy.mobilekeys.api.internal.http;

public class SetupCommandQueueItem {

    private String commandUrl;
    private String responseJson;
    private final HttpClient.HttpMethod httpMethod;

    public SetupCommandQueueItem(String commandUrl, String responseJson, final HttpClient.HttpMethod httpMethod) {
        this.commandUrl = commandUrl;
        this.responseJson = responseJson;
        this.httpMethod = httpMethod;
    }

    /**
     * Two items are equal when URL, payload and method all match, and a null field matches only a
     * null field.
     */
    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SetupCommandQueueItem that = (SetupCommandQueueItem) o;

        if (commandUrl != null ? !commandUrl.equals(that.commandUrl) : that.commandUrl != null) {
            return false;
        }
        if (httpMethod != that.httpMethod) {
            return false;
        }
        if (responseJson != null ? !responseJson.equals(that.responseJson) : that.responseJson != null) {
            return false;
        }

        return true;
    }

    public String getCommandUrl() {
        return commandUrl;
    }

    public HttpClient.HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public String getResponseJson() {
        return responseJson;
    }

    /**
     * hashCode uses the same three fields as equals, so equal items hash alike. Null fields add 0,
     * and the running result is multiplied by 31 before each next field's hash is added.
     */
    @Override public int hashCode() {
        int result = commandUrl != null ? commandUrl.hashCode() : 0;
        result = 31 * result + (responseJson != null ? responseJson.hashCode() : 0);
        result = 31 * result + (httpMethod != null ? httpMethod.hashCode() : 0);
        return result;
    }
}
