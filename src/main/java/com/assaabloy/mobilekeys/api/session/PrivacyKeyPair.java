/*
 * Holds an encryption key and a MAC key and hands them out as a static privacy key on keyset
 * KEY_0, building a new key object on each request.
 */
package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.a.a.keys.PrivacyKey;
import com.assaabloy.a.a.keys.StaticPrivacyKey;
import com.assaabloy.seos.objects.KeysetId;
import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

public class PrivacyKeyPair implements PrivacyToken {

    private final byte[] encryptionKey;
    private final byte[] macKey;

    public PrivacyKeyPair(byte[] encryptionKey, byte[] macKey) {
        this.encryptionKey = ArrayUtils.copy(encryptionKey);
        this.macKey = ArrayUtils.copy(macKey);
    }

    @Override
    public PrivacyKey getPrivacyKeyset() {
        return new StaticPrivacyKey(KeysetId.KEY_0, encryptionKey, macKey);
    }

}
