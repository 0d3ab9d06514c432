/*
 * Immutable set of three RSSI limits. Reader compares its filtered RSSI against each one with a
 * strict greater-than, one limit per range check.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * The RSSI a reader must be seen above to count as in range for each kind of opening; the first
 * limit is the reader's open (proximity) limit.
 */
class RssiConfiguration {

    private final int proximity;
    private final int motion;
    private final int seamless;

    RssiConfiguration(int proximity, int motion, int seamless) {
        this.proximity = proximity;
        this.motion = motion;
        this.seamless = seamless;
    }

    int proximity() {
        return proximity;
    }

    int motion() {
        return motion;
    }

    int seamless() {
        return seamless;
    }
}
