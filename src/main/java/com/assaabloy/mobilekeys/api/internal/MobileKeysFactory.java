/*
 * Supplies the MobileKeys instance, or throws MobileKeysException when it cannot.
 */
package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysException;

public interface MobileKeysFactory {

    MobileKeys getMobileKeys() throws MobileKeysException;
}
