/*
 * Holds a derived encryption key and MAC key, passing each through ArrayUtils.copy when stored and
 * again on every read. Only code in this package or a subclass can construct it, as KeyDiversifier
 * and PinKeyDeriver do.
 */
package com.assaabloy.seos.crypto;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

public class SessionKeys {
    private byte[] encryptionKeyBytes;
    private byte[] macKeyBytes;

    protected SessionKeys(byte[] encryptionKeyBytes, byte[] macKeyBytes) {
        this.encryptionKeyBytes = ArrayUtils.copy(encryptionKeyBytes);
        this.macKeyBytes = ArrayUtils.copy(macKeyBytes);
    }

    public byte[] encryptionKey() {
        return ArrayUtils.copy(encryptionKeyBytes);
    }

    public byte[] macKey() {
        return ArrayUtils.copy(macKeyBytes);
    }
}
