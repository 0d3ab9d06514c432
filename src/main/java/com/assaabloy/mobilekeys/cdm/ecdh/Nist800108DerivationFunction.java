/*
 * derive builds the fixed input from the key type's name and the requested length, then runs a
 * counter-mode generator keyed with the secret. The same secret, length and type always give the
 * same bytes, while another type changes the label and so the output. deriveSeos only delegates to
 * derive.
 */
package com.assaabloy.mobilekeys.cdm.ecdh;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.KDFCounterBytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KDFCounterParameters;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * NIST SP 800-108 key derivation in counter mode with HMAC-SHA256: each key of a CDM session is
 * derived from the ECDH secret with the name of its key type as the label.
 */
public class Nist800108DerivationFunction {

    public enum KeyType {
        ENC, MAC, KEK
    }

    public byte[] derive(byte[] secret, int bits, KeyType keyType) {
        byte[] label = keyType.name().getBytes(StandardCharsets.US_ASCII);
        // Fixed input after the counter: label, a zero separator and the output length in bits.
        byte[] fixedInput = ByteBuffer.allocate(label.length + 5).put(label).put((byte) 0).putInt(bits).array();
        KDFCounterBytesGenerator generator = new KDFCounterBytesGenerator(new HMac(new SHA256Digest()));
        // With no prefix, the 32-bit counter given by the last argument comes first in each block,
        // followed by the fixed input.
        generator.init(new KDFCounterParameters(secret, null, fixedInput, 32));
        // The output is bits / 8 bytes: 128 gives 16 and 256 gives 32, each within one HMAC-SHA256
        // block. Larger requests take more blocks as the counter steps up.
        byte[] key = new byte[bits / 8];
        generator.generateBytes(key, 0, key.length);
        return key;
    }

    /**
     * The server side's name for the same derivation, so both ends of a session get the same keys.
     */
    public byte[] deriveSeos(byte[] secret, int bits, KeyType keyType) {
        return derive(secret, bits, keyType);
    }
}
