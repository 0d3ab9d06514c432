package com.vellatra.recosdk;

/** Stand-in for a beacon seen by the RECO SDK (see RECOBeaconRegion). */
public class RECOBeacon {
    private final String proximityUuid;
    private final int major, minor;

    public RECOBeacon(String proximityUuid, int major, int minor) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
