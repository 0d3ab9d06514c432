/*
 * Extends Volley's Request so subclasses supply only parse. Volley calls getUrl for the address,
 * getParams for the body, parseNetworkResponse to decode the reply bytes, and deliverResponse to
 * hand the result to the listener. The params map is kept by reference and read when the request
 * is sent.
 */
package com.elterio.me.hottel.server;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Volley request that hands the parsed JSON response to the listener. GET and DELETE params go into
 * the query string (url must already end with "?" or "&"); other methods send them as a form body.
 */
abstract class JsonParamRequest<T> extends Request<T> {

    private final Response.Listener<T> listener;

    /**
     * Held by reference, so edits the caller makes before Volley sends change what goes out; may
     * be null.
     */
    private final Map<String, String> params;

    JsonParamRequest(int method, String url, Map<String, String> params,
                     Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    abstract T parse(String json) throws JSONException;

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley's default body encoding reads this, so for POST and PUT the map becomes a form
        // body; a null or empty map sends none.
        return params;
    }

    /** url followed by the params for GET and DELETE, url alone otherwise; the caller's map is read, never changed. */
    @Override
    public String getUrl() {
        String url = super.getUrl();
        // Other methods keep the bare url, and a null map returns it untouched, so a GET with no
        // params still ends with the caller's "?".
        if ((getMethod() != Method.GET && getMethod() != Method.DELETE) || params == null) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        // Empty before the first pair and "&" after it, so {a=1, b=x y} gives "a=1&b=x%20y"; pair
        // order follows the map's iteration order.
        String separator = "";
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Keys and values are percent-encoded separately, so "&", "=" or spaces inside them
            // cannot split a pair.
            builder.append(separator).append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
            separator = "&";
        }
        return builder.toString();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, UTF-8 when none is given; cache
            // entries follow the reply's cache headers.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(parse(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // Either failure reaches the error listener as a ParseError wrapping the cause, never
            // the response listener.
            return Response.error(new ParseError(e));
        }
    }
}
