/*
 * Runs a Volley request whose JSON reply Gson turns into an object of the given class, which is
 * then passed to the listener. For GET and DELETE, the params map is encoded into the URL on the
 * first getUrl call. For other methods, the body string is sent as bytes with a JSON content type
 * unless another type is supplied. Headers given to the constructor replace Volley's defaults.
 * Charset and JSON failures become a ParseError, so the error listener gets them instead of the
 * listener.
 */
package com.elterio.me.hottel.server;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.elterio.me.hottel.logging.LogHub;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class GsonRequest<T> extends Request<T> {

    private static final LogHub logger = LogHub.INSTANCE;

    private final Gson gson = new Gson();
    /**
     * Gson instantiates this class from the reply. JSON keys with no matching field are ignored,
     * and missing keys leave fields at their defaults.
     */
    private final Class<T> type;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;
    /**
     * Kept alongside the superclass's copy because getUrl needs the method and rewrites url once
     * the params are folded in.
     */
    private int method;
    private String url;
    private Map<String, String> params;
    private String contentType = null;

    /**
     * Make a request and return a parsed object from JSON.
     *
     * @param url   URL of the request to make
     * @param type  Relevant class object, for Gson's reflection
     * @param headers Map of request headers
     */
    public GsonRequest(int method, String url, Class<T> type, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The superclass gets the raw URL; getUrl is overridden to return the form with the query
        // added.
        super(method, url, errorListener);
        this.type = type;
        this.headers = headers;
        this.listener = listener;

        this.method = method;
        this.url = url;
    }

    private String body;

    public GsonRequest(int method, String url, Class<T> type, Map<String, String> params, Map<String, String> headers,
                       String body, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        // Delegates so that type, headers and listeners are set in one place, then adds params and
        // body. Passing null headers keeps Volley's defaults.
        this(method, url, type, headers, listener, errorListener);
        this.params = params;
        this.body = body;
    }

    public GsonRequest(int method, String url, Class<T> type, Map<String, String> params, Map<String, String> headers,
                       String body, String contentType, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        this(method, url, type, headers, listener, errorListener);
        this.params = params;
        this.body = body;
        this.contentType = contentType;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public byte[] getBody() {
        // Returns null when there is no body or the encoding name is rejected, and the request
        // then carries no body.
        byte[] body = null;
        if(this.body != null) {
            try {
                body = this.body.getBytes(getParamsEncoding());
            } catch (UnsupportedEncodingException uee) {
            }
        }

        return body;
    }

    @Override
    public String getBodyContentType() {
        String jsonString = "application/json";

        // A supplied type replaces the JSON default and is logged on each call.
        if(this.contentType != null) {
            logger.addLogEntry(getClass(), "getBodyContentType contentType " + this.contentType);
            jsonString = this.contentType;
        }

        return jsonString;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A non-null map is sent as the whole header set, not merged with the superclass's
        // headers.
        return (this.headers != null) ? this.headers : super.getHeaders();
    }

    @Override
    public String getUrl() {

        // Other methods return the stored URL untouched.
        if (this.method == Method.GET || this.method == Method.DELETE) {

            if (this.params == null) {
                return this.url;
            }

            // The first pair is appended with no separator, so the given URL must already end
            // where a query begins. For example, "/p?" with a=1 and b="x y" becomes
            // "/p?a=1&b=x+y".
            StringBuilder builder = new StringBuilder(this.url);

            //parameter가 있을 경우 url에 붙임
            int parameters = 1;
            // Pairs follow the map's own iteration order, which a HashMap does not fix.
            for (Iterator<Map.Entry<String, String>> iterator = this.params.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, String> entry = iterator.next();
                try {
                    if (parameters == 1) {
                        builder.append(URLEncoder.encode(entry.getKey(), "utf-8") + "=" + URLEncoder.encode(entry.getValue(), "utf-8"));
                    } else {
                        builder.append("&" + URLEncoder.encode(entry.getKey(), "utf-8") + "=" + URLEncoder.encode(entry.getValue(), "utf-8"));
                    }
                } catch (UnsupportedEncodingException e) {
                    // A failed encoding drops only that pair, but the counter still advances, so
                    // later pairs still get their ampersand.
                    e.printStackTrace();
                }
                parameters++;
            }

            // Kept, with params dropped, so that every later getUrl call returns the same full URL.
            // The caller's map is left as it is.
            this.url = builder.toString();
            this.params = null;
        }

        return this.url;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from Content-Type, with UTF-8 used otherwise.
            String responseJson = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // Gson builds an instance of type from the decoded text, and the cache entry comes
            // from the reply headers.
            return Response.success(gson.fromJson(responseJson, type), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException je) {
            // Malformed JSON becomes a ParseError, which Volley hands to the error listener.
            return Response.error(new ParseError(je));
        }
    }
}
