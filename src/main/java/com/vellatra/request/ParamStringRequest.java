/*
 * Volley string request whose headers and form parameters are the builder's own maps. Volley reads
 * them when it asks, rather than copying them at creation, so builder changes made after send()
 * can still reach a request that hasn't been dispatched yet.
 */
package com.vellatra.request;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

class ParamStringRequest extends StringRequest {
    final RequestBuilder builder;

    ParamStringRequest(RequestBuilder builder, int method, String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.builder = builder;
    }

    @Override
    public Map<String, String> getHeaders() {
        return builder.headers;
    }

    @Override
    protected Map<String, String> getParams() {
        return builder.params;
    }
}
