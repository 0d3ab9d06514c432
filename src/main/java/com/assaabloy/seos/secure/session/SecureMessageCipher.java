/*
 * Implements channel encryption, decryption and MAC calculation over one block cipher chosen by
 * EncryptionAlgorithm. The constructor sets up a separate CBC encryptor and decryptor from the
 * same key and IV, plus a PaddedCMac under its own key. The withPadding flag turns on ISO 7816-4
 * padding for both ciphering and MAC input. getMac exposes the same CMac instance, so a subclass
 * can feed extra data that ends up in the next calculateMac result.
 */
package com.assaabloy.seos.secure.session;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import com.assaabloy.seos.SeosException;
import com.assaabloy.seos.crypto.ChannelCrypto;
import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.crypto.HashAlgorithm;

import java.util.Arrays;

class SecureMessageCipher implements ChannelCrypto {

    private final BufferedBlockCipher encryptor;
    private BufferedBlockCipher decryptor;

    private final PaddedCMac macCipher;

    SecureMessageCipher(EncryptionAlgorithm ea, byte[] encKey, byte[] macKey, boolean withPadding, byte[] iv) {
        ParametersWithIV parameters = new ParametersWithIV(new KeyParameter(encKey), iv);
        encryptor = createBufferedCipher(ea, withPadding);
        encryptor.init(true, parameters);
        parameters = new ParametersWithIV(new KeyParameter(encKey), iv);
        decryptor = createBufferedCipher(ea, withPadding);
        decryptor.init(false, parameters);
        macCipher = new PaddedCMac(createEngine(ea), withPadding);
        macCipher.init(new KeyParameter(macKey));
    }

    /**
     * Maps the algorithm to a raw Bouncy Castle engine; any algorithm other than AES_128 or
     * TRIPLE_DES_2K fails with a SeosException.
     */
    static BlockCipher createEngine(EncryptionAlgorithm ea) {
        switch (ea) {
            case AES_128:
                return new AESEngine();
            case TRIPLE_DES_2K:
                return new DESedeEngine();
            default:
                throw new SeosException("Encryption algorithm not supported: " + ea);
        }
    }

    private BufferedBlockCipher createBufferedCipher(EncryptionAlgorithm ea, boolean withPadding) {
        // With padding, doFinal adds ISO 7816-4 padding on encryption and strips it on decryption;
        // without padding, the input must already be a whole number of blocks.
        return withPadding ? new PaddedBufferedBlockCipher(new CBCBlockCipher(createEngine(ea)), new ISO7816d4Padding()) : new BufferedBlockCipher(new CBCBlockCipher(createEngine(ea)));
    }

    static Digest createDigest(HashAlgorithm ha) {
        switch (ha) {
            case SHA_1:
                return new SHA1Digest();
            case SHA_256:
                return new SHA256Digest();
            default:
                throw new SeosException("Hash algorithm not supported: " + ha);
        }
    }

    private byte[] process(BufferedBlockCipher cipher, byte[] data) throws InvalidCipherTextException {
        // getOutputSize is only an upper bound: processBytes writes whole blocks, doFinal writes
        // the rest, and the copy trims to the bytes actually written. For example, 20 plaintext
        // bytes with AES and padding give 32 ciphertext bytes. doFinal also resets the cipher to
        // its initial IV, so every call is processed independently.
        byte[] buffer = new byte[cipher.getOutputSize(data.length)];
        int bytesProcessed = cipher.processBytes(data, 0, data.length, buffer, 0);
        byte[] result = Arrays.copyOf(buffer, bytesProcessed + cipher.doFinal(buffer, bytesProcessed));
        return result;
    }

    PaddedCMac getMac() {
        return macCipher;
    }

    @Override
    public byte[] calculateMac(byte[] data) {
        // Padding applies only to this data. Anything fed to the MAC through getMac beforehand is
        // included unpadded, and CMac.doFinal resets the MAC for the next message.
        macCipher.updateWithPadding(data);
        byte[] mac = new byte[macCipher.getMacSize()];
        macCipher.doFinal(mac, 0);
        // Only the first 8 bytes of the full CMAC are returned.
        return Arrays.copyOf(mac, MacUtils.SEOS_MAC_SIZE);
    }

    /**
     * Decrypt incoming data on these secure channel.
     *
     * @param encrypted the data to be decrypted
     *
     * @return plain text, decrypted data
     */
    @Override
    public byte[] decrypt(byte[] encrypted) {
        try {
            return process(decryptor, encrypted);
        } catch (Exception e) {
            throw new SeosException("Data decryption failed", e);
        }
    }

    /**
     * Encrypt outgoing data on these secure channel.
     *
     * @param plainText data to be encrypted
     *
     * @return encrypted data
     */
    @Override
    public byte[] encrypt(byte[] plainText) {
        try {
            return process(encryptor, plainText);
        } catch (InvalidCipherTextException e) {
            throw new SeosException("Data encryption failed", e);
        }
    }
}
