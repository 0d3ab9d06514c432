/*
 * Turns a PIN into an encryption key and a MAC key with PBKDF2. The salt mixes the Seos root OID,
 * the algorithm ids, the keyset reference and the ADF OID, so the same PIN gives different keys
 * for each ADF and keyset. The constructors capture these inputs either from a SelectionResult or
 * directly. The char[] overload UTF-8-encodes the PIN and hands it to the byte[] overload.
 */
package com.assaabloy.seos.crypto;

import com.assaabloy.seos.SeosConstants;
import com.assaabloy.seos.objects.KeysetId;
import com.assaabloy.seos.objects.Oid;
import com.assaabloy.seos.objects.SelectionResult;
import com.assaabloy.util.bytes.TlvWriter;
import com.assaabloy.util.bytes.Validator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Strings;

import java.util.Arrays;

public final class PinKeyDeriver {
    private final KeysetId keyNumber;
    private final byte[] adfData;
    private final EncryptionAlgorithm encryptionAlgorithm;
    private final HashAlgorithm hashAlgorithm;

    public PinKeyDeriver(KeysetId keyNumber, SelectionResult selectionResult) {
        Validator.notNull(keyNumber, "keyNumber");
        Validator.notNull(selectionResult, "selectionResult");

        this.keyNumber = keyNumber;
        this.adfData = selectionResult.selectedAdf().seosData();
        this.encryptionAlgorithm = selectionResult.encryptionAlgorithm();
        this.hashAlgorithm = selectionResult.hashAlgorithm();
    }

    public PinKeyDeriver(KeysetId keyNumber, Oid oid,
                         EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm) {
        Validator.notNull(keyNumber, "keyNumber");
        Validator.notNull(oid, "oid");
        Validator.notNull(encryptionAlgorithm, "encryptionAlgorithm");
        Validator.notNull(hashAlgorithm, "hashAlgorithm");

        this.keyNumber = keyNumber;
        this.adfData = oid.seosData();
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.hashAlgorithm = hashAlgorithm;
    }

    /**
     * Derives session keys from a PIN with PBKDF2 (4096 iterations).
     */
    public SessionKeys deriveFromPin(byte[] pinAsAscii) {
        Validator.notNull(pinAsAscii, "pinAsAscii");

        // Salt layout: root OID, a zero byte, encryption id, hash id, key reference, ADF OID;
        // changing any part or its order changes the keys derived from the same PIN.
        byte[] salt = new TlvWriter()
                .write(SeosConstants.getSeosRootOid())
                .write((byte)0x00)
                .write(encryptionAlgorithm.algorithmId())
                .write(hashAlgorithm.algorithmId())
                .write(keyNumber.keyReference(false))
                .write(adfData)
                .toByteArray();

        // Built without a digest argument, Bouncy Castle's generator uses HMAC-SHA1; the
        // hashAlgorithm field only enters the salt.
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator();
        generator.init(pinAsAscii, salt, 4096);

        int keySize = encryptionAlgorithm.keySize();
        // The length is in bits: for a 16-byte key size, 2*16*8 = 256 bits, i.e. 32 bytes holding
        // both keys.
        byte[] derivedKey = ((KeyParameter) generator.generateDerivedMacParameters(2 * keySize * 8)).getKey();

        // The first keySize bytes become the encryption key and the next keySize bytes the MAC
        // key, e.g. bytes 0-15 and 16-31.
        return new SessionKeys(Arrays.copyOf(derivedKey, keySize), Arrays.copyOfRange(derivedKey, keySize, 2 * keySize));
    }

    public SessionKeys deriveFromPin(char[] pin) {
        // Non-ASCII PIN characters become multi-byte UTF-8 sequences before derivation.
        return deriveFromPin(Strings.toUTF8ByteArray(pin));
    }
}
