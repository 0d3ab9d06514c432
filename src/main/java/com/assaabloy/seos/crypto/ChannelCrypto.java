/*
 * Contract for a secure channel's byte-level encryption, decryption and MAC calculation.
 */
package com.assaabloy.seos.crypto;

public interface ChannelCrypto {

    byte[] encrypt(byte[] data);

    byte[] decrypt(byte[] data);

    byte[] calculateMac(byte[] data);
}
