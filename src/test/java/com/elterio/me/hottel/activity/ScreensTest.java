/*
 * Drives the app's first screens under Robolectric against one BackendServer kept for the whole
 * class, following each screen into the next through the intent it started. A test builds an
 * activity, clicks its views, reads the started intent with next() and builds the target activity
 * from that intent, idling the main looper wherever a Volley answer is awaited. The server, the
 * HottelUtil preference object (recreated before each test) and the app's request queue (emptied
 * after each test) are shared across tests. SDK screens are built with startedForResult so their
 * result can be fed back to LoginActivity with receiveResult.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.GlobalApplicationTest;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.util.PreferenceHelper;
import com.facebook.FacebookActivity;
import com.facebook.accountkit.ui.AccountKitActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Base64;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The program's start as its user meets it (launcher, login, sign-in, home list), logout and MainActivity's routing. */
@RunWith(RobolectricTestRunner.class)
// The Kakao stand-in keeps its session in statics: instrumenting it too gives these tests a class loader of their own.
@Config(application = GlobalApplicationTest.OnDevice.class, instrumentedPackages = {"com.parse", "com.kakao"})
public class ScreensTest {

    // Started once in @BeforeClass and stopped in @AfterClass; tests reach it only through the
    // base URL set in @Before.
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Tests read the server's address only from baseUrl(), never from this constructor
        // argument.
        server = new BackendServer(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() {
        // Set before any activity is built, so every request made in the test goes to this class's
        // server.
        HottelServerApi.setBaseUrl(server.baseUrl());
        HottelUtil.createPreference(RuntimeEnvironment.getApplication());  // HottelUtil keeps the last test's in a static
    }

    /** Volley answers on the main looper, which the next test shares: a request still out (the home list's) must not answer there. */
    @After
    public void dropRequestsStillOut() {
        ((GlobalApplication) RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll(request -> true);
    }

    /** Runs the main looper until the condition holds (Volley answers on it). */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // The check comes first, so a condition that already holds returns without idling;
        // otherwise it gives up after 1000 rounds of idle plus a 10 ms sleep, roughly ten seconds.
        for (int i = 0; !done.getAsBoolean() && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Returns the final check rather than asserting, so callers wrap it in assertTrue.
        return done.getAsBoolean();
    }

    // Each call pops one start from the shadow's queue; with no start the intent is null and the
    // dereference below fails the test.
    public static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts an activity as the system does one started for a result: it knows its caller. */
    private static <T extends Activity> T startedForResult(Class<T> type, Intent intent, Activity caller) {
        // The caller is set on the shadow before setup(), so it is already known while the
        // activity is created and started.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        return controller.setup().get();
    }

    @Test
    public void launcherOpensLoginAndKakaoSignInReachesTheHomeList() throws Exception {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // The launch intent comes from the manifest's launcher entry, so this also checks that
        // SplashActivity is the entry point and that it goes straight on to LoginActivity.
        Intent start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
        Intent toLogin = next(Robolectric.buildActivity(SplashActivity.class, start).setup().get(), LoginActivity.class);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        login.findViewById(R.id.button_kakaotalk).performClick();
        // Idling lets the Kakao sign-in finish and start MainActivity before next() reads the
        // start queue.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(login, MainActivity.class)).setup().get();

        ListView list = main.findViewById(R.id.recycler_view);
        // A row count above one is taken as the home data having arrived; the user_key check then
        // shows the server login stored its key.
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1));
        assertFalse(HottelUtil.getPreference().getStringPreferences("user_key", "").isEmpty());
    }

