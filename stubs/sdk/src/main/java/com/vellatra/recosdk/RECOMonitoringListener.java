package com.vellatra.recosdk;

import java.util.Collection;

/** Stand-in for the RECO SDK's monitoring callbacks (see RECOBeaconManager). */
public interface RECOMonitoringListener {
    void didDetermineStateForRegion(RECOBeaconRegionState state, RECOBeaconRegion region);

    void didEnterRegion(RECOBeaconRegion region, Collection<RECOBeacon> beacons);

    void didExitRegion(RECOBeaconRegion region);

    void didStartMonitoringForRegion(RECOBeaconRegion region);

    void monitoringDidFailForRegion(RECOBeaconRegion region, RECOErrorCode errorCode);
}
