package com.assaabloy.a.a.keys;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.crypto.ChannelCrypto;
import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.objects.KeysetId;
import com.assaabloy.seos.secure.session.CryptoFactory;

/**
 * Privacy key with a fixed key and seed. Only the PCD random bytes vary between calls.
 */
public final class StaticPrivacyKey implements PrivacyKey {

    private final byte keyRef;

    private final byte[] key;
    private final byte[] seed;

    /**
     * Constructor for a privacy key with static key material.
     *
     * @param keyset Keyset information of the privacy key
     * @param key Privacy key
     * @param seed Privacy key seed
     */
    public StaticPrivacyKey(KeysetId keyset, byte[] key, byte[] seed) {
        // This is always the non-global key reference.
        this.keyRef = keyset.keyReference(false);
        this.key  = ArrayUtils.copy(key);
        this.seed = ArrayUtils.copy(seed);
    }

    /**
     * @return key reference
     */
    @Override
    public byte keyReference() {
        return keyRef;
    }

    @Override
    public ChannelCrypto privacyCrypto(EncryptionAlgorithm encryptionAlgorithm, byte[] pcdRandomBytes) {
        // A new crypto is built on every call from the stored key, the stored seed and the given
        // random bytes.
        return CryptoFactory.privacyCrypto(encryptionAlgorithm, ArrayUtils.copy(key), ArrayUtils.copy(seed), pcdRandomBytes);
    }
}
