/*
 * Boots the app under Robolectric through a subclass that grants INTERNET and clears Parse's
 * static set-up left by an earlier start. It then checks the app singleton, the cached analytics
 * tracker, the Kakao adapter's context and the unset mobile-keys facade. Next it hosts
 * KakaoLoginFragment in a bare activity, clicks the KakaoTalk button, and reads the listener
 * callbacks and stored login preferences once the main looper idles. createPreference must run
 * before the fragment is used, because the final asserts read HottelUtil.getPreference().
 */
package com.elterio.me.hottel;

import android.Manifest;

import android.support.v4.app.FragmentActivity;

import com.elterio.me.hottel.activity.KakaoLoginFragment;
import com.elterio.me.hottel.activity.LoginListener;
import com.kakao.auth.KakaoSDK;
import com.kakao.auth.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (GlobalApplication sets up the SDKs) and the Kakao login fragment's sign-in.
 */
@RunWith(RobolectricTestRunner.class)
// Parse keeps its set-up in statics: instrumenting it gives this test a class loader of its own.
@Config(application = GlobalApplicationTest.OnDevice.class, instrumentedPackages = "com.parse")
public class GlobalApplicationTest {

    /**
     * On a device the manifest's INTERNET permission is granted at install; Robolectric needs telling. Tests that
     * share this class loader each start the app anew: Parse's static set-up from the one before is dropped first.
     */
    public static class OnDevice extends GlobalApplication {
        @Override
        public void onCreate() {
            // Granted before super.onCreate, so everything GlobalApplication sets up already sees
            // the permission.
            shadowOf(this).grantPermissions(Manifest.permission.INTERNET);
            try {
                // True only when a previous start in this class loader set Parse up: then it is
                // torn down first, so that super.onCreate can initialize it again.
                if ((Boolean) parse("isInitialized")) {
                    // Order matters: the static queue field must be null before destroy runs.
                    java.lang.reflect.Field queue = com.parse.Parse.class.getDeclaredField("eventuallyQueue");
                    queue.setAccessible(true);
                    queue.set(null, null);  // its onDestroy needs a connectivity notifier that it never got here
                    parse("destroy");
                }
                // Runs on every start, whether or not Parse was initialized.
                parse("disableLocalDatastore");
            } catch (ReflectiveOperationException e) {
                // A reflection failure fails the app start and so the test, rather than being
                // ignored.
                throw new AssertionError(e);
            }
            super.onCreate();
        }

        /**
         * Calls a no-argument static method of Parse by name with access checks lifted; the result
         * is the method's return value, or null for a void method.
         */
        private static Object parse(String hidden) throws ReflectiveOperationException {
            java.lang.reflect.Method method = com.parse.Parse.class.getDeclaredMethod(hidden);
            method.setAccessible(true);
            return method.invoke(null);
        }
    }

    @Test
    public void startSetsUpTheSdksAndKakaoLoginSignsIn() {
        GlobalApplication app = GlobalApplication.getInstance();
        assertSame(RuntimeEnvironment.getApplication(), app);
        // Two calls with the same type must give one instance: the tracker is kept per type.
        assertSame(app.getTracker(AnalyticsTracker.TrackerType.APP_TRACKER), app.getTracker(AnalyticsTracker.TrackerType.APP_TRACKER));
        assertSame(app, KakaoSDK.getAdapter().getApplicationConfig().getApplicationContext());
        // This configuration leaves the mobile-keys facade unset.
        assertNull(app.getMobileKeysApiFacade());

        HottelUtil.createPreference(app);  // as SplashActivity does before the login screen
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new KakaoLoginFragment()).commitNow();
        // The click reports attempt code 2 at once, before any queued work runs; the same 2 is
        // later stored as login_type.
        host.findViewById(R.id.button_kakaotalk).performClick();
        assertEquals(2, host.attempt);
        // Success and the stored login are asserted only after the work posted to the main looper
        // has run.
        ShadowLooper.idleMainLooper();
        assertTrue(host.success);
        assertEquals(2, HottelUtil.getPreference().getIntPreferences("login_type", 0));
        // The stored token is the current Kakao session's own.
        assertEquals(Session.getCurrentSession().getAccessToken(), HottelUtil.getPreference().getStringPreferences("access_token", null));
    }

    /** The login screen's host: records what the Kakao login fragment reports. */
    public static class Host extends FragmentActivity implements LoginListener {
        /**
         * Last code passed to LoginAttempt; 0 until it is called.
         */
        int attempt;
        boolean success;

        /**
         * LoginFail records nothing, so success stays false unless this runs.
         */
        public void LoginSuccess() {
            success = true;
        }

        public void LoginFail() {
        }

        public void LoginAttempt(int code) {
            attempt = code;
        }
    }
}
