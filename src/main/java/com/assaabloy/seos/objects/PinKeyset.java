/*
 * Holds a PIN-protected keyset whose encryption and MAC keys are derived from the PIN only when
 * the keyset is written into an ADF. writtenTo records the ADF's encryption algorithm and runs
 * PinKeyDeriver, and encodeKeyData then serialises the derived keys. writtenTo must therefore run
 * before the key data is encoded, or encoding fails with a SeosException.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.seos.SeosException;
import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.crypto.HashAlgorithm;
import com.assaabloy.seos.crypto.PinKeyDeriver;
import com.assaabloy.seos.crypto.SessionKeys;
import com.assaabloy.util.bytes.TlvWriter;

import java.util.Arrays;

/**
 * Represents a PIN-keyset.
 */
public final class PinKeyset extends KeyRecord<AuthenticationKey> implements ContextWritable {

    private SessionKeys derivedKeys;
    private EncryptionAlgorithm algorithm;
    /**
     * Copied in the constructor, so later changes to the caller's array do not alter the keys
     * derived in writtenTo.
     */
    private final char[] pin;

    public PinKeyset(KeysetId keysetId, AuthenticationKey authenticationKey, char[] pin) {
        super(keysetId, authenticationKey);
        this.pin = Arrays.copyOf(pin, pin.length);
    }

    @Override
    protected byte[] encodeKeyData() {
        if (derivedKeys == null) {
            throw new SeosException("Keyset has not been added to an ADF, master key derivation not performed");
        }
        // The key data is the encryption key, then the MAC key, then a zero-filled block as long
        // as the ADF cipher's block size.
        return new TlvWriter().write(derivedKeys.encryptionKey()).
                write(derivedKeys.macKey()).
                write(new byte[algorithm.blockSize()]).
                toByteArray();
    }

    @Override
    public void writtenTo(Oid adfOid, Diversifier diversifier, EncryptionAlgorithm adfEncryptionAlgorithm, HashAlgorithm adfHashAlgorithm, int index) {
        algorithm = adfEncryptionAlgorithm;
        derivedKeys = new PinKeyDeriver(getKeyNumber(), adfOid, algorithm, adfHashAlgorithm).deriveFromPin(pin);
    }
}
