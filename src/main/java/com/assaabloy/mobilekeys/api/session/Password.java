package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.a.a.keys.AuthenticationKey;
import com.assaabloy.a.a.keys.PinAuthenticationKey;
import com.assaabloy.seos.objects.KeysetId;
import com.assaabloy.seos.objects.Oid;
import com.assaabloy.mobilekeys.api.internal.util.BitOperations;

/**
 * A password used for authentication.
 */
public class Password implements AuthenticationToken {

    private static final boolean GLOBAL_PIN_PRIVACY = false;
    private final String pin;
    private final byte keyRef;
    private boolean useSecureMessaging;

    public static final String DISABLED_PIN = "0000";

    /**
     * Key reference of the global PIN.
     */
    public static final byte GLOBAL_PIN_KEY_REF = (byte) 0x81;

    public Password(String pin, byte keyRef, boolean useSecureMessaging) {
        this.pin = pin;
        this.keyRef = keyRef;
        this.useSecureMessaging = useSecureMessaging;
    }

    /**
     * Get the global password (a PIN) object.
     * @param pin a PIN
     * @return a Password object or null if the PIN is null.
     */
    public static Password globalPassword(String pin) {
        return pin == null ? null : new Password(pin, GLOBAL_PIN_KEY_REF, GLOBAL_PIN_PRIVACY);
    }

    /**
     * Get the authentication keyset object.
     * @return the authentication keyset
     */
    @Override
    public AuthenticationKey getAuthenticationKeyset() {
        return BitOperations.isBitSet(keyRef, 7)
            ? PinAuthenticationKey.globalPin(KeysetId.fromKeyRef(BitOperations.setBit(keyRef, 7, false)), pin.toCharArray(), new Oid(new byte[0]))
            : PinAuthenticationKey.localPin(KeysetId.fromKeyRef(keyRef), pin.toCharArray());
    }

    /**
     * @return true if secure messaging is used
     */
    @Override
    public boolean useSecureMessaging() {
        return useSecureMessaging;
    }
}
