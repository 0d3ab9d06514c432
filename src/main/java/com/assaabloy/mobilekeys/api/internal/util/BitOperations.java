/*
 * Bit helpers over int and byte values; positions count from 0 at the least significant bit.
 */
package com.assaabloy.mobilekeys.api.internal.util;

public final class BitOperations {

    private BitOperations() {
    }

    public static byte asByte(int value) {
        return (byte) (value & 0xFF);
    }

    public static boolean isBitSet(byte value, int bit) {
        return ((value >> bit) & 0x01) != 0;
    }

    public static int setBit(int value, int bitPosition, boolean enabled) {
        return setBit(value, bitPosition, booleanToBit(enabled));
    }

    public static byte setBit(byte value, int bitPosition, boolean enabled) {
        // The byte widens to int, and the cast back keeps the low 8 bits, so setting bit 7 of 0
        // gives (byte) 0x80, that is -128.
        return (byte) setBit(value, bitPosition, booleanToBit(enabled));
    }

    /**
     * Any nonzero enabled sets the bit. For example, setBit(0b0101, 1, 1) gives 0b0111 and
     * setBit(0b0101, 2, 0) gives 0b0001.
     */
    public static int setBit(int value, int bitPosition, int enabled) {
        return enabled == 0 ? (value & ~(1 << bitPosition)) : (value | (1 << bitPosition));
    }

    private static int booleanToBit(boolean bool) {
        return bool ? 1 : 0;
    }
}
