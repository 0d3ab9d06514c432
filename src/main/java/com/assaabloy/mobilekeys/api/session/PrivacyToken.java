/*
 * Source of the privacy keyset used when opening a session.
 */
package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.a.a.keys.PrivacyKey;

public interface PrivacyToken {

    public PrivacyKey getPrivacyKeyset();

}
