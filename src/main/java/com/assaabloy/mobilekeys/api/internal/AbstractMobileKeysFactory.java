/*
 * Base for factories that build one shared MobileKeys instance from subclass-supplied parts: a
 * secure element applet, a TSM command queue and an event manager, plus an overridable async task
 * runner. The instance is made lazily under the factory's lock and can be replaced on demand.
 */
package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.async.AsyncTaskRunner;
import com.assaabloy.mobilekeys.api.internal.async.DefaultAsyncTaskRunner;
import com.assaabloy.mobilekeys.api.internal.device.DeviceHelper;
import com.assaabloy.mobilekeys.api.internal.device.DeviceHelperFactory;
import com.assaabloy.mobilekeys.api.internal.http.SetupCommandQueueItem;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;
import com.assaabloy.mobilekeys.api.internal.statistics.EventManager;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.Queue;

public abstract class AbstractMobileKeysFactory implements MobileKeysFactory {

    private final ApiConfiguration apiConfiguration;
    private MobileKeys mobileKeys;

    protected AbstractMobileKeysFactory(ApiConfiguration apiConfiguration, DeviceHelper deviceHelper) {
        this.apiConfiguration = apiConfiguration;
        // Runs in the constructor, before any MobileKeys can be created.
        DeviceHelperFactory.initialize(deviceHelper);
    }

    protected ApiConfiguration apiConfiguration() {
        return apiConfiguration;
    }

    protected abstract SecureElementApplet createSecureElementApplet();

    protected abstract Queue<SetupCommandQueueItem> createSeosTsmCommunicationQueue();

    protected abstract EventManager createEventManager();

    protected AsyncTaskRunner createAsynchTaskRunner() {
        return new DefaultAsyncTaskRunner();
    }

    protected MobileKeys createMobileKeys() {
        // Java evaluates arguments left to right, so the hooks run in this order: applet, task
        // runner, queue, then event manager.
        return new MobileKeysImpl(createSecureElementApplet(), createAsynchTaskRunner(),
                apiConfiguration, createSeosTsmCommunicationQueue(), createEventManager());
    }

    @Override
    public final synchronized MobileKeys getMobileKeys() throws MobileKeysException {
        try {
            if (mobileKeys == null) {
                mobileKeys = createMobileKeys();
            }
            return mobileKeys;
        } catch (ApiException e) {
            throw new MobileKeysException(e.getErrorCode(), e);
        }
    }

    protected final synchronized void reInitializeMobileKeys() {
        // Replaces the instance unconditionally; an ApiException here is not wrapped, and the old
        // instance is kept.
        mobileKeys = createMobileKeys();
    }
}
