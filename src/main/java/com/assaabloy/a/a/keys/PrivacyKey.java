package com.assaabloy.a.a.keys;

import com.assaabloy.seos.crypto.ChannelCrypto;
import com.assaabloy.seos.crypto.EncryptionAlgorithm;

/**
 * Privacy key.
 */
public interface PrivacyKey {

    /**
     * Construct privacy crypto.
     *
     * @param encryptionAlgorithm Encryption algorithm
     * @param pcdRandomBytes Pcd random bytes
     * @return crypto for privacy
     */
    ChannelCrypto privacyCrypto(EncryptionAlgorithm encryptionAlgorithm, byte[] pcdRandomBytes);

    /**
     * @return key reference
     */
    byte keyReference();
}
