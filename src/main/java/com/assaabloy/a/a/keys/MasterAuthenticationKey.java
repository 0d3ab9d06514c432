package com.assaabloy.a.a.keys;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.crypto.ChannelCrypto;
import com.assaabloy.seos.crypto.KeyDiversifier;
import com.assaabloy.seos.crypto.SessionKeys;
import com.assaabloy.seos.objects.Diversifier;
import com.assaabloy.seos.objects.KeysetId;
import com.assaabloy.seos.objects.Oid;
import com.assaabloy.seos.objects.SelectionResult;
import com.assaabloy.seos.secure.session.CryptoFactory;

/**
 * Authentication and session keys are derived directly from a master key, available to the client.
 *
 * @see PinAuthenticationKey
 */
public final class MasterAuthenticationKey implements AuthenticationKey {
    /**
     * adf and diversifier are null for localMaster, and for globalMaster when null was passed. The
     * selection result of each authenticationCrypto call then supplies them.
     */
    private final KeysetId keyset;
    private final boolean global;
    private final byte[] masterKey;
    private final Oid adf;
    private final Diversifier diversifier;


    private MasterAuthenticationKey(KeysetId keyset, boolean global, byte[] masterKey, Oid adf, Diversifier diversifier) {
        this.keyset = keyset;
        this.global = global;
        this.masterKey = ArrayUtils.copy(masterKey);
        this.adf = adf;
        this.diversifier = diversifier;
    }

    /**
     * Static constructor for global authentication key usage.
     *
     * @param keyset Keyset
     * @param masterKey Shared master key, the session keys will be derived from this
     * @param adf Target ADF for authentication, can be null. If null, the ADF of the selection result is used.
     * @param diversifier Diversifier. Can be null. If null, the diversifier of the selection result is used.
     * @return the authentication key instance
     */
    public static MasterAuthenticationKey globalMaster(KeysetId keyset, byte[] masterKey, Oid adf, Diversifier diversifier) {
        return new MasterAuthenticationKey(keyset, true, masterKey, adf, diversifier);
    }

    /**
     * Static constructor for local authentication key usage. The target ADF and diversifier are taken from the
     * selection result.
     *
     * @param keyset Keyset
     * @param masterKey Shared master key, the session keys will be derived from this
     * @return the authentication key instance
     */
    public static MasterAuthenticationKey localMaster(KeysetId keyset, byte[] masterKey) {
        return new MasterAuthenticationKey(keyset, false, masterKey, null, null);
    }

    @Override
    public ChannelCrypto authenticationCrypto(SelectionResult selectionResult, byte[] sharedSecret) {
        // Each selection result fills in a missing ADF and diversifier for this call only.
        Oid adf = this.adf;
        if (adf == null) {
            adf = selectionResult.selectedAdf();
        }

        Diversifier diversifier = this.diversifier;
        if (diversifier == null) {
            diversifier = selectionResult.diversifier();
        }

        // The derived keys depend on keyset, ADF, diversifier, both algorithms of the selection
        // and the master key. Changing any of them changes the keys.
        SessionKeys sessionKeys = new KeyDiversifier(keyset, adf, diversifier, selectionResult.encryptionAlgorithm(), selectionResult.hashAlgorithm()).deriveFromMasterKey(masterKey);

        // sharedSecret is handed on as given to the authentication crypto.
        return CryptoFactory.authenticationCrypto(selectionResult.encryptionAlgorithm(), sessionKeys.encryptionKey(), sessionKeys.macKey(), sharedSecret);
    }

    @Override
    public boolean isGlobalKeyReference() {
        return global;
    }

    @Override
    public byte keyReference() {
        // The same keyset gives the global or the local reference depending on the flag.
        return keyset.keyReference(global);
    }
}
