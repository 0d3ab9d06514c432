/*
 * Decodes the manufacturer-specific part of an advertisement into a version flag, an NFC
 * preference, a set of supported opening types and three RSSI limits. parse accepts the data only
 * when its first two bytes, read big-endian, equal the company code and the high nibble of the
 * next byte is 1; everything else gives the shared UNKNOWN_VENDOR_DATA.
 */
package com.assaabloy.mobilekeys.api.ble;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

class AdvertisementVendorData {

    public static final AdvertisementVendorData UNKNOWN_VENDOR_DATA =
            new AdvertisementVendorData((byte) 0xff, -127, -127, -127, false, Collections.<OpeningType>emptySet());
    private static final short ASSA_ABLOY_COMPANY_CODE = 0x2E01;
    /**
     * Stands in for the seamless limit when the advertisement carries no byte for it.
     */
    public static final int UNDEFINED_SEAMLESS_RSSI = 0;

    private Set<OpeningType> supportedOpeningTypes;
    private byte versionFlag = (byte) 0xff;
    private RssiConfiguration rssiConfiguration;
    private boolean nfcTapPreferred = false;
    private static final byte HIGH_BITS_FILTER = (byte) 0xF0;
    private static final byte NFC_TAP_PREFERRED_FILTER = (byte) 0x80;
    private static final int HALF_BYTE_IN_BITS = 4;

    AdvertisementVendorData(byte versionFlag, int openRssiLimit, int motionRssiLimit, int seamlessRssiLimit, boolean nfcTapPreferred,
            Set<OpeningType> supportedOpeningTypes) {

        this.versionFlag = versionFlag;
        this.nfcTapPreferred = nfcTapPreferred;
        this.supportedOpeningTypes = supportedOpeningTypes;
        this.rssiConfiguration = new RssiConfiguration(openRssiLimit, motionRssiLimit, seamlessRssiLimit);
    }

    static AdvertisementVendorData parse(byte[] vendorData) {
        byte version;
        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(vendorData);
            if (byteBuffer.getShort() == ASSA_ABLOY_COMPANY_CODE) {
                byte firstByte = byteBuffer.get();
                // Masking before the shift keeps the upper four bits, so a first byte of 0x1A
                // gives version 1 and 0x2A gives 2, which no case accepts.
                byte higherVendorNibble = (byte) ((firstByte & HIGH_BITS_FILTER) >>> HALF_BYTE_IN_BITS);
                version = higherVendorNibble;
                switch (version) {
                case 1:
                    return parseVersionOnePackage(byteBuffer, version);
                }
            }
        } catch (Exception e) {
        }
        // Reached for another company code, a version other than 1, or any exception while
        // reading, such as BufferUnderflowException from data too short for its fields.
        return UNKNOWN_VENDOR_DATA;
    }

    /**
     * After the version byte come one opening-support byte, then open and motion RSSI bytes and an
     * optional seamless byte; each RSSI byte is sign-extended, so 0xC4 gives -60.
     */
    private static AdvertisementVendorData parseVersionOnePackage(ByteBuffer byteBuffer, byte version) {
        Set<OpeningType> supportedOpeningTypes = new HashSet<OpeningType>();
        byte openingSupport = byteBuffer.get();
        // The flag is true when bit 0x80 is set, so 0x83 gives true and 0x03 gives false.
        boolean nfcTapPreferred = (openingSupport & NFC_TAP_PREFERRED_FILTER) != 0;
        for (OpeningType openingType : OpeningType.values()) {
            // A type is added when the AND of its bit mask and the support byte is positive.
            if ((openingType.supportedBitMask() & openingSupport) > 0) {
                supportedOpeningTypes.add(openingType);
            }
        }
        int openRssiLimit = byteBuffer.get();
        int motionRssiLimit = byteBuffer.get();
        int seamlessRssiLimit = byteBuffer.hasRemaining() ? byteBuffer.get() : UNDEFINED_SEAMLESS_RSSI;

        // EnumSet.copyOf throws on an empty HashSet, so a support byte matching no type makes
        // parse return UNKNOWN_VENDOR_DATA.
        return new AdvertisementVendorData(version, openRssiLimit, motionRssiLimit, seamlessRssiLimit, nfcTapPreferred,
                                           EnumSet.copyOf(supportedOpeningTypes));
    }

    boolean isNfcTapPreferred() {
        return nfcTapPreferred;
    }

    boolean isOpeningTypeSupported(OpeningType openingType) {
        return supportedOpeningTypes.contains(openingType);
    }

    RssiConfiguration rssiConfiguration() {
        return rssiConfiguration;
    }

    /**
     * Only a flag of exactly 1 maps to V1; the 0xff of UNKNOWN_VENDOR_DATA maps to V0.
     */
    public BleProtocol.Version version() {
        return versionFlag == 1 ? BleProtocol.Version.V1 : BleProtocol.Version.V0;
    }

    byte versionFlag() {
        return versionFlag;
    }

}
