/*
 * Configures and sends one HTTP request through Volley. Callers set the URL, method, headers and
 * params on the builder, then send() wraps it in a ParamStringRequest, applies the timeout and
 * retry policy, and queues it on the shared VolleySingleton queue. The response body or an
 * HttpError is delivered to the RequestCallback.
 */
package com.vellatra.request;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.vellatra.recointelligence.RecoConstants;

import java.util.HashMap;
import java.util.Map;

public class RequestBuilder {
    private Context context;
    private int method;
    private String url;
    /**
     * Package-private so ParamStringRequest can return these maps directly.
     */
    HashMap<String, String> params;
    HashMap<String, String> headers;
    private int maxRetry;
    private int timeoutMillis;
    private RequestCallback callback;

    public RequestBuilder(Context context, RequestCallback callback, String url) {
        this(context, callback, url, Request.Method.POST);
    }

    public RequestBuilder(Context context, RequestCallback callback, String url, int method) {
        this.context = context;
        this.callback = callback;
        this.params = new HashMap<>();
        this.headers = new HashMap<>();
        this.url = url;
        // Only POST and GET are kept, and any other method falls back to POST.
        if (method == Request.Method.POST || method == Request.Method.GET) {
            this.method = method;
        } else {
            this.method = Request.Method.POST;
        }

        timeoutMillis = RecoConstants.NETWORK_TIMEOUT_INTERVAL_MILLIS; // default 15 sec.
        maxRetry = RecoConstants.NETWORK_MAX_RETRY;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void putHeader(String key, String value) {
        headers.put(key, value);
    }

    public void putParam(String key, String value) {
        params.put(key, value);
    }

    public void removeHeader(String key) {
        headers.remove(key);
    }

    public void removeParam(String key) {
        params.remove(key);
    }

    public void send() {
        SuccessHandler success = new SuccessHandler();
        ErrorHandler error = new ErrorHandler();
        StringRequest stringRequest = new ParamStringRequest(this, method, url, success, error);
        // A backoff multiplier of 0 keeps every attempt's timeout fixed. With the defaults that
        // allows up to 1 + 2 = 3 attempts of 15000 ms each.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMillis, maxRetry, 0.0F));

        VolleySingleton.getInstance(context).add(stringRequest);
    }

    /**
     * Negative values are ignored, and 0 means a single attempt with no retry.
     */
    public void setMaxRetry(int maxRetry) {
        if (maxRetry >= 0) {
            this.maxRetry = maxRetry;
        }
    }

    /**
     * Unlike the constructor, an unsupported method here leaves the current method unchanged.
     */
    public void setRequestMethod(int method) {
        if (method == Request.Method.POST || method == Request.Method.GET) {
            this.method = method;
        }
    }

    /**
     * Zero or negative timeouts are ignored.
     */
    public void setTimeoutIntervalMillis(int timeoutMillis) {
        if (timeoutMillis > 0) {
            this.timeoutMillis = timeoutMillis;
        }
    }

    private class SuccessHandler implements com.android.volley.Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            callback.onSuccess(response);
        }
    }

    private class ErrorHandler implements com.android.volley.Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Only Volley's message text is kept, and it is null for errors built without one; the
            // status code and response data are not passed on.
            HttpError errMsg = new HttpError(error.getMessage());
            callback.onFailure(errMsg);
        }
    }

}
