/*
 * Logs a pair of ids taken from a JSONObject payload. Only info_id and region_id are copied into a
 * fresh object, which rinative encodes with the type and the time.
 */
package com.vellatra.recointelligence.network.log;

import com.vellatra.recointelligence.jni.RINative;
import com.vellatra.recointelligence.util.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionInfoLogRequest extends BaseLogRequest {

	private final String TAG = this.getClass().getSimpleName();

	public RegionInfoLogRequest(int logType) {
		super(logType);
	}

	public RegionInfoLogRequest(int logType, RINative rinative) {
		super(logType, rinative);
	}

	/**
	 * For {"info_id":7,"region_id":3,"name":"a"} this returns {"info_id":7,"region_id":3}. A
	 * missing or non-integer id returns null, and that null is still passed to rinative.
	 */
	private String toRegionJson(JSONObject infoJson) {
		JSONObject logJson = new JSONObject();
		
		try {
			logJson.put("info_id", infoJson.getInt("info_id"));
			logJson.put("region_id", infoJson.getInt("region_id"));
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return logJson.toString();
	}

	@Override
	public String generateLogString(Object payload) {
		long currentTime = currentTimeSeconds();
		String logString = toRegionJson((JSONObject) payload);

		Logger2.di(TAG, "generateLogString, logString: " + logString);
		return rinative.generateLogString(logType, currentTime, logString);
	}
}
