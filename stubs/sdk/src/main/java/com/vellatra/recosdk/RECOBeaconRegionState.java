package com.vellatra.recosdk;

/** Stand-in for the RECO SDK's region states (see RECOBeaconRegion). */
public enum RECOBeaconRegionState {
    RECOBeaconRegionInside, RECOBeaconRegionOutside, RECOBeaconRegionUnknown
}
