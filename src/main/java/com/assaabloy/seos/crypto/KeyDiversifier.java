/*
 * Derives a pair of 16-byte session keys, one for encryption and one for MAC, from a master key.
 * The keys are bound to a keyset number, an ADF OID, a diversifier and the algorithm pair. Both
 * constructors capture the same inputs, either from a SelectionResult or given one by one.
 * deriveFromMasterKey runs deriveBlock twice with different key-usage bytes, each an AES-CMAC over
 * a fixed-layout message, and wraps the two results in SessionKeys.
 */
package com.assaabloy.seos.crypto;

import com.assaabloy.seos.objects.Diversifier;
import com.assaabloy.seos.objects.KeysetId;
import com.assaabloy.seos.objects.Oid;
import com.assaabloy.seos.objects.SelectionResult;
import com.assaabloy.util.bytes.TlvWriter;
import com.assaabloy.util.bytes.Validator;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

public final class KeyDiversifier {
    /**
     * Eleven zero bytes open the message; with the usage byte, the separator, the two suffix bytes
     * and the counter they fill exactly 11+1+1+2+1 = 16 bytes before the algorithm ids.
     */
    private static final byte[] ZERO_BLOCK = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Written just before the counter byte; it is a fixed marker, not part of the counter.
     */
    private static final byte[] COUNTER_SUFFIX = new byte[]{0x00, (byte) 0x80};

    private final KeysetId keyNumber;
    private final byte[] oidData;
    private final byte[] diversifierData;
    private final EncryptionAlgorithm encryptionAlgorithm;
    private final HashAlgorithm hashAlgorithm;

    public KeyDiversifier(KeysetId keyNumber, SelectionResult selectionResult) {
        Validator.notNull(keyNumber, "keyNumber");
        Validator.notNull(selectionResult, "selectionResult");

        this.keyNumber = keyNumber;
        this.oidData = selectionResult.selectedAdf().seosData();
        this.diversifierData = selectionResult.diversifier().seosData();
        this.encryptionAlgorithm = selectionResult.encryptionAlgorithm();
        this.hashAlgorithm = selectionResult.hashAlgorithm();
    }

    public KeyDiversifier(KeysetId keyNumber, Oid oid, Diversifier diversifier,
                          EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm) {
        Validator.notNull(keyNumber, "keyNumber");
        Validator.notNull(oid, "oid");
        Validator.notNull(diversifier, "diversifier");
        Validator.notNull(encryptionAlgorithm, "encryptionAlgorithm");
        Validator.notNull(hashAlgorithm, "hashAlgorithm");

        this.keyNumber = keyNumber;
        this.oidData = oid.seosData();
        this.diversifierData = diversifier.seosData();
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.hashAlgorithm = hashAlgorithm;
    }
    
    /**
     * Derives a 16 byte key from the master key with AES-CMAC over
     * 11 zero bytes || key usage || 0x00 || 0x00 0x80 || counter ||
     * encryption algorithm || hash algorithm || key reference || OID || diversifier.
     */
    private byte[] deriveBlock(byte[] masterKey, byte keyUsage) {
    	if(masterKey == null) 
    		throw new IllegalArgumentException("Master key can not be null.");
    	
        byte[] result = new byte[16];         
    	// CMAC over AES yields a 16-byte MAC; Bouncy Castle's AES engine rejects a master key that
    	// is not 16, 24 or 32 bytes when init runs.
    	Mac mac = new CMac(new AESEngine());
        mac.init(new KeyParameter(masterKey));
        // The counter starts at 1 and rises each pass; with a 16-byte MAC the first pass sets
        // remaining to 16, so the loop runs once.
        byte counter = 1;
        int remaining = 0;
        int offset = 0;
        do {
            TlvWriter writer = new TlvWriter()
                .write(ZERO_BLOCK)
                .write(keyUsage)
                .write((byte)0)
                .write(COUNTER_SUFFIX)
                .write(counter)
                .write(encryptionAlgorithm.algorithmId())
                .write(hashAlgorithm.algorithmId())
                .write(keyNumber.keyReference(false))
                .write(oidData)
                .write(diversifierData);
            // Incremented after the message is built, so the first pass uses counter 1 and a
            // second pass would use 2.
            counter += 1;

            // Bouncy Castle's doFinal resets the MAC, so each pass starts a fresh computation
            // under the same key.
            mac.update(writer.toByteArray(), 0, writer.size());

            byte[] macOutput = new byte[mac.getMacSize()];
            mac.doFinal(macOutput, 0);

            // A MAC of 16 bytes or more fills the result in one copy; a shorter one copies only
            // what still fits, e.g. an 8-byte MAC copies 8, then min(8, 16-8) = 8.
            int bytesToCopy = macOutput.length >= 16
                    ? 16 : Math.min(macOutput.length, 16 - remaining);

            System.arraycopy(macOutput, 0, result, offset, bytesToCopy);
            // remaining counts MAC bytes produced so far, not bytes still needed, and the loop
            // ends once it reaches 16.
            remaining += macOutput.length;
            offset += bytesToCopy;
            
        } while (remaining < 16);

        return result;
    }

    public SessionKeys deriveFromMasterKey(byte[] masterKey) {
        Validator.notNull(masterKey, "masterKey");

        // Usage byte 4 yields the encryption key and 6 the MAC key, matching the argument order of
        // the SessionKeys constructor.
        return new SessionKeys(deriveBlock(masterKey, (byte) 4), deriveBlock(masterKey, (byte) 6));
    }
}
