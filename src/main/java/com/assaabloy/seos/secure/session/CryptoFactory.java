/*
 * Static entry points that build channel crypto objects. The authentication and privacy factories
 * both build an unpadded CBC cipher with a CMAC from caller-supplied keys and IV, so their input
 * must be block-aligned. sessionCrypto instead derives the keys and the counter from
 * authentication data.
 */
package com.assaabloy.seos.secure.session;

import com.assaabloy.seos.crypto.ChannelCrypto;
import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.crypto.HashAlgorithm;

public final class CryptoFactory {

    public static ChannelCrypto authenticationCrypto(EncryptionAlgorithm ea, byte[] encKey, byte[] macKey, byte[] iv) {
        return new SecureMessageCipher(ea, encKey, macKey, false, iv);
    }

    public static ChannelCrypto privacyCrypto(EncryptionAlgorithm ea, byte[] encKey, byte[] macKey, byte[] iv) {
        return new SecureMessageCipher(ea, encKey, macKey, false, iv);
    }

    public static SecureSession sessionCrypto(boolean globalKeyReference, EncryptionAlgorithm ea, HashAlgorithm ha, AuthenticationData authData) {
        return SecureSessionImpl.create(globalKeyReference, ea, ha, authData);
    }
}
