/*
 * Stateless byte helpers: a short as two big-endian bytes, and concatenation of arrays in argument
 * order.
 */
package com.assaabloy.mobilekeys.common.tools;

import java.io.ByteArrayOutputStream;

public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * @return the value as two big-endian bytes
     */
    public static byte[] shortToByteArray(short value) {
        // (short) 0x1234 gives 12 34 and -1 gives FF FF; each cast keeps only the low eight bits.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] join(byte[]... arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            // Every argument must be non-null because its length is read; no arguments give an
            // empty array.
            out.write(array, 0, array.length);
        }
        return out.toByteArray();
    }
}
