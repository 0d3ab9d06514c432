package com.vellatra.recointelligence.jni;

import com.vellatra.recointelligence.network.RINetworkResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the RECO Intelligence native library (a prebuilt .so no registry serves). It keeps
 * the configuration, refuses an appkey that is not 32 characters long, writes each log as plain
 * JSON and reads a server's "result" as the JSON data of a reply (code 2 when it is not a JSON object or array). Never in test mode.
 */
public class RINative {
    private static RINative instance;
    private String appkey, userId, androidId, adId;

    public static synchronized RINative getInstance() {
        if (instance == null) instance = new RINative();
        return instance;
    }

    public int setConfiguration(String appkey, String userId, String androidId, String adId, int sdkVersion) {
        if (appkey == null || appkey.length() != 32) return 1;
        this.appkey = appkey;
        this.userId = userId;
        this.androidId = androidId;
        this.adId = adId;
        return 0;
    }

    public boolean isTestMode() {
        return false;
    }

    public String generateLogString(int logType, long time, String logString) {
        if (appkey == null) return null;
        try {
            return new JSONObject().put("appkey", appkey).put("user", userId).put("device", androidId).put("ad", adId)
                    .put("type", logType).put("time", time).put("log", logString).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public RINetworkResult resolveResponseResult(int logType, String logString, String result) {
        try {
            Object data = new JSONTokener(result).nextValue();
            if (data instanceof JSONObject || data instanceof JSONArray) return new RINetworkResult(0, logType, data);
        } catch (JSONException e) {
            // not JSON: code 2
        }
        return new RINetworkResult(2, logType, result);
    }
}
