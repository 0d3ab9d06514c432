/*
 * Maps the one-byte hash and MAC algorithm identifiers to constants that carry their Java MAC
 * names.
 */
package com.assaabloy.seos.crypto;

public enum HashAlgorithm {
    SHA_1((byte)0x06, "HmacSHA1"),
    SHA_256((byte)0x07, "HmacSHA256"),
    CMAC_AES((byte)0x09, "N/A");

    private final byte id;
    private final String name;

    HashAlgorithm(byte id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Only ids 0x06, 0x07 and 0x09 resolve; any other throws. CMAC_AES carries "N/A" rather than a
     * JCE name.
     */
    public static HashAlgorithm fromId(byte id) {
        if (id == SHA_1.id)
            return SHA_1;
        else if (id == SHA_256.id)
            return SHA_256;
        else if (id == CMAC_AES.id)
            return CMAC_AES;
        else
            throw new IllegalArgumentException("No hash algorithm with id " + id);
    }

    public byte algorithmId() {
        return id;
    }

    public String algorithmName() {
        return name;
    }
}
