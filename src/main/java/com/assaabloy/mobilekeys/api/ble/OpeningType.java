/*
 * The masks are distinct single bits, so an opening byte of 0x05 holds exactly PROXIMITY (0x01)
 * and SEAMLESS (0x04).
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * The ways a reader can be opened; each has a bit in the opening byte of the reader's vendor data.
 */
public enum OpeningType {
    PROXIMITY(0x01), MOTION(0x02), SEAMLESS(0x04), APPLICATION_SPECIFIC(0x08);

    private final int supportedBitMask;

    OpeningType(int supportedBitMask) {
        this.supportedBitMask = supportedBitMask;
    }

    int supportedBitMask() {
        return supportedBitMask;
    }
}
