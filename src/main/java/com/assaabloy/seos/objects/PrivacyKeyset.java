/*
 * Represents a privacy keyset: a 16-byte encryption key and a 16-byte MAC key stored under a
 * keyset tag. Encoding needs the ADF's encryption algorithm, which arrives only through writtenTo,
 * so encodeKeyData throws until that call. The nested parser reverses the encoding, inferring the
 * algorithm from the key data length and splitting out the two keys.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.seos.SeosException;
import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.crypto.HashAlgorithm;
import com.assaabloy.util.bytes.TlvWriter;
import com.assaabloy.util.bytes.Validator;
import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

import java.util.Arrays;

public class PrivacyKeyset extends KeyRecord<KeysetFlags> implements ContextWritable {
    private final byte[] encryptionKey;
    private final byte[] macKey;
    /**
     * Set by writtenTo; null until then.
     */
    private EncryptionAlgorithm encryptionAlgorithm;

    public PrivacyKeyset(KeysetId keyNumber, KeysetFlags keyFlags, byte[] encryptionKey, byte[] macKey) {
        super(keyNumber, keyFlags);
        // Both keys must be exactly 16 bytes, whatever the algorithm.
        Validator.length(encryptionKey, 16, "encryptionKey");
        this.encryptionKey = ArrayUtils.copy(encryptionKey);
        Validator.length(macKey, 16, "macKey");
        this.macKey = ArrayUtils.copy(macKey);
    }

    @Override
    protected byte[] encodeKeyData() {
        if (encryptionAlgorithm == null)
            throw new SeosException("Keyset has not been added to an ADF, encryption algorithm is null");

        TlvWriter writer = new TlvWriter();
        writer.write(encryptionKey);
        writer.write(macKey);
        // The zero block is 8 bytes for 3DES and 16 for AES, giving the 40- or 48-byte key object
        // that fromKeyData expects when parsing.
        writer.write(new byte[encryptionAlgorithm.blockSize()]); // One block of zeros.

        return writer.toByteArray();
    }

    public byte[] getEncryptionKey() {
        return ArrayUtils.copy(encryptionKey);
    }

    public byte[] getMacKey() {
        return ArrayUtils.copy(macKey);
    }

    @Override
    public void writtenTo(Oid adf, Diversifier diversifier, EncryptionAlgorithm encryptionAlgorithm,
                          HashAlgorithm hashAlgorithm, int rpsEndpointDataOffset) {
        // Records the algorithm whose block size encodeKeyData needs for the trailing block.
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    static class PrivacyKeyParser implements TlvParser<PrivacyKeyset> {
        @Override
        public boolean canParse(SeosTag tag, byte[] data) {
            // Matches only keyset tags whose flags mark a privacy key; because SeosObjectReader
            // tries this parser first, such objects never reach the Keyset parser.
            return KeysetId.isKeysetTag(tag) && KeyFlags.keyType(data) == KeyFlags.KeyType.PRIVACY_KEY;
        }

        @Override
        public PrivacyKeyset parse(SeosTag seosTag, byte[] seosData) {
            KeysetId id = KeysetId.fromTag(seosTag);
            KeysetFlags flags = KeysetFlags.fromBytes(seosData);
            // Key data starts after the flags, whose length comes from getFlagSize.
            byte[] keyData = Arrays.copyOfRange(seosData, flags.getFlagSize(), seosData.length);

            // 48 bytes of key data means AES and 40 means 3DES; any other length throws.
            EncryptionAlgorithm alg = EncryptionAlgorithm.fromKeyData(keyData);
            int keySize = alg.keySize();

            byte[] encKey = Arrays.copyOfRange(keyData, 0, keySize);
            // Bytes keySize to 2*keySize are the MAC key; the trailing block is dropped and the
            // algorithm is not kept, so encoding again still needs writtenTo.
            byte[] macKey = Arrays.copyOfRange(keyData, keySize, 2 * keySize);

            return new PrivacyKeyset(id, flags, encKey, macKey);
        }
    }
}
