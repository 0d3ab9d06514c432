/*
 * Callbacks from BeaconRegionMonitor for venue or info regions found by ranging, and for info
 * regions entered or exited.
 */
package com.vellatra.recointelligence.beacon;

import com.vellatra.recointelligence.model.BeaconRegionInfo;

public interface BeaconRegionListener {

	void onFoundVenueRegion(BeaconRegionInfo region);

	void onFoundInfoRegion(BeaconRegionInfo region);

	void didEnterRegion(BeaconRegionInfo region);

	void didExitRegion(BeaconRegionInfo region);

}
