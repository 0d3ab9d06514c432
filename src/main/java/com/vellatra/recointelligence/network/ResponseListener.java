/*
 * Receives log results: region lists come from RegionListLogRequest, and per-region info or its
 * failure comes from InfoLogRequest.
 */
package com.vellatra.recointelligence.network;

import java.util.ArrayList;

import org.json.JSONObject;

import com.vellatra.recointelligence.model.BeaconRegionInfo;

public interface ResponseListener {

	public void onReceiveRegion(ArrayList<BeaconRegionInfo> regions);
	public void onReceiveInfo(BeaconRegionInfo region, JSONObject json);
	public void onReceiveInfoFail(BeaconRegionInfo region);
}
