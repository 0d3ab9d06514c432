package com.assaabloy.a.a.keys;

import com.assaabloy.seos.crypto.ChannelCrypto;
import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.SeosException;
import com.assaabloy.seos.objects.KeysetId;

/**
 * Wrapper that denotes a Seos privacy key only via the key reference. Effectively disables the privacy encryption as
 * {@link #privacyCrypto} is not supported.
 */
public final class DisabledPrivacyKey implements PrivacyKey {
    private final byte keyRef;

    /**
     * Construct a privacy key from {@link KeysetId} using its non-global key reference.
     *
     * @param keyset Keyset of the privacy key
     */
    public DisabledPrivacyKey(KeysetId keyset) {
        // Privacy keys always use the non-global key reference of the keyset. The keyset itself is
        // not kept.
        this.keyRef = keyset.keyReference(false);
    }

    /**
     * @return key reference
     */
    @Override
    public byte keyReference() {
        return keyRef;
    }

    /**
     * Not supported. Throws a Seos exception if called.
     */
    @Override
    public ChannelCrypto privacyCrypto(EncryptionAlgorithm encryptionAlgorithm, byte[] sharedSecret) {
        // This always throws, so any flow that needs privacy encryption fails with this key.
        throw new SeosException("Disabled privacy key does not support privacy cryptography");
    }
}
