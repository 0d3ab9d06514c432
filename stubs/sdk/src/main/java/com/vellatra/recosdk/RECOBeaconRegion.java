package com.vellatra.recosdk;

/**
 * Stand-in for the RECO beacon SDK (served by no registry here; beacons are devices): a region is a
 * proximity UUID with an optional major and minor, named by a unique identifier.
 */
public class RECOBeaconRegion {
    private final String proximityUuid;
    private final Integer major, minor;
    private final String uniqueIdentifier;
    private long expirationMillis;

    public RECOBeaconRegion(String proximityUuid, String uniqueIdentifier) {
        this(proximityUuid, null, null, uniqueIdentifier);
    }

    public RECOBeaconRegion(String proximityUuid, Integer major, String uniqueIdentifier) {
        this(proximityUuid, major, null, uniqueIdentifier);
    }

    public RECOBeaconRegion(String proximityUuid, Integer major, Integer minor, String uniqueIdentifier) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.uniqueIdentifier = uniqueIdentifier;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public void setRegionExpirationTimeMillis(long millis) {
        // Nothing reads this value in this stub, so regions never expire; the RECO SDK treats a
        // region as exited once none of its beacons is seen for this long.
        expirationMillis = millis;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RECOBeaconRegion && uniqueIdentifier.equals(((RECOBeaconRegion) o).uniqueIdentifier);
    }

    @Override
    public int hashCode() {
        return uniqueIdentifier.hashCode();
    }

    @Override
    public String toString() {
        return uniqueIdentifier + " " + proximityUuid + " " + major + " " + minor;
    }
}
