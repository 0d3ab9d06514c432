/*
 * Reads per-feature support figures and an RSSI compensation name from JSON with Gson and answers
 * whether NFC or a given opening type may be used. The supports methods map a feature to a server
 * key, look it up in the performance map and pass the value to isSupportedValue.
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.google.gson.Gson;

import java.util.Map;

class ThunderhoofStatistics {

    private Map<String, String> performance;
    private String rssiCompensation;

    ThunderhoofStatistics(Map<String, String> performance, String rssiCompensation) {
        this.performance = performance;
        this.rssiCompensation = rssiCompensation;
    }

    static ThunderhoofStatistics fromJson(String json) {
        return new Gson().fromJson(json, ThunderhoofStatistics.class);
    }

    /**
     * A missing value (null) counts as supported; only the exact string BLACKLISTED turns a
     * feature off.
     */
    private boolean isSupportedValue(String value) {
        return value == null || !value.equals("BLACKLISTED");
    }

    /**
     * Gives the key the server uses in the performance map for each opening type; an unmapped type
     * throws IllegalArgumentException.
     */
    private String openingTypeToServerType(OpeningType openingType) {
        switch (openingType) {
        case PROXIMITY:
            return "BLE_TAP";
        case MOTION:
            return "BLE_TG";
        case SEAMLESS:
            return "BLE_SEAMLESS";
        case APPLICATION_SPECIFIC:
            return "BLE_APP";
        default:
            throw new IllegalArgumentException("Unknown opening type: " + openingType);
        }
    }

    /**
     * A null or unmatched name makes valueOf throw, and the catch turns any such failure into
     * NORMAL, so this method never throws.
     */
    public RssiSensitivity rssiCompensation() {
        RssiSensitivity result;
        try {
            result = RssiSensitivity.valueOf(rssiCompensation);
        } catch (Exception e) {
            result = RssiSensitivity.NORMAL;
        }
        return result;
    }

    /**
     * A reply with no performance figures holds none against any feature.
     */
    private String performance(String feature) {
        return performance == null ? null : performance.get(feature);
    }

    boolean supportsNfc() {
        return isSupportedValue(performance("NFC"));
    }

    boolean supportsOpeningType(OpeningType openingType) {
        return isSupportedValue(performance(openingTypeToServerType(openingType)));
    }
}
