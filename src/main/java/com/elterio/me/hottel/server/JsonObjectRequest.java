/*
 * Supplies the JSONObject parse step to JsonParamRequest, which does the rest of the request work.
 */
package com.elterio.me.hottel.server;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/** Volley request that hands the response to the listener as a JSONObject. */
public class JsonObjectRequest extends JsonParamRequest<JSONObject> {

    public JsonObjectRequest(int method, String url, Map<String, String> params,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    @Override
    JSONObject parse(String json) throws JSONException {
        // A body whose top level is not a JSON object throws JSONException, reported to the error
        // listener as a ParseError.
        return new JSONObject(json);
    }
}
