/*
 * Wraps a tag number from 0 to 0xFFFF. tag, getValue and tagKey all return the same int, and
 * encoded and toString go through toBytes. Equality and hash code use only the number, so
 * instances work as map keys.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

/**
 * A one or two byte BER tag, e.g. 0x06 or 0xDF47. Equal by value.
 */
public final class SeosTag {

    private final int tag;

    public SeosTag(int tag) {
        // Negative numbers and anything wider than two bytes are refused here, so every instance
        // fits the one- or two-byte encoding of toBytes.
        if (tag < 0 || tag > 0xFFFF) {
            throw new IllegalArgumentException("Seos supports max two byte tags: " + tag);
        }
        this.tag = tag;
    }

    public int tag() {
        return tag;
    }

    public int getValue() {
        return tag;
    }

    /**
     * Key for maps of objects by tag.
     */
    public int tagKey() {
        return tag;
    }

    public byte[] toBytes() {
        // 0xDF47 gives DF 47, 0x06 gives 06, and 0 gives the single byte 00.
        return tag > 0xFF ? new byte[]{(byte) (tag >> 8), (byte) tag} : new byte[]{(byte) tag};
    }

    public byte[] encoded() {
        return toBytes();
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    /**
     * Primitive DF30 - DF7F and constructed FF30 - FF7F are reserved for Seos internal objects.
     */
    public boolean isInSeosReservedRange() {
        int high = tag >> 8;
        int low = tag & 0xFF;
        // 0xDF30 and 0xFF7F are reserved and 0xDF80 is not. A one-byte tag such as 0x30 has high
        // part 0 and is never reserved.
        return (high == 0xDF || high == 0xFF) && low >= 0x30 && low <= 0x7F;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SeosTag && ((SeosTag) o).tag == tag;
    }

    @Override
    public int hashCode() {
        return tag;
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
