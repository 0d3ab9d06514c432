/*
 * Each reader owns an RssiScanHolder fed by updateRssi. The range checks compare its normalised
 * average with the limits in the advertisement's RSSI configuration. createSnapshot freezes the
 * current RSSI and last scan time in a ReaderSnapshot.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * A BLE reader seen by the scan: its address, what its advertisement offers, and its recent RSSI.
 */
public class Reader {

    private final String address;
    private final AdvertisementVendorData vendorData;
    private final RssiScanHolder rssiScans = new RssiScanHolder();

    Reader(String address, AdvertisementVendorData vendorData) {
        this.address = address;
        this.vendorData = vendorData;
    }

    public String address() {
        return address;
    }

    BleProtocol.Version protocolVersion() {
        return vendorData.version();
    }

    boolean isOpeningTypeSupported(OpeningType openingType) {
        return vendorData.isOpeningTypeSupported(openingType);
    }

    void updateRssi(int rssi, long scanAt, RssiSensitivity rssiSensitivity) {
        rssiScans.addScan(rssi, scanAt, rssiSensitivity);
    }

    Reader createSnapshot() {
        return new ReaderSnapshot(normalizedFilteredRssi(), lastScan(), address, vendorData);
    }

    /**
     * Returns the same value as normalizedFilteredRssi, not a raw reading.
     */
    public int rssi() {
        return normalizedFilteredRssi();
    }

    public int normalizedFilteredRssi() {
        return rssiScans.normalizedAveragedRssi();
    }

    public long lastScan() {
        return rssiScans.lastScan();
    }

    /**
     * The comparison is strictly above the limit: with a limit of -60, an average of -59 is in
     * range and -60 is not. The same holds for the other two checks.
     */
    public boolean isInMotionRange() {
        return normalizedFilteredRssi() > vendorData.rssiConfiguration().motion();
    }

    public boolean isInProximityRange() {
        return normalizedFilteredRssi() > vendorData.rssiConfiguration().proximity();
    }

    public boolean isInSeamlessRange() {
        return normalizedFilteredRssi() > vendorData.rssiConfiguration().seamless();
    }
}
