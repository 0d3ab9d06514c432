/*
 * Keyset flags reduced to a single byte, whose bit 7 reports whether privacy is enabled.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.util.bytes.BitUtils;

import java.util.Arrays;

public class KeysetFlags extends KeyFlags {

    KeysetFlags(byte[] flags) {
        super(flags);
    }

    static KeysetFlags fromBytes(byte[] bytes) {
        // Keeps only the first byte, zero-filled if the input is empty.
        return new KeysetFlags(Arrays.copyOf(bytes, 1));
    }

    public boolean isPrivacyEnabled() {
		return BitUtils.isBitSet(flags[0], 7);
	}
}
