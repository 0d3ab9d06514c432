/*
 * Null-tolerant copy of a byte array via clone, so changes to the copy do not reach the source.
 */
package com.assaabloy.mobilekeys.common.tools;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * @return a copy of the array, or null for null
     */
    public static byte[] copy(byte[] array) {
        return array == null ? null : array.clone();
    }
}
