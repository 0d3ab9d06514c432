/*
 * Callbacks and API access an HCE service supplies to the session code.
 */
package com.assaabloy.mobilekeys.api.hce;

import com.assaabloy.mobilekeys.api.MobileKeys;

public interface SeosNfcService {

    public MobileKeys getMobileKeysApi();

    public void onSessionOpened();

    public void onSessionClosed(int reason);
}
