/*
 * Defines a secure messaging session: commands are encrypted and MACed, and responses are
 * MAC-checked. Each MAC step advances a shared counter, so calls must follow the message order.
 */
package com.assaabloy.seos.secure.session;

import com.assaabloy.apdu.ApduCommand;

public interface SecureSession {

    void verifyResponseMac(TagList response);

    TagList createSecureData(ApduCommand cmd, byte[] data, Byte expectedLength);

    /**
     * Counts one message and MACs it: the command header (null for a response) and its tags.
     */
    byte[] computeMac(byte[] cmdHeader, byte[] tagsExcludeMac);

    boolean isGlobalKeyReference();

    byte[] encrypt(byte[] plainText);

    byte[] decrypt(byte[] encrypted);
}
