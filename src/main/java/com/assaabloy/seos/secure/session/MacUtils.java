/*
 * Truncates MAC values to the 8-byte length used on the channel and compares them.
 */
package com.assaabloy.seos.secure.session;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.SeosException;

import java.util.Arrays;

public final class MacUtils {

    public static final int SEOS_MAC_SIZE = 8;

    public static byte[] trimMacToSeosSize(byte[] mac) {
        // Arrays.copyOf pads a shorter MAC with zeros to 8 bytes and truncates a longer one; null
        // passes through unchanged.
        return mac != null ? Arrays.copyOf(mac, SEOS_MAC_SIZE) : null;
    }

    public static void validateMac(byte[] calculated, byte[] received) {
        if (!Arrays.equals(calculated, received)) {
            throw new SeosException("Invalid MAC, expected: " + HexUtils.toHex(received) + ", calculated: " + HexUtils.toHex(calculated));
        }
    }

}
