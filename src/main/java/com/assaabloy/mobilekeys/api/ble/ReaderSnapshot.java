/*
 * A reader view frozen at one RSSI reading. Each range check is a strict greater-than against the
 * threshold configured in the advertisement. For example, an rssi of -60 against a motion
 * threshold of -60 gives false. The filtered RSSI is just the raw value, with no averaging and no
 * sensitivity offset.
 */
package com.assaabloy.mobilekeys.api.ble;

class ReaderSnapshot extends Reader {
    private final int rssi;
    private final long lastScan;
    private final AdvertisementVendorData advertisementPackage;

    ReaderSnapshot(final int rssi, final long lastScan, final String address,
                   final AdvertisementVendorData advertisementPackage) {
        super(address, advertisementPackage);
        this.rssi = rssi;
        this.lastScan = lastScan;
        this.advertisementPackage = advertisementPackage;
    }

    @Override
    public boolean isInMotionRange() {
        return rssi > advertisementPackage.rssiConfiguration().motion();
    }

    @Override
    public boolean isInProximityRange() {
        return rssi > advertisementPackage.rssiConfiguration().proximity();
    }

    @Override
    public boolean isInSeamlessRange() {
        return rssi > advertisementPackage.rssiConfiguration().seamless();
    }

    @Override
    public long lastScan() {
        return lastScan;
    }

    @Override
    public int normalizedFilteredRssi() {
        return rssi;
    }

    @Override
    public int rssi() {
        return rssi;
    }
}
