package com.elterio.me.hottel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.assaabloy.mobilekeys.api.KeyServerTest;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.service.SeosService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;
import stubs.tsm.TsmServer;

/**
 * The app's key jobs (issue 12) through its own services and receivers, against the backend and key server stand-ins.
 * MobileKeys is built as MobileKeysManager builds it, but with the soft secure element's file system in memory:
 * SecureKeyStore's preference names are hidden strings that read empty here (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MobileKeyJobsTest.Phone.class, instrumentedPackages = "com.parse")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MobileKeyJobsTest {

    private static TsmServer tsm;
    private static BackendServer backend;

    /** A BLE phone: the app sets MobileKeys up at start, on the in-memory soft secure element. */
    public static class Phone extends GlobalApplication {
        @Override
        public void onCreate() {
            shadowOf(this).grantPermissions(Manifest.permission.INTERNET);
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d07be615");
            super.onCreate();
            try {
                ReflectionHelpers.setField(getMobileKeysApiFacade(), "mobileKeys", new KeyServerTest.SoftMobileKeysFactory().getMobileKeys());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        tsm = new TsmServer(0);
        backend = new BackendServer(0, tsm);
        System.setProperty("tsm.url.PROD", tsm.baseUrl());
    }

    @AfterClass
    public static void stopServers() {
        System.clearProperty("tsm.url.PROD");
        backend.stop();
        tsm.stop();
    }

    @Before
    public void pointAppAtBackend() {
        HottelServerApi.setBaseUrl(backend.baseUrl());
        HottelUtil.createPreference(GlobalApplication.getInstance());
    }

    private static MobileKeys mobileKeys() {
        return GlobalApplication.getInstance().getMobileKeysApiFacade().getApiInstance();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; !condition.getAsBoolean() && i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean broadcast(String action) {
        for (Intent intent : shadowOf(GlobalApplication.getInstance()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void seosServiceSetsThePhoneUpWithTheBackendsInvitation() throws Exception {
        assertFalse(mobileKeys().isEndpointSetupComplete());
        Robolectric.buildService(SeosService.class).create().startCommand(0, 1);
        waitFor(() -> broadcast(HottelUtil.ACTION_SEOS_SETUP_COMPLETE_RECEIVE));
        assertTrue(mobileKeys().isEndpointSetupComplete());
        assertFalse(HottelUtil.getPreference().getStringPreferences("preference_seos_setup_id", "").isEmpty());
    }
}
