/*
 * Provides the Android-specific factory for the mobile keys API as a process-wide singleton that
 * also tracks which secure element is in use. initialize creates the single instance, and
 * getInitializedInstance only works after that call. The constructor sets up the built-in secure
 * element detectors and registers a network state receiver. listAvailableSecureElements gathers
 * elements from every detector, and selectSecureElement stores the caller's choice before asking
 * the superclass to reinitialize. The stored element is then used to build the applet, and each
 * MobileKeys object the superclass creates is handed to the network receiver.
 */
package com.assaabloy.mobilekeys.api;

import android.content.Context;

import com.assaabloy.mobilekeys.api.detector.SecureElementDetector;
import com.assaabloy.mobilekeys.api.internal.AbstractMobileKeysFactory;
import com.assaabloy.mobilekeys.api.internal.NetworkStateReceiver;
import com.assaabloy.mobilekeys.api.internal.SecureElementManager;
import com.assaabloy.mobilekeys.api.internal.async.AndroidAsyncTaskRunner;
import com.assaabloy.mobilekeys.api.internal.async.AsyncTaskRunner;
import com.assaabloy.mobilekeys.api.internal.device.AndroidDeviceHelper;
import com.assaabloy.mobilekeys.api.internal.device.DeviceHelperFactory;
import com.assaabloy.mobilekeys.api.internal.http.CommandQueueAndroidPreferencesImpl;
import com.assaabloy.mobilekeys.api.internal.http.SetupCommandQueueItem;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;
import com.assaabloy.mobilekeys.api.internal.se.connection.detectors.SimAllianceSecureElementDetector;
import com.assaabloy.mobilekeys.api.internal.se.connection.detectors.SoftSecureElementDetector;
import com.assaabloy.mobilekeys.api.internal.statistics.EventManager;
import com.assaabloy.mobilekeys.api.internal.statistics.EventManagerMixpanelImpl;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElement;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link AbstractMobileKeysFactory} for Android.
 *
 */
public final class AndroidMobileKeysFactory extends AbstractMobileKeysFactory implements SecureElementManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(AndroidMobileKeysFactory.class);
    /**
     * Shared singleton, read and written only inside the three synchronized static methods, so
     * initialization and lookup never race.
     */
    private static AndroidMobileKeysFactory instance;

    private final Context context;
    /**
     * Detectors are queried in insertion order: the SIM Alliance detector, then the soft detector,
     * then any added through addSecureElementDetector.
     */
    private List<SecureElementDetector> secureElementDetectors = new LinkedList<>();
    /**
     * Stays null until selectSecureElement is called; while it is null, both
     * getSelectedSecureElement and createSecureElementApplet fail with
     * SECURE_ELEMENT_NOT_SELECTED.
     */
    private SecureElement selectedSecureElement;
    private NetworkStateReceiver networkStateReceiver;

    /**
     * Get the initialized instance of this factory.
     *
     * @return the initialized instance of this factory
     * @throws IllegalStateException if this factory has not been initialized
     */
    public static synchronized AndroidMobileKeysFactory getInitializedInstance() {
        if (instance == null) {
            throw new IllegalStateException("No initialized AndroidMobileKeysFactory found");
        }

        return instance;
    }

    /**
     * Initializes this static object factory. This method should be called before
     * trying to get the initialized instance.
     *
     * @param context the Android context
     * @param apiConfiguration allows configuration of various properties for the API
     * @return the singleton instance of this factory
     */
    public static synchronized AndroidMobileKeysFactory initialize(Context context, ApiConfiguration apiConfiguration) {
        // Only the first call builds the factory; later calls return the existing instance and
        // ignore their context and configuration arguments.
        if (instance == null) {
            instance = new AndroidMobileKeysFactory(context, apiConfiguration);
        }

        return instance;
    }

    /**
     * Check if factory is initialized.
     *
     * @return true if factory is initialized, otherwise false
     */
    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    private AndroidMobileKeysFactory(final Context context, final ApiConfiguration apiConfiguration) {
        super(apiConfiguration, new AndroidDeviceHelper(context));
        this.context = context;

        secureElementDetectors.add(new SimAllianceSecureElementDetector(context, false));
        secureElementDetectors.add(new SoftSecureElementDetector(context));

        networkStateReceiver = new NetworkStateReceiver();
        // Registering with the application context rather than the given context keeps the
        // receiver tied to the application's lifetime instead of to one activity.
        networkStateReceiver.register(context.getApplicationContext());
    }

    @Override
    public void addSecureElementDetector(SecureElementDetector secureElementDetector) {
        // Appended after the built-in detectors, so its elements come last in
        // listAvailableSecureElements; adding the same detector twice makes it run twice.
        secureElementDetectors.add(secureElementDetector);
    }


    @Override
    protected AsyncTaskRunner createAsynchTaskRunner() {
        return new AndroidAsyncTaskRunner();
    }

    @Override
    public SecureElement getSelectedSecureElement() throws MobileKeysException {
        if (selectedSecureElement == null) {
            throw new MobileKeysException(MobileKeysErrorCode.SECURE_ELEMENT_NOT_SELECTED);
        }

        return selectedSecureElement;
    }

    @Override
    public List<SecureElement> listAvailableSecureElements() throws MobileKeysException {
        try {
            List<SecureElement> secureElements = new ArrayList<>();

            for (SecureElementDetector detector : secureElementDetectors) {
                // Results are concatenated as they come, without removing duplicates; with no
                // detectors, or none finding anything, an empty list is returned.
                secureElements.addAll(detector.detectSecureElements());
            }

            return secureElements;
        } catch (ApiException e) {
            // The first detector that throws aborts the whole listing, and its ApiException
            // becomes a checked MobileKeysException carrying the same error code.
            throw new MobileKeysException(e.getErrorCode());
        }
    }

    @Override
    protected SecureElementApplet createSecureElementApplet() {
        // Unlike getSelectedSecureElement, this internal path throws the unchecked ApiException
        // for the same missing-selection case.
        if (selectedSecureElement == null) {
            throw new ApiException(MobileKeysErrorCode.SECURE_ELEMENT_NOT_SELECTED);
        }

        LOGGER.debug("Secure element selected, creating applet");

        // The avoidChaining setting from the API configuration is passed to the selected element
        // when it builds the applet.
        return selectedSecureElement.createApplet(apiConfiguration().avoidChaining());
    }

    @Override
    public void selectSecureElement(SecureElement secureElement) {
        // The field is assigned before reinitialization, so anything created during
        // reInitializeMobileKeys, such as the applet, sees the new element; passing null brings
        // back the not-selected errors.
        this.selectedSecureElement = secureElement;
        super.reInitializeMobileKeys();
    }



    @Override
    protected Queue<SetupCommandQueueItem> createSeosTsmCommunicationQueue() {
        // The setup command queue is backed by Android preferences kept under this factory's
        // context.
        return new CommandQueueAndroidPreferencesImpl(context);
    }

    @Override
    protected EventManager createEventManager() {
        return new EventManagerMixpanelImpl(context, DeviceHelperFactory.getDeviceHelper(), apiConfiguration().applicationId());
    }

    @Override
    protected MobileKeys createMobileKeys() {
        MobileKeys mobileKeys = super.createMobileKeys();
        // Gives the receiver the newly created MobileKeys so that it can reach the current
        // instance when the network state changes.
        networkStateReceiver.setMobileKeys(mobileKeys);

        return mobileKeys;
    }
}
