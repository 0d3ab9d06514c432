/*
 * Maps between sixteen keyset numbers, their one-byte key references and their two-byte tags,
 * always through the ordinal. Lookups from a reference or a tag go through fromNumber, which
 * throws SeosException outside 0-15. isKeysetTag answers the same range question without throwing.
 * Reordering or adding constants changes every reference and tag.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.seos.SeosException;

/**
 * Keyset number in an ADF. The key reference holds the number in its low five bits and marks a
 * global key with bit 7; the keyset object is stored under tag DF30 + number.
 */
public enum KeysetId {
    KEY_0, KEY_1, KEY_2, KEY_3, KEY_4, KEY_5, KEY_6, KEY_7,
    KEY_8, KEY_9, KEY_10, KEY_11, KEY_12, KEY_13, KEY_14, KEY_15;

    private static final int KEYSET_TAG_BASE = 0xDF30;

    public byte keyReference(boolean global) {
        // KEY_5 gives 0x85 as a global key and 0x05 otherwise.
        return (byte) (global ? 0x80 | ordinal() : ordinal());
    }

    public SeosTag seosTag() {
        return new SeosTag(KEYSET_TAG_BASE + ordinal());
    }

    public static KeysetId fromKeyRef(byte keyRef) {
        // Only the low five bits count, so 0x85 gives KEY_5. 0x15 is 21, which throws because
        // there are only sixteen keysets.
        return fromNumber(keyRef & 0x1F);
    }

    public static KeysetId fromTag(SeosTag tag) {
        // 0xDF3F gives KEY_15. 0xDF40 gives 16 and any tag below DF30 gives a negative number, and
        // both throw.
        return fromNumber(tag.tag() - KEYSET_TAG_BASE);
    }

    public static boolean isKeysetTag(SeosTag tag) {
        int number = tag.tag() - KEYSET_TAG_BASE;
        return number >= 0 && number < values().length;
    }

    private static KeysetId fromNumber(int number) {
        if (number < 0 || number >= values().length) {
            throw new SeosException("No keyset " + number);
        }
        return values()[number];
    }
}