    @Test
    public void facebookSignInOpensTheSdksLoginScreenAndItsTokenReachesTheHomeList() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.button_facebook).performClick();
        // The same intent is used to build FacebookActivity and later to deliver its result to
        // LoginActivity.
        Intent toFacebook = next(login, FacebookActivity.class);

        // The SDK's login screen shows Facebook's login page; the page answers as the service does, by redirecting
        // to the dialog's return address with a token and the signed request that names the user.
        FacebookActivity facebook = startedForResult(FacebookActivity.class, toFacebook, login);
        shadowOf(Looper.getMainLooper()).idle();
        // The login page is read from the dialog's private webView field.
        WebView page = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "webView");
        // The part after the dot is URL-safe Base64 of JSON naming user 4242, which the assertions
        // below expect stored as user_id fb.4242.
        String user = Base64.getUrlEncoder().encodeToString("{\"user_id\":\"4242\"}".getBytes());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "fbconnect://success#access_token=local-token&expires_in=3600&granted_scopes=public_profile&signed_request=sig." + user);
        assertTrue(facebook.isFinishing());

        // receiveResult delivers FacebookActivity's own result code and intent to LoginActivity as
        // onActivityResult would receive them.
        shadowOf(login).receiveResult(toFacebook, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        assertEquals(1, HottelUtil.getPreference().getIntPreferences("login_type", 0));
        assertEquals("fb.4242", HottelUtil.getPreference().getStringPreferences("user_id", ""));
        // The profile request fails offline; the sign-in goes on to the home list.
        assertTrue(idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(login, MainActivity.class)).setup().get();
        // The key appears only once MainActivity has run the server login for the Facebook user.
        assertTrue(idleUntil(() -> !HottelUtil.getPreference().getStringPreferences("user_key", "").isEmpty()));
        ListView list = main.findViewById(R.id.recycler_view);
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1));
    }

    @Test
    public void phoneSignInOpensAccountKitAndACancelShowsTheLoginButtonsAgain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.button_facebook_phone).performClick();
        Intent toAccountKit = next(login, AccountKitActivity.class);

        // Built with LoginActivity as its caller so its result can be handed back below.
        AccountKitActivity accountKit = startedForResult(AccountKitActivity.class, toAccountKit, login);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(accountKit.isFinishing());  // its phone number screen is up
        accountKit.onBackPressed();  // the user leaves the phone number screen
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(accountKit.isFinishing());

        // The cancelled result goes back to LoginActivity exactly as AccountKitActivity set it.
        shadowOf(login).receiveResult(toAccountKit, shadowOf(accountKit).getResultCode(), shadowOf(accountKit).getResultIntent());
        // Visible buttons, no toast and no started activity together show that a cancelled phone
        // sign-in leaves the login screen as it was.
        assertEquals(View.VISIBLE, login.findViewById(R.id.button_facebook_phone).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.facebook_layer_fragment).getVisibility());
        assertNull(ShadowToast.getLatestToast());  // no account was fetched
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void mainRoutesByLoginTypeLogsOutAndHandlesPendingActionsInOrder() throws Exception {
        // Replaces the helper made in @Before and keeps the reference, so the test writes and
        // later reads the same object.
        PreferenceHelper prefs = HottelUtil.createPreference(RuntimeEnvironment.getApplication());
        prefs.setPreferences("login_already", true);
        prefs.setPreferences("login_type", 3);  // Account Kit phone: 1001 → 4001 → server login
        prefs.setPreferences("user_id", "AK.1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Waiting for user_key makes sure the login chain has finished before the new intents
        // arrive.
        assertTrue(idleUntil(() -> !prefs.getStringPreferences("user_key", "").isEmpty()));

        // An invite comes before the booking list, which comes before a push action.
        String push = "{\"action\":\"open_link\",\"web_url\":\"http://x.example/a\"}";
        // next() consumes only the first start, which must be the invite page even though
        // purchase_list is also set.
        controller.newIntent(new Intent().putExtra("invite_friend", true).putExtra("purchase_list", true));
        assertEquals("http://stay-service.example/view3/invite_friend", next(main, WebViewActivity.class).getStringExtra("url"));
        // With both extras set, the booking list (ReserveResultActivity) must be started before
        // the push link.
        controller.newIntent(new Intent().putExtra("purchase_list", true).putExtra("push_action", push));
        next(main, ReserveResultActivity.class);
        controller.newIntent(new Intent().putExtra("push_action", push));
        // The push's web_url is opened with remove_close=1 and os=android appended as its query.
        assertEquals("http://x.example/a?remove_close=1&os=android", next(main, WebViewActivity.class).getStringExtra("url"));

        // Messages are delivered straight to handleMessage, without going through the login flow.
        main.handleMessage(Message.obtain(null, 4002));  // a failed login logs out
        next(main, LoginActivity.class);
        assertFalse(prefs.getBooleanPreferences("login_already", true));
        prefs.setPreferences("login_type", 0);  // no known login type: back to login
        // With login_type 0, message 1001 leads back to LoginActivity instead of to any sign-in.
        main.handleMessage(Message.obtain(null, 1001));
        next(main, LoginActivity.class);
    }

    @Test
    public void withTheServerDownTheHomeShowsItsErrorAndTheTabsStillSwitch() throws Exception {
        // A server started and at once stopped leaves a base URL where nothing answers, so every
        // request in this test fails.
        BackendServer down = new BackendServer(0);
        HottelServerApi.setBaseUrl(down.baseUrl());
        down.stop();
        ReflectionHelpers.setStaticField(HotelManager.class, "instance", null);  // no home data yet, as on a fresh start
        PreferenceHelper prefs = HottelUtil.getPreference();
        prefs.setPreferences("login_already", true);
        prefs.setPreferences("login_type", 3);
        prefs.setPreferences("user_id", "AK.1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.support.design.widget.TabLayout tabs = main.findViewById(R.id.tabs_Layout);
        // Switching away and back makes the home tab show again with still no data; the fragment
        // in layout_wait must then be ErrorFragment.
        tabs.getTabAt(2).select();  // the menu
        tabs.getTabAt(0).select();  // home again, still without data
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_wait) instanceof ErrorFragment);
    }

    @Test
    public void rocketGuidePagesOnAndItsLastPageOpensMain() {
        HottelUtil.createPreference(RuntimeEnvironment.getApplication());
        RocketGuideActivity guide = Robolectric.buildActivity(RocketGuideActivity.class,
                new Intent().putExtra("startMain", true)).setup().get();
        // Three clicks page to the last page, whose button then reads Close.
        for (int page = 0; page < 3; page++) guide.findViewById(R.id.btn_guide_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Close", ((android.widget.TextView) guide.findViewById(R.id.textview_guide_next)).getText().toString());
        // Because the intent has startMain true, closing the guide opens MainActivity.
        guide.findViewById(R.id.btn_guide_next).performClick();
        next(guide, MainActivity.class);
        // The preference records that the guide has been seen.
        assertTrue(HottelUtil.getPreference().getBooleanPreferences("preference_rocket_guide", false));
    }
}
