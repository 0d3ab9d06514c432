/*
 * Turns a raw BLE scan record into a service UUID and vendor data, and derives the protocol
 * version and RSSI limits from them. parse reads elements through AdvertisementPackageInputStream
 * until it returns null, keeping the value of tag 0x07 as the UUID and handing tag 0xff values to
 * AdvertisementVendorData.parse; a later element with the same tag replaces an earlier one.
 */
package com.assaabloy.mobilekeys.api.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

class AdvertisementPackage {
    private static final byte VENDOR_TAG = (byte) 0x0ff;
    private static final byte UUID_TAG = (byte) 0x07;
    public static final UUID UNKNOWN_UUID = UUID.fromString("ff29052e-75b8-40cb-b41c-2404a5a31a53");
    private static final int DEFAULT_MOTION_RSSI_LIMIT = -65;
    private static final int DEFAULT_SEAMLESS_RSSI_LIMIT = -50;
    private static final int DEFAULT_OPEN_RSSI_LIMIT = -40;

    private UUID serviceUuid;
    private AdvertisementVendorData vendorData = AdvertisementVendorData.UNKNOWN_VENDOR_DATA;

    AdvertisementPackage(UUID serviceUuid, AdvertisementVendorData vendorData) {
        this.serviceUuid = serviceUuid;
        this.vendorData = vendorData;
    }

    public static AdvertisementPackage parse(byte[] scanRecord) {
        UUID serviceUuid = null;
        AdvertisementVendorData vendorData = AdvertisementVendorData.UNKNOWN_VENDOR_DATA;

        AdvertisementPackageInputStream inputStream = new AdvertisementPackageInputStream(scanRecord);
        AdvertisementObject advertisementObject;

        while (null != (advertisementObject = inputStream.readObject())) {

            byte tag = advertisementObject.tag();
            if (tag == UUID_TAG) {
                // Only a 16-byte value is read as a UUID; any other length gives UNKNOWN_UUID, and
                // a record with no tag 0x07 leaves serviceUuid null.
                serviceUuid = advertisementObject.value().length == 16 ? readServiceUuid(advertisementObject.value()) : UNKNOWN_UUID;
            } else if (tag == VENDOR_TAG) {
                vendorData = AdvertisementVendorData.parse(advertisementObject.value());
            }
        }

        return new AdvertisementPackage(serviceUuid, vendorData);
    }

    /**
     * The first eight bytes become the least significant half, both read little-endian, so bytes
     * 00 01 .. 0F give the UUID 0f0e0d0c-0b0a-0908-0706-050403020100.
     */
    private static UUID readServiceUuid(byte[] serviceUuidBytes) {

        ByteBuffer bb = ByteBuffer.wrap(serviceUuidBytes).order(ByteOrder.LITTLE_ENDIAN);
        long leastSigBits = bb.getLong();
        long mostSigBits = bb.getLong();
        return new UUID(mostSigBits, leastSigBits);
    }

    /**
     * Identity comparison works because parse starts from, and AdvertisementVendorData.parse falls
     * back to, the one shared UNKNOWN_VENDOR_DATA instance.
     */
    private boolean vendorDataNotSpecified() {
        return vendorData == AdvertisementVendorData.UNKNOWN_VENDOR_DATA;
    }

    public BleProtocol.Version protocolVersion() {
        return vendorDataNotSpecified() ? BleProtocol.Version.V0 : vendorData.version();
    }

    public RssiConfiguration rssiConfiguration() {

        // Without recognised vendor data the limits are -40 for open, -65 for motion and -50 for
        // seamless, passed in that constructor order.
        return vendorDataNotSpecified() ?
               new RssiConfiguration(DEFAULT_OPEN_RSSI_LIMIT, DEFAULT_MOTION_RSSI_LIMIT, DEFAULT_SEAMLESS_RSSI_LIMIT) :
               vendorData.rssiConfiguration();

    }

    public UUID serviceUuid() {
        return serviceUuid;
    }

    public AdvertisementVendorData vendorData() {
        return vendorData;
    }

}
