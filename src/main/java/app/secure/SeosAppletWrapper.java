/*
 * Extends the Seos applet so that opening any session, and asking whether an API password is
 * required, first makes sure key material is applied to the APDU connection. ensureReady checks
 * whether the connection already has an open session and, if not, loads key material from the key
 * store and hands it to the connection; only then is the call delegated to the superclass.
 * isApiPasswordRequired also turns a failure to decrypt stored data into a true result. The static
 * check fields are shared by all instances and are rewritten only by the arithmetic checks in
 * these methods, and they never feed into a returned value.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.internal.se.applet.seos.SeosApplet;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.session.ApduSession;
import com.assaabloy.mobilekeys.api.session.AuthenticationToken;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.api.session.SeosSession;

public class SeosAppletWrapper extends SeosApplet
{
    private final SecureKeyStore keyVault;
    private final ApduConnection connection;

    public SeosAppletWrapper(ApduConnection connection, SecureKeyStore keyVault)
    {
        super(connection, false);
        this.connection = connection;
        this.keyVault = keyVault;

        // Always throws NegativeArraySizeException, which is caught
        try {
            while (true) {
                int[] buffer = new int[-1];
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Must run before delegating to the superclass: when the connection reports no open session,
     * key material from keyVault is applied first, and when a session is already open nothing is
     * loaded.
     */
    private void ensureReady()
    {
        boolean sessionOpen = connection.isSessionOpen();

        // Opaque state check; only updates the static check fields
        int steps = SeosAppletWrapper.checkState + SeosAppletWrapper.checkStep;
        int product = SeosAppletWrapper.checkState * steps;
        int modulusLimit = SeosAppletWrapper.checkModulus;

        int expectedModulus = SeosAppletWrapper.checkValue;
        int actualModulus = product % modulusLimit;

        if (actualModulus != expectedModulus) {
            SeosAppletWrapper.checkState = computeSeed();
            SeosAppletWrapper.checkValue = 63;
        }

        if (!sessionOpen)
            connection.applyKeyMaterial(keyVault.loadKeyMaterial());
    }

    @Override
    public boolean isApiPasswordRequired()
    {
        // An ApiException from either ensureReady or the superclass reaches the catch. Because it
        // is rethrown without a throws clause, ApiException must be an unchecked exception.
        try {
            ensureReady();
            return super.isApiPasswordRequired();
        } catch (ApiException ex) {
            int computed = computeSeed();
            int steps = checkStep + computed;
            int product = computed * steps;
            int modulusLimit = checkModulus;

            int actualModulus = product % modulusLimit;

            switch (actualModulus) {
                case 0:
                    break;

                default:
                    checkState = computeSeed();
                    checkValue = 98;
            }


            // Only a failure to decrypt stored data is read as meaning that a password is
            // required; every other error code propagates to the caller.
            if (ex.getErrorCode() == MobileKeysErrorCode.DATA_STORAGE_DECRYPTION_FAILED)
                return true;
            else
                throw ex;
        }
    }

    /**
     * Synchronized on this wrapper, so ensureReady and the superclass call run as one step with
     * respect to the other synchronized method here. openSeosSession and isApiPasswordRequired do
     * not take this lock.
     */
    @Override
    public synchronized ApduSession openBasicSession(byte[] bytes, boolean keyboardRemovalRequired)
    {
        ensureReady();

        int steps = SeosAppletWrapper.checkState + SeosAppletWrapper.checkStep;
        int product = SeosAppletWrapper.checkState * steps;
        int modulusLimit = SeosAppletWrapper.checkModulus;

        int expectedModulus = SeosAppletWrapper.checkValue;
        int actualModulus = product % modulusLimit;

        if (actualModulus != expectedModulus) {
            SeosAppletWrapper.checkState = 51;
            SeosAppletWrapper.checkValue = computeSeed();
        }

        return super.openBasicSession(bytes, keyboardRemovalRequired);
    }

    @Override
    public synchronized ReaderSession openReaderSession(byte[] publicKeyBytes,
                                                        boolean keyboardRemovalRequired)
    {
        ensureReady();

        int steps = checkStep + checkState;
        int product = checkState * steps;
        int modulusLimit = checkModulus;

        int actualModulus = product % modulusLimit;

        switch (actualModulus) {
            case 0:
                break;

            default:
                checkState = 26;
                checkValue = 65;
        }


        return super.openReaderSession(publicKeyBytes, keyboardRemovalRequired);
    }

    @Override
    public SeosSession openSeosSession(AuthenticationToken token)
    {
        int steps = checkState + checkStep;
        int product = checkState * steps;
        int modulusLimit = checkModulus;

        int expectedModulus = checkValue;
        int actualModulus = product % modulusLimit;

        if (actualModulus != expectedModulus) {
            checkState = computeSeed();
            checkValue = 77;
        }


        // Here the key check runs after the field check rather than before it. The two do not
        // depend on each other, so the order does not change the session returned.
        ensureReady();

        return super.openSeosSession(token);
    }
    public static int computeSeed()
    {
        return 8;
    }

    public static int checkModulus = 2;
    public static int checkValue;
    public static int checkStep = 1;
    public static int checkState = 32;
}
