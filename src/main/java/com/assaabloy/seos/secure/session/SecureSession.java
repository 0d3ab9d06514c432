package com.assaabloy.seos.secure.session;

import com.assaabloy.apdu.ApduCommand;

public interface SecureSession {

    void verifyResponseMac(TagList response);

    TagList createSecureData(ApduCommand cmd, byte[] data, Byte expectedLength);

    boolean isGlobalKeyReference();

    byte[] encrypt(byte[] plainText);

    byte[] decrypt(byte[] encrypted);
}
