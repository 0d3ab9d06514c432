package com.assaabloy.a.a.keys;

import com.assaabloy.seos.crypto.ChannelCrypto;
import com.assaabloy.seos.crypto.EncryptionAlgorithm;

import java.util.Arrays;

/**
 * Privacy key for creating an empty selection command.
 */
public final class NullPrivacyKey implements PrivacyKey {
    /**
     * Returns crypto that produces empty results.
     */
    @Override
    public ChannelCrypto privacyCrypto(EncryptionAlgorithm encryptionAlgorithm, byte[] pcdRandomBytes) {
        return new EmptyCrypto();
    }

    /**
     * No keyset available, returns 0 as a placeholder.
     */
    @Override
    public byte keyReference() {
        return 0;
    }


    /**
     * This is stub crypto. The MAC is null, encryption yields zero bytes, and decryption ignores
     * its input.
     */
    static class EmptyCrypto implements ChannelCrypto {
        public static final byte[] EMPTY_OID_AND_DIVERSIFIER = {0x06, 0x00, (byte)0xCF, 0x00};
        @Override
        public byte[] calculateMac(byte[] data) {
            // Callers of this crypto must accept a null MAC.
            return null;
        }

        @Override
        /**
         * Return an empty oid and diversifier
         */
        public byte[] decrypt(byte[] data) {
            // Returns a fresh copy so that callers cannot change the shared constant.
            return Arrays.copyOf(EMPTY_OID_AND_DIVERSIFIER, EMPTY_OID_AND_DIVERSIFIER.length);
        }

        @Override
        public byte[] encrypt(byte[] data) {
            return new byte[0];
        }
    }
}
