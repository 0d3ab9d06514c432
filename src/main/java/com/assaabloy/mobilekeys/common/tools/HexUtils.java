/*
 * Stateless conversions. For even-length text, toBytes and toHex round-trip apart from case,
 * because toHex always writes upper case.
 */
package com.assaabloy.mobilekeys.common.tools;

/**
 * Hex text to bytes and back. Parsing skips whitespace; output is upper case.
 */
public final class HexUtils {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtils() {
    }

    public static byte[] toBytes(String hex) {
        String digits = hex.replaceAll("\\s", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair is parsed in base 16, so "0A 1b" gives 0A 1B. A non-hex pair throws
            // NumberFormatException, and a null string fails at replaceAll.
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask undoes sign extension. For 0xAF the byte is -81, b >> 4 is -6, and -6 &
            // 0x0F is 10, so the first digit is "A".
            hex.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        }
        return hex.toString();
    }

    public static String toHex(byte b) {
        return toHex(new byte[]{b});
    }
}
