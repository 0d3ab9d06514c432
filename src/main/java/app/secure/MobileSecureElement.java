/*
 * Secure element built on an ApduConnection whose applets carry the application's SecureKeyStore.
 * The constructor keeps the store, and each call to createApplet wraps the element's connection
 * and that store in a new SeosAppletWrapper.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;
import com.assaabloy.mobilekeys.api.secureelement.SecureElement;

public class MobileSecureElement extends SecureElement {
    private final SecureKeyStore applicationConfig;

    public static int checkDivisor = 2;
    public static int checkSeed = 63;
    public static int checkStep = 1;
    public static int checkValue = 0;

    public MobileSecureElement(ApduConnection connection, SecureKeyStore config){
        super(connection, true);
        if ((checkSeed + checkStep) * checkSeed % checkDivisor != checkValue) {
            checkSeed = fallbackValue();
            checkValue = 24;
        }
        applicationConfig = config;
    }

    public static int fallbackValue() { return 40; }


    @Override
    public SecureElementApplet createApplet(boolean b) {
        int checkModulus = SeosAppletWrapper.checkModulus;
        // The cast throws ClassCastException if getConnection returns anything other than an
        // ApduConnection.
        ApduConnection connection = (ApduConnection) this.getConnection();
        if ((checkSeed + checkStep) * checkSeed % checkDivisor != checkValue) {
            checkSeed = fallbackValue();
            checkValue = fallbackValue();
        }
        return new SeosAppletWrapper(connection, applicationConfig);
    }
}
