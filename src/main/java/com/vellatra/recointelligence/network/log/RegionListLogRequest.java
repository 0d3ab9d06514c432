/*
 * Asks for the regions related to a BeaconRegionInfo and turns the resolved reply into
 * BeaconRegionInfo objects for onReceiveRegion. The reply data must be a JSONArray of objects,
 * each holding a uuid and optionally a major and a minor as strings that parse as integers. Each
 * parsed region gets a 10-second expiration.
 */
package com.vellatra.recointelligence.network.log;

import com.vellatra.recointelligence.jni.RINative;
import com.vellatra.recointelligence.model.BeaconRegionInfo;
import com.vellatra.recointelligence.network.RINetworkResult;
import com.vellatra.recointelligence.network.ResponseListener;
import com.vellatra.recointelligence.util.Logger2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionListLogRequest extends BaseLogRequest {

    private final String TAG = this.getClass().getSimpleName();

    public RegionListLogRequest(int logType) {
        super(logType);
    }

    public RegionListLogRequest(int logType, RINative rinative) {
        super(logType, rinative);
    }

    /**
     * The constructor used depends on which keys are present. With neither major nor minor, the
     * region is uuid-only and its identifier is the uuid. Major alone gives uuid|major, and a
     * present minor gives uuid|major|minor. The identifier uses the parsed int, so uuid U with
     * major "012" and minor "5" becomes U|12|5.
     */
    private ArrayList<BeaconRegionInfo> parseRegions(RINetworkResult rinr) {
        JSONArray regionsJsonArray = (JSONArray) rinr.getData();
        ArrayList<BeaconRegionInfo> regions = new ArrayList<BeaconRegionInfo>();
        JSONObject regionJsonObj;

        for (int i = 0; i < regionsJsonArray.length(); i++) {
            try {
                regionJsonObj = regionsJsonArray.getJSONObject(i);
                String uuidString = regionJsonObj.getString("uuid");
                boolean setMajor = regionJsonObj.has("major");
                boolean setMinor = regionJsonObj.has("minor");
                BeaconRegionInfo region;

                // An entry with a minor but no major still takes the last branch, where
                // getString("major") throws JSONException.
                if (!(setMajor || setMinor)) {
                    region = new BeaconRegionInfo(uuidString, uuidString);
                } else if (!setMinor) {
                    int majorInt = Integer.parseInt(regionJsonObj.getString("major"));
                    String identifier = uuidString + "|" + majorInt;
                    // The cast keeps the low 16 bits, which BeaconRegionInfo reads as unsigned.
                    region = new BeaconRegionInfo(uuidString, (short) majorInt, identifier);
                } else {
                    int majorInt = Integer.parseInt(regionJsonObj.getString("major"));
                    int minorInt = Integer.parseInt(regionJsonObj.getString("minor"));
                    String identifier = uuidString + "|" + majorInt + "|" + minorInt;
                    region = new BeaconRegionInfo(uuidString, (short) majorInt, (short) minorInt, identifier);
                }

                region.setRegionExpirationTimeMillis(10000L);
                regions.add(region);

            } catch (JSONException e) {
                Logger2.e(TAG, "Fail to get object from JSONObject");
                Logger2.e(TAG, "Result data: " + rinr.getData());
                e.printStackTrace();
                // Any unreadable entry discards the regions already parsed and ends the loop, so
                // the listener gets either the full list or an empty one.
                regions = new ArrayList<BeaconRegionInfo>();
                break;
            }
        }

        return regions;
    }

    /**
     * Runs only for result code 0 with a non-null payload. The listener receives the parsed list,
     * which is empty when parsing failed.
     */
    @Override
    protected void processResponse(RINetworkResult rinr, Object payload, ResponseListener listener) {
        Logger2.di(TAG, "processResponse");
        ArrayList<BeaconRegionInfo> regions = parseRegions(rinr);
        listener.onReceiveRegion(regions);
    }

	@Override
	public String generateLogString(Object payload) {
		long currentTime = currentTimeSeconds();
		String logString = ((BeaconRegionInfo) payload).toJSONString();

		Logger2.di(TAG, "generateLogString, logString: " + logString);
		return rinative.generateLogString(logType, currentTime, logString);
	}
}
