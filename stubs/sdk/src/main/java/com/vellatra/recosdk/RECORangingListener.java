package com.vellatra.recosdk;

import java.util.Collection;

/** Stand-in for the RECO SDK's ranging callbacks (see RECOBeaconManager). */
public interface RECORangingListener {
    void didRangeBeaconsInRegion(Collection<RECOBeacon> beacons, RECOBeaconRegion region);

    void rangingBeaconsDidFailForRegion(RECOBeaconRegion region, RECOErrorCode errorCode);
}
