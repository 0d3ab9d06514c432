/*
 * Provides small helpers to mask an int down to a byte and to test, set or clear a single bit.
 */
package com.assaabloy.util.bytes;

public final class BitUtils {
    private static int toBit(boolean on) {
        return (on) ? 1 : 0;
    }

    /* ########################################################
     *   Conversion
     */

    public static byte asByte(int value) {
        return (byte)(value & 0xFF);
    }

    /* ########################################################
     *   Logic
     */

    public static boolean isBitSet(byte value, int bitIndex) {
        // Only bit indices 0 to 7 reflect the byte itself, because a negative byte is
        // sign-extended before the shift.
        return ((value >> bitIndex) & 0x01) != 0;
    }

    public static byte setBit(byte value, int bitIndex, boolean on) {
        return (byte)setBit(value, bitIndex, toBit(on));
    }

    public static int setBit(int value, int bitIndex, int on) {
        // Any nonzero on sets the bit; for example setBit(0b0101, 1, 1) gives 0b0111, and
        // setBit(0b0101, 0, 0) gives 0b0100.
        return on == 0 ? ~(1 << bitIndex) & value : (1 << bitIndex) | value;
    }

    public static int setBit(int value, int bitIndex, boolean on) {
        return setBit(value, bitIndex, toBit(on));
    }
}
