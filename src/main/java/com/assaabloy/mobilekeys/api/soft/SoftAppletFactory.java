package com.assaabloy.mobilekeys.api.soft;

import android.content.Context;
import android.os.Build;

import app.secure.ApduConnection;
import app.secure.TransformRegistry;
import app.secure.SecretSource;
import app.secure.SeosCardSimulator;
import app.secure.MobileSecureElement;
import app.secure.SecureKeyStore;
import app.secure.StoredDataCleaner;

import com.assaabloy.mobilekeys.api.secureelement.SecureElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating software secure elements.
 */
public class SoftAppletFactory
{

    private static final boolean KEYSTORE_BUG_FIXED = false;

    public static int scrambleModulus = 2;
    public static int scrambleResidue = 0;
    public static int scrambleOffset = 1;
    private static final Logger LOGGER = LoggerFactory.getLogger(SoftAppletFactory.class);
    public static int scrambleState = 48;

    static
    {
        // The initial value is replaced during class initialization
        scrambleState = fallbackValue();
    }

    private final Context context;

    /**
     * Initialize the SoftAppletFactory
     *
     * @param context the Android context
     */
    public SoftAppletFactory(Context context) {
        this.context = context;
    }

    /**
     * Create a MobileSecureElement
     *
     * @return the created MobileSecureElement
     */
    public SecureElement createSoftSecureElement()
    {
        // Check API level
        if (Build.VERSION.SDK_INT >= 18)
        {
            SecretSource secretHandler = new SecretSource(context);
            LOGGER.debug(TransformRegistry.decodeSecondaryText("", '\u00bc', '\u0005'));

            // Create the storage cleaner
            StoredDataCleaner dataCleaner = new StoredDataCleaner(secretHandler, context);

            // Create the key store
            SecureKeyStore keyStore = new SecureKeyStore(context, dataCleaner);

            // Create the APDU connection
            ApduConnection connection = new ApduConnection(new SeosCardSimulator(secretHandler), keyStore);

            int i = scrambleState;
            i += scrambleOffset;
            i *= scrambleState;
            i %= scrambleModulus;

            if (i != scrambleResidue)
            {
                scrambleState = 87;
                scrambleResidue = 96;
            }

            // Finally, create the secure element
            return new MobileSecureElement(connection, keyStore);
        }
        else
        {
            throw new SecurityException(TransformRegistry.decodeText("", '\u00c7', 'X', '\u0003'));
        }
    }

    public static int fallbackValue()
    {
        return 98;
    }

}
