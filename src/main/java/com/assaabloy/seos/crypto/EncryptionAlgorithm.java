/*
 * Lists the channel ciphers with their one-byte identifiers, block and key sizes and Java cipher
 * names. It maps an identifier, or the length of a stored key object, back to a constant. The
 * sizes also fix the key object layout that PrivacyKeyset writes and parses.
 */
package com.assaabloy.seos.crypto;

public enum EncryptionAlgorithm {
    NO_ENCRYPTION((byte)0x00, 0 , 0, "N/A"),
    TRIPLE_DES_2K((byte)0x02, 8, 16, "DESede"),
    AES_128((byte)0x09, 16, 16, "AES");

    private final byte id;
    private final int blockSize;
    private final int keySize;
    private final String name;

    EncryptionAlgorithm(byte id, int blockSize, int keySize, String name) {
        this.id = id;
        this.blockSize = blockSize;
        this.keySize = keySize;
        this.name = name;
    }

    /**
     * NO_ENCRYPTION is not matched here, so id 0x00 throws like any unknown id.
     */
    public static EncryptionAlgorithm fromId(byte id) {
        if (id == TRIPLE_DES_2K.id)
            return TRIPLE_DES_2K;
        else if (id == AES_128.id)
            return AES_128;
        else
            throw new IllegalArgumentException("No encryption algorithm with id " + id);
    }

    /**
     * AES key data is 2*16+16 = 48 bytes and 3DES key data is 2*16+8 = 40 bytes; any other length
     * throws.
     */
    public static EncryptionAlgorithm fromKeyData(byte[] keyData) {
        if (keyData.length == AES_128.keyObjectSize())
            return AES_128;
        else if (keyData.length == TRIPLE_DES_2K.keyObjectSize())
            return TRIPLE_DES_2K;
        else
            throw new IllegalArgumentException("Invalid key data size");
    }

    public byte algorithmId() {
        return id;
    }

    public String algorithmName() {
        return name;
    }

    /**
     * For example "AES/CBC/NoPadding"; with no padding, input to such a cipher must already be a
     * whole number of blocks.
     */
    public String algorithmTransformation() {
        return name+"/CBC/NoPadding";
    }

    public int blockSize() {
        return blockSize;
    }

    /**
     * Size of a stored key object: encryption key, MAC key, then one block, the layout
     * PrivacyKeyset.encodeKeyData writes.
     */
    public int keyObjectSize() {
        return 2*keySize + blockSize;
    }

    public int keySize() {
        return keySize;
    }

}
