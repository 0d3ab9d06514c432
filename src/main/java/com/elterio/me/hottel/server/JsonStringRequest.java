/*
 * Runs a Volley request whose reply is handed to the listener as a decoded string, with no JSON
 * parsing. GET and DELETE fold the params map into the URL on the first getUrl call. Other methods
 * send the body string under a fixed JSON content type. Delivery passes through deliverResult,
 * which a subclass can override.
 */
package com.elterio.me.hottel.server;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class JsonStringRequest extends Request<String> {

    /**
     * Kept locally because getUrl needs the method and rewrites url after appending the params.
     */
    private int method;

    private String url;

    private Response.Listener<String> listener = null;

    private Map<String, String> params;

    public JsonStringRequest(int method, String url, Map<String, String> params,
                             Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.listener = listener;
        this.params = params;

        this.url = url;
        this.method = method;
    }

    private String body;

    /**
     * Repeats the first constructor's setup instead of delegating, then stores the body, so both
     * constructors must be kept in step when fields are added.
     */
    public JsonStringRequest(int method, String url, Map<String, String> params, String body,
                             Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.listener = listener;
        this.params = params;

        this.url = url;
        this.method = method;
        this.body = body;
    }

    /**
     * deliverResponse forwards here, so overriding this one method changes what happens with the
     * decoded text.
     */
    protected void deliverResult(String response) {
        listener.onResponse(response);
    }

    @Override
    protected void deliverResponse(String response) {
        deliverResult(response);
    }

    @Override
    public byte[] getBody() {
        byte[] body = null;
        // With no body, or with an encoding name the platform rejects, null is returned and no
        // body is sent.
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
        // The type is always JSON, whatever the body holds; there is no content-type argument like
        // the one in GsonRequest.
        return "application/json";
    }

    @Override
    protected Map<String, String> getParams() {
        // For GET and DELETE this returns null after the first getUrl call, because that call
        // clears the field.
        return this.params;
    }

    @Override
    public String getUrl() {

        if (this.method == Method.GET || this.method == Method.DELETE) {

            if (this.params == null) {
                return this.url;
            }

            StringBuilder builder = new StringBuilder(this.url);

            //parameter가 있을 경우 url에 붙임
            int parameters = 1;
            // The rule is the same as in GsonRequest: the first pair gets no separator, so the URL
            // must already end at a query start, and pairs follow the map's iteration order.
            for (Iterator<Map.Entry<String, String>> iterator = this.params.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, String> entry = iterator.next();
                try {
                    if (parameters == 1) {
                        builder.append(URLEncoder.encode(entry.getKey(), "utf-8") + "=" + URLEncoder.encode(entry.getValue(), "utf-8"));
                    } else {
                        builder.append("&" + URLEncoder.encode(entry.getKey(), "utf-8") + "=" + URLEncoder.encode(entry.getValue(), "utf-8"));
                    }
                } catch (UnsupportedEncodingException e) {
                    // A failed encoding skips just that pair, while the counter still advances.
                    e.printStackTrace();
                }
                parameters++;
            }

            // Stored, with params dropped, so that repeated calls return the same full URL, since
            // Volley reads the URL more than once. The caller's map is left as it is.
            this.url = builder.toString();
            this.params = null;
        }

        return this.url;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with UTF-8 used when the header has
            // none.
            String responseJson = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // The text is passed on unchanged, with cache headers taken from the reply.
            return Response.success(responseJson, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }
}
