/*
 * Plugs org.json's JSONArray into the shared Volley request base, which handles params, charset
 * and errors; only the parse step differs.
 */
package com.elterio.me.hottel.server;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Map;

/** JsonObjectRequest's twin for responses that are a JSON array. */
public class JsonArrayRequest extends JsonParamRequest<JSONArray> {

    public JsonArrayRequest(int method, String url, Map<String, String> params,
                            Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    @Override
    JSONArray parse(String json) throws JSONException {
        // A body that is not a JSON array throws JSONException, which the base turns into a Volley
        // ParseError for the error listener.
        return new JSONArray(json);
    }
}
