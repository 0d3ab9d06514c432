package com.assaabloy.a.a.keys;

import org.bouncycastle.util.Strings;
import com.assaabloy.seos.crypto.ChannelCrypto;
import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.crypto.PinKeyDeriver;
import com.assaabloy.seos.crypto.SessionKeys;
import com.assaabloy.seos.objects.KeysetId;
import com.assaabloy.seos.objects.Oid;
import com.assaabloy.seos.objects.SelectionResult;
import com.assaabloy.seos.secure.session.CryptoFactory;

/**
 * The session keys are derived from a PIN (character array).
 */
public final class PinAuthenticationKey implements AuthenticationKey {
    private final KeysetId keyset;
    private final boolean global;
    private final Oid adf;
    private final byte[] pinBytes;

    /**
     * The PIN is encoded to UTF-8 once, here. For example, "1234" gives 4 bytes, while a character
     * like 'é' takes 2.
     */
    private PinAuthenticationKey(KeysetId keyset, boolean global, char[] pin, Oid adf) {
        this.keyset = keyset;
        this.global = global;
        this.adf = adf;
        this.pinBytes = Strings.toUTF8ByteArray(pin);
    }

    /**
     * Create the authentication key for global authentication.
     *
     * @param keyset Keyset
     * @param pin    PIN
     * @param adf    Target ADF for authentication. Can be null, then the ADF of the selection result is used.
     * @return the PIN authentication key instance
     */
    public static PinAuthenticationKey globalPin(KeysetId keyset, char[] pin, Oid adf) {
        return new PinAuthenticationKey(keyset, true, pin, adf);
    }

    /**
     * Create the authentication key for local authentication.
     *
     * @param keyset Keyset
     * @param pin    PIN
     * @return the PIN authentication key instance
     */
    public static PinAuthenticationKey localPin(KeysetId keyset, char[] pin) {
        return new PinAuthenticationKey(keyset, false, pin, null);
    }

    @Override
    public ChannelCrypto authenticationCrypto(SelectionResult selectionResult, byte[] sharedSecret) {
        EncryptionAlgorithm encryptionAlgorithm = selectionResult.encryptionAlgorithm();

        // A missing ADF is taken from the current selection result on each call.
        Oid adf = this.adf;
        if (adf == null) {
            adf = selectionResult.selectedAdf();
        }

        // Unlike the master key, no diversifier is used. The keys depend only on keyset, ADF, the
        // algorithms and the PIN bytes.
        SessionKeys sessionKeys = new PinKeyDeriver(keyset, adf, encryptionAlgorithm, selectionResult.hashAlgorithm())
                .deriveFromPin(pinBytes);

        return CryptoFactory.authenticationCrypto(encryptionAlgorithm, sessionKeys.encryptionKey(),
                sessionKeys.macKey(), sharedSecret);
    }

    @Override
    public boolean isGlobalKeyReference() {
        return global;
    }

    @Override
    public byte keyReference() {
        return keyset.keyReference(global);
    }
}
