/*
 * The three offsets are symmetric around NORMAL. Under the rule above, an average of -62 counts as
 * -57 under HIGH and -67 under LOW.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * Offset added to a reader's averaged RSSI before it is compared with the reader's limits: a higher
 * sensitivity reaches a reader from further away.
 */
public enum RssiSensitivity {
    LOW(-5), NORMAL(0), HIGH(5);

    private final int value;

    RssiSensitivity(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
