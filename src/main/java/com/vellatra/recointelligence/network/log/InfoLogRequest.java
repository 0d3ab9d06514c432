/*
 * Requests info for one BeaconRegionInfo and reports back through the listener. The region's JSON
 * form is encoded as the log string. A resolved reply's data goes to onReceiveInfo, and an HTTP
 * failure goes to onReceiveInfoFail, both with the same region.
 */
package com.vellatra.recointelligence.network.log;

import com.vellatra.recointelligence.jni.RINative;
import com.vellatra.recointelligence.model.BeaconRegionInfo;
import com.vellatra.recointelligence.network.RINetworkResult;
import com.vellatra.recointelligence.network.ResponseListener;
import com.vellatra.recointelligence.util.Logger2;

import org.json.JSONObject;

public class InfoLogRequest extends BaseLogRequest {

	private final String TAG = this.getClass().getSimpleName();

	public InfoLogRequest(int logType) {
		super(logType);
	}

    public InfoLogRequest(int logType, RINative rinative) {
        super(logType, rinative);
    }

    /**
     * Expects the resolved data to be a JSONObject and the payload a BeaconRegionInfo; any other
     * type makes the cast throw ClassCastException.
     */
    @Override
    protected void processResponse(RINetworkResult rinr, Object payload, ResponseListener listener) {
        Logger2.di(TAG, "processResponse");

        JSONObject json = (JSONObject) rinr.getData();
        listener.onReceiveInfo((BeaconRegionInfo) payload, json);
    }
	
	/**
	 * The super call runs first and only adds its log line before the listener is told.
	 */
	@Override
	protected void handleFailure(Object payload, ResponseListener listener) {
		super.handleFailure(payload, listener);

		listener.onReceiveInfoFail((BeaconRegionInfo) payload);
	}

	@Override
	public String generateLogString(Object payload) {
		long currentTime = currentTimeSeconds();
		String logString = ((BeaconRegionInfo) payload).toJSONString();

		Logger2.di(TAG, "generateLogString, logString: " + logString);
		return rinative.generateLogString(logType, currentTime, logString);
	}
}
