package com.assaabloy.a.a.keys;

import com.assaabloy.seos.crypto.ChannelCrypto;
import com.assaabloy.seos.objects.SelectionResult;

/**
 * Authentication key.
 */
public interface AuthenticationKey {
    /**
     * Create crypto for authentication.
     *
     * @param selectionResult selection result for the session where the authentication will be used
     * @param sharedSecret shared secret
     * @return crypto for authentication
     */
    ChannelCrypto authenticationCrypto(SelectionResult selectionResult, byte[] sharedSecret);

    /**
     * @return true if global authentication
     */
    boolean isGlobalKeyReference();

    /**
     * @return key reference
     */
    byte keyReference();
}
