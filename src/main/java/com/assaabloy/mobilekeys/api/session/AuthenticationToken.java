package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.a.a.keys.AuthenticationKey;

public interface AuthenticationToken {

    /**
     * Get a keyset instance.
     * @return a keyset
     */
    AuthenticationKey getAuthenticationKeyset();

    public boolean useSecureMessaging();

}
