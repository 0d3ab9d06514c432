/*
 * Supplies a disabled privacy key on keyset KEY_0, for sessions that use no privacy keys.
 */
package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.a.a.keys.DisabledPrivacyKey;
import com.assaabloy.a.a.keys.PrivacyKey;
import com.assaabloy.seos.objects.KeysetId;

public class MobilePrivacyToken implements PrivacyToken {

    @Override
    public PrivacyKey getPrivacyKeyset() {
        return new DisabledPrivacyKey(KeysetId.KEY_0);
    }

}
