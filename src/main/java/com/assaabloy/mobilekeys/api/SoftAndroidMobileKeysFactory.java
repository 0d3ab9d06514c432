package com.assaabloy.mobilekeys.api;

import android.content.Context;

import com.assaabloy.mobilekeys.api.internal.AbstractMobileKeysFactory;
import com.assaabloy.mobilekeys.api.internal.NetworkStateReceiver;
import com.assaabloy.mobilekeys.api.internal.async.AndroidAsyncTaskRunner;
import com.assaabloy.mobilekeys.api.internal.async.AsyncTaskRunner;
import com.assaabloy.mobilekeys.api.internal.device.AndroidDeviceHelper;
import com.assaabloy.mobilekeys.api.internal.device.DeviceHelperFactory;
import com.assaabloy.mobilekeys.api.internal.http.CommandQueueAndroidPreferencesImpl;
import com.assaabloy.mobilekeys.api.internal.http.SetupCommandQueueItem;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;
import com.assaabloy.mobilekeys.api.internal.se.connection.detectors.SoftSecureElementDetector;
import com.assaabloy.mobilekeys.api.internal.statistics.EventManager;
import com.assaabloy.mobilekeys.api.internal.statistics.EventManagerMixpanelImpl;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElement;

import java.util.List;
import java.util.Queue;

/**
 * Factory class responsible for creating {@link MobileKeys} API objects on Android.
 */
public final class SoftAndroidMobileKeysFactory extends AbstractMobileKeysFactory {

    /**
     * Set once by initialize and never cleared here, so after the first successful call every
     * later initialize throws. The static methods all take the class lock.
     */
    private static SoftAndroidMobileKeysFactory instance;
    private final Context context;
    private final NetworkStateReceiver networkStateReceiver;

    /**
     * Private constructor, factory is singleton by design. Is used indirectly from {@link #initialize(Context, ApiConfiguration)}.
     *
     * @param context The Android context
     * @param configuration The configuration to use in API operation
     */
    private SoftAndroidMobileKeysFactory(Context context, ApiConfiguration configuration) {
        super(configuration, new AndroidDeviceHelper(context));
        this.context = context;
        this.networkStateReceiver = new NetworkStateReceiver();
        // Registration uses the application context rather than the context passed in, which may
        // be an Activity. The passed context itself is still kept in the context field.
        this.networkStateReceiver.register(context.getApplicationContext());
    }

    /**
     * Getter for {@link SoftAndroidMobileKeysFactory} singleton instance.
     *
     * @return initialized factory instance
     * @throws IllegalStateException if {@link #initialize(Context, ApiConfiguration)} has not been called
     *                               prior to calling this method.
     */
    public static synchronized SoftAndroidMobileKeysFactory getInitializedInstance() {
        if (instance == null) {
            throw new IllegalStateException("Factory is not initialized");
        }
        return instance;
    }

    /**
     * Method used for initializing the factory. It must be called before calling {@link #getInitializedInstance()}!!
     * <p/>
     * When creating or keeping factory around, keep in mind that the given context is held by this factory.
     *
     * @param context
     *         Android's {@link android.content.Context} usually {@link android.app.Application} or one of
     *         {@link android.app.Activity} objects
     * @param configuration
     *         user provided configuration
     * @return factory object
     * @throws IllegalStateException
     *         if factory is already initialized
     */
    public static synchronized SoftAndroidMobileKeysFactory initialize(Context context, ApiConfiguration configuration) {
        // A second call is rejected rather than replacing the instance, so the context,
        // configuration and receiver from the first call stay in use.
        if (instance != null) {
            throw new IllegalStateException("Factory is already initialized");
        }
        instance = new SoftAndroidMobileKeysFactory(context, configuration);
        return instance;
    }

    /**
     * Checks whether the factory is initialized or not.
     *
     * @return true if the factory is initialized, false otherwise
     */
    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    /**
     * Creates {@link AsyncTaskRunner} instance to be used by API instances.
     *
     * @return asynchronous task runner
     */
    @Override
    protected AsyncTaskRunner createAsynchTaskRunner() {
        return new AndroidAsyncTaskRunner();
    }

    @Override
    protected EventManager createEventManager() {
        return new EventManagerMixpanelImpl(this.context, DeviceHelperFactory.getDeviceHelper(), apiConfiguration().applicationId());
    }

    @Override
    protected MobileKeys createMobileKeys() {
        MobileKeys mobileKeys = super.createMobileKeys();
        // The receiver registered in the constructor only receives a MobileKeys object here, so it
        // has none from this factory until createMobileKeys runs.
        this.networkStateReceiver.setMobileKeys(mobileKeys);
        return mobileKeys;
    }

    /**
     * Creates the {@link SecureElementApplet} backed by the soft secure element.
     *
     * @return currently supported secure element applet
     */
    @Override
    protected SecureElementApplet createSecureElementApplet() {
        List<SecureElement> secureElements = new SoftSecureElementDetector(context).detectSecureElements();
        // Exactly one soft secure element must be detected. Zero or several both fail with
        // INTERNAL_ERROR instead of one being picked.
        if (secureElements.size() != 1) {
            throw new ApiException(MobileKeysErrorCode.INTERNAL_ERROR, "Failed to load soft storage, missing soft storage jar on classpath?");
        }

        // The avoidChaining flag from the configuration is passed through to the applet.
        return secureElements.iterator().next().createApplet(apiConfiguration().avoidChaining());
    }

    @Override
    protected Queue<SetupCommandQueueItem> createSeosTsmCommunicationQueue() {
        return new CommandQueueAndroidPreferencesImpl(context);
    }
}
