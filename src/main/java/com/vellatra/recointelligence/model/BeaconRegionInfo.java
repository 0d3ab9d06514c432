/*
 * Holds one beacon region's UUID, major, minor and identifier, and converts it from the beacon
 * SDK's region and beacon types and back to a region, a JSON string and a key string. An absent
 * major or minor is stored as -1. The conversions out mask with 0xFFFF, so a value above 32767
 * that wraps negative in the short comes back unsigned. toRECOBeaconRegion also carries the
 * expiration time set earlier.
 */
package com.vellatra.recointelligence.model;

import com.vellatra.recosdk.RECOBeacon;
import com.vellatra.recosdk.RECOBeaconRegion;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A beacon region as the service reports it: UUID, major and minor (unsigned 16-bit values kept in
 * a short, -1 when absent) and its identifier. toString is the key under which SdkPrefs marks a
 * region as sent.
 */
public class BeaconRegionInfo {
    private final String uuid;
    private final short major, minor;
    private final String identifier;
    /**
     * Stays 0 until setRegionExpirationTimeMillis is called, and only toRECOBeaconRegion reads it.
     */
    private long expirationMillis;

    public BeaconRegionInfo(String uuid, String identifier) {
        this(uuid, (short) -1, (short) -1, identifier);
    }

    public BeaconRegionInfo(String uuid, short major, String identifier) {
        this(uuid, major, (short) -1, identifier);
    }

    public BeaconRegionInfo(String uuid, short major, short minor, String identifier) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.identifier = identifier;
    }

    public BeaconRegionInfo(RECOBeaconRegion region) {
        // A null major or minor becomes -1. Any other value is cast to short, so 40000 is kept as
        // the bit pattern -25536.
        this(region.getProximityUuid(), region.getMajor() == null ? (short) -1 : region.getMajor().shortValue(),
                region.getMinor() == null ? (short) -1 : region.getMinor().shortValue(), region.getUniqueIdentifier());
    }

    public BeaconRegionInfo(RECOBeacon beacon, String identifier) {
        // A ranged beacon always has both parts, so neither is stored as absent here.
        this(beacon.getProximityUuid(), (short) beacon.getMajor(), (short) beacon.getMinor(), identifier);
    }

    public String getUUID() {
        return uuid;
    }

    public short getMajor() {
        return major;
    }

    public short getMinor() {
        return minor;
    }

    public void setRegionExpirationTimeMillis(long millis) {
        expirationMillis = millis;
    }

    public RECOBeaconRegion toRECOBeaconRegion() {
        // The constructor is chosen by which parts are present: major -1 means UUID only, whatever
        // minor holds, and minor -1 means UUID and major. A stored -25536 goes back out as -25536
        // & 0xFFFF = 40000.
        RECOBeaconRegion region = major == -1 ? new RECOBeaconRegion(uuid, identifier)
                : minor == -1 ? new RECOBeaconRegion(uuid, major & 0xFFFF, identifier)
                : new RECOBeaconRegion(uuid, major & 0xFFFF, minor & 0xFFFF, identifier);
        region.setRegionExpirationTimeMillis(expirationMillis);
        return region;
    }

    public String toJSONString() {
        try {
            JSONObject json = new JSONObject().put("uuid", uuid);
            // Only present parts are written, unsigned. A UUID-only region gives just the uuid
            // key.
            if (major != -1) json.put("major", major & 0xFFFF);
            if (minor != -1) json.put("minor", minor & 0xFFFF);
            return json.toString();
        } catch (JSONException e) {
            // A JSONException yields an empty string rather than propagating.
            return "";
        }
    }

    @Override
    public String toString() {
        // Prints the signed shorts and -1 for absent parts, for example "U|5|-1", so the key for a
        // value above 32767 shows it negative.
        return uuid + "|" + major + "|" + minor;
    }
}
