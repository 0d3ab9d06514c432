/*
 * Lists the secure elements the library finds, selects the first, and prints its endpoint state
 * and key count. Every call to factory initializes AndroidMobileKeysFactory with the same
 * configuration. mobileKeys, which HceExample's service uses, selects the first element only when
 * getSelectedSecureElement throws, that is, only when nothing is selected yet.
 */
package examples;

import android.content.Context;

import com.assaabloy.mobilekeys.api.AndroidMobileKeysFactory;
import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElement;

import java.util.List;

/**
 * Mobile keys on the SIM card (or embedded secure element) through the Open Mobile API: list the
 * device's secure elements, select the SIM and use the keys on it.
 */
public class SimExample {

    public static void run(Context context) throws MobileKeysException {
        AndroidMobileKeysFactory factory = factory(context);
        List<SecureElement> secureElements = factory.listAvailableSecureElements();
        for (SecureElement secureElement : secureElements) {
            System.out.println("secure element " + secureElement.getName() + ", type " + secureElement.getType()
                    + ", Seos applet installed " + secureElement.isAppletInstalled());
        }
        // An empty list of secure elements throws IndexOutOfBoundsException here, before any keys
        // are read.
        factory.selectSecureElement(secureElements.get(0));
        MobileKeys mobileKeys = factory.getMobileKeys();
        EndpointInfo endpoint = mobileKeys.getEndpointInfo();
        System.out.println("selected " + factory.getSelectedSecureElement().getName() + ": endpoint personalized "
                + endpoint.isPersonalized() + ", Seos applet " + endpoint.getEndpointAppVersion() + ", keys " + mobileKeys.listMobileKeys().size());
    }

    private static AndroidMobileKeysFactory factory(Context context) {
        // Both run and mobileKeys go through here, so the application id, description and HCE
        // setting are the same for every caller.
        return AndroidMobileKeysFactory.initialize(context, new ApiConfiguration.ApiConfigurationBuilder()
                .setApplicationId("AAH-HOT").setApplicationDescription("Mobile keys example").setUseHce(true).build());
    }

    /** The keys on the SIM: the factory is initialized and the SIM selected on first use. */
    static MobileKeys mobileKeys(Context context) throws MobileKeysException {
        AndroidMobileKeysFactory factory = factory(context);
        try {
            // This is called only for its exception, which marks that no element has been selected
            // yet; the returned value is ignored.
            factory.getSelectedSecureElement();
        } catch (MobileKeysException notSelected) {
            factory.selectSecureElement(factory.listAvailableSecureElements().get(0));
        }
        return factory.getMobileKeys();
    }
}
