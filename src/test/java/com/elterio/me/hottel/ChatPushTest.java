/*
 * Drives the chat screen, the chat head service, the push receiver, the purchase-check alarm, the
 * main screen's login flow, the install-referrer receiver and the payment page under Robolectric.
 * They run against a parse-server whose URL comes from resources and, in two tests, against a stub
 * backend. setUp makes sure the server is running, stores a fresh user key and clears the cached
 * chat manager, so every test starts with its own chat; tearDown resets Parse. Asynchronous work
 * is waited for with await, which keeps idling the main looper so posted callbacks run.
 */
package com.elterio.me.hottel;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elterio.me.hottel.activity.ConciergeActivity;
import com.elterio.me.hottel.activity.MainActivity;
import com.elterio.me.hottel.activity.PaymentWebViewActivity;
import com.elterio.me.hottel.data.ConciergeManager;
import com.elterio.me.hottel.server.BookingRequest;
import com.elterio.me.hottel.server.CardCipher;
import com.elterio.me.hottel.server.GsonRequest;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.JsonArrayRequest;
import com.elterio.me.hottel.server.JsonStringRequest;
import com.elterio.me.hottel.server.PaymentKeyResponse;
import com.elterio.me.hottel.server.UserProfile2;
import com.elterio.me.hottel.server.UserProfile3;
import com.elterio.me.hottel.service.ChatHeadV2Service;
import com.elterio.me.hottel.util.PreferenceHelper;
import com.android.volley.Request;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.gson.Gson;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseReset;

import io.branch.referral.PrefHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The concierge chat, its chat head, push messages and the analytics hits, against parse-server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplicationTest.OnDevice.class, instrumentedPackages = {"com.parse", "bolts"})
public class ChatPushTest {
    private Application app;
    // Unique per test through nanoTime, so Concierge rows left by other tests never match the
    // user_key queries; the login test replaces it with the key the server issues.
    private String userKey;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ParseTestServer.ensureRunning(app.getString(R.string.parse_server_url));
        userKey = "chat-" + System.nanoTime();
        HottelUtil.createPreference(app).setPreferences("user_key", userKey);
        // ConciergeManager caches itself in a static field; nulling that field through reflection
        // makes getInstance start from no manager, so the screen under test creates a new one.
        Field cache = ConciergeManager.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    @After
    public void tearDown() {
        ParseReset.reset();
    }

    // Polls up to 500 times, idling the main looper and sleeping 10 ms between checks, which
    // allows about five seconds plus call time. Robolectric runs posted callbacks only when the
    // looper is idled. If the condition is still false at the end, the final assertTrue fails the
    // test.
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; !done.call() && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    // Stores a message from the concierge (me false) for the current user key. save blocks until
    // the server has the row, and a card JSON is attached only when one is given.
    private ParseObject reply(String msg, JSONObject card) throws Exception {
        ParseObject reply = new ParseObject("Concierge");
        reply.put("me", false);
        reply.put("msg", msg);
        reply.put("user_key", userKey);
        if (card != null) reply.put("card_json", card);
        reply.save();
        return reply;
    }

    // Fetches the user's own messages, oldest first, with a blocking find, so index 0 is the first
    // one sent.
    private List<ParseObject> sent() throws Exception {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Concierge");
        query.whereEqualTo("user_key", userKey);
        query.whereEqualTo("me", true);
        query.addAscendingOrder("createdAt");
        return query.find();
    }

    @Test
    public void chatShowsTheMessagesSendsALikeAndATextAndLinksTheHotelCard() throws Exception {
        long day = 86400000L;
        // A hotel card whose check-out is one day after now; the deep-link check below formats the
        // same instant.
        reply("Pick a hotel", new JSONObject().put("version", "1.0").put("cardtype", "hotel_card").put("hotel_id", "7")
                .put("hotel_name", "Seoul Stay").put("btn_text", new org.json.JSONArray().put("Book")).put("checkin", System.currentTimeMillis()).put("checkout", System.currentTimeMillis() + day));
        // These preferences feed the screen hit's custom dimensions and the screenName stored with
        // each sent message.
        HottelUtil.getPreference().setPreferences("chathead_funnel_screen", "home");
        HottelUtil.getPreference().setPreferences("preference_purchase_count", 3);
        HottelUtil.getPreference().setPreferences("preference_invite_count", 5);
        ConciergeActivity chat = Robolectric.buildActivity(ConciergeActivity.class).setup().get();
        RecyclerView list = chat.findViewById(R.id.recycler_chat);
        // The messages load asynchronously, so the test waits for the adapter and a first row.
        await(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // Taking entry 0 relies on the screen hit being logged before any other GAv4 line.
        String hit = ShadowLog.getLogsForTag("GAv4").get(0).msg;   // the screen, with the dimensions from prefs
        assertTrue(hit.contains("&cd=" + app.getString(R.string.ga_concierge)) && hit.contains("&cd1=3") && hit.contains("&cd4=5"));

        chat.findViewById(R.id.button_send).performClick();   // empty: a like to the concierge's message
        await(() -> sent().size() == 1);
        ((EditText) chat.findViewById(R.id.edittext_chat)).setText("Is breakfast included?");
        chat.findViewById(R.id.button_send).performClick();
        await(() -> sent().size() == 2);
        List<ParseObject> sent = sent();
        assertTrue(sent.get(0).getBoolean("like"));
        assertEquals(app.getString(R.string.concierge_msg_like), sent.get(0).getString("msg"));
        assertEquals("Is breakfast included?", sent.get(1).getString("msg"));
        assertFalse(sent.get(1).getBoolean("like"));
        // The funnel screen saved in preferences travels with each message as screenName.
        assertEquals("home", sent.get(1).getString("screenName"));
        assertFalse(sent.get(1).has("deviceToken"));   // no push registration yet

        // The RecyclerView creates its rows only during layout, so it is measured and laid out
        // before the card's button can be found.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Clicking the hotel button starts MainActivity with the deepLink action and leaves the
        // hotel id and check-out in preferences.
        chat.findViewById(R.id.hotel_button_hotel).performClick();
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("deepLink", link.getAction());
        assertEquals("7", HottelUtil.getPreference().getStringPreferences("chathead_deeplink_hotel_id", null));
        // Check-out is stored in the reservation format of the card's check-out instant.
        assertEquals(HottelUtil.getReservationFormat(new java.util.Date(System.currentTimeMillis() + day)),
                HottelUtil.getPreference().getStringPreferences("chathead_deeplink_hotel_checkout", null));
    }

    @Test
    public void chatHeadShowsTheBadgeAndOpensTheChat() throws Exception {
        // The start intent carries the message text and an unread count of 2.
        ServiceController<ChatHeadV2Service> head = Robolectric.buildService(ChatHeadV2Service.class,
                new Intent().putExtra(HottelUtil.CHATHEAD_EXTRA_MSG, "Hello").putExtra(HottelUtil.CHATHEAD_EXTRA_MSG_COUNT, 2));
        // Calls create, then startCommand with flags 0 and start id 1, as the system would deliver
        // the intent.
        head.create().startCommand(0, 1);
        // Runs what the service posted in the next 200 ms before its window is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        // The head view is taken as the first view added to the window manager.
        View headView = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(android.view.WindowManager.class))).getViews().get(0);
        assertEquals(View.VISIBLE, headView.findViewById(R.id.badge_concierge).getVisibility());
        assertEquals("2", ((TextView) headView.findViewById(R.id.textview_badge)).getText().toString());

        // After up to 400 ms of posted work, the click has opened the chat with a flag saying the
        // head was already clicked, and it has hidden the badge.
        headView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ConciergeActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(HottelUtil.CHATHEAD_EXTRA_ALREADY_CLICK_POSITION, false));
        assertEquals(View.GONE, headView.findViewById(R.id.badge_concierge).getVisibility());
    }

    // Builds the Parse receive broadcast limited to the app's package, with the payload as a JSON
    // string under the receiver's data key.
    private static Intent push(JSONObject data) {
        return new Intent("com.parse.push.intent.RECEIVE").setPackage("com.elterio.me.hottel")
                .putExtra(HottelParsePushBroadcastReceiver.PARSE_DATA_KEY, data.toString());
    }

    // Sends three kinds of push. An event is shown as a notification unless pushes are ignored. A
    // key-issued payload becomes an app broadcast. A concierge alert updates the chat and starts
    // the chat head.
    @Test
    public void pushBranches() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        JSONObject event = new JSONObject().put("event", new JSONObject().put("type", "text").put("title", "Sale")
                .put("desc", "a\nb").put("deeplink", new JSONObject().put("type", "hotel_detail").put("hotel_id", "7").put("checkin_date", "20300104")));
        // The ignore preference is read on each push, so flipping it between the two sends changes
        // the outcome.
        HottelUtil.getPreference().setPreferences("preference_push_ignore", true);
        app.sendBroadcast(push(event));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(333));
        HottelUtil.getPreference().setPreferences("preference_push_ignore", false);
        app.sendBroadcast(push(event));
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(notifications).getNotification(333);
        // The notification's content intent carries the deep link's hotel id and check-in from the
        // event.
        Intent deepLink = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("7", deepLink.getStringExtra("deep_link_hotel_id"));
        assertEquals("20300104", deepLink.getStringExtra("deep_link_hotel_checkin"));

        // A payload with rocket set is rebroadcast with its pur_id as purchase_key and the
        // received flag as purchase_rocket_status.
        app.sendBroadcast(push(new JSONObject().put("rocket", true).put("hotel_name", "Seoul").put("pur_id", "p1").put("rocket_key_recieved", 1)));
        shadowOf(Looper.getMainLooper()).idle();
        // findFirst().get() throws when no such broadcast was sent, which fails the test.
        Intent issued = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> HottelUtil.ACTION_SEOS_MOBILE_KEY_ISSUED_RECEIVE.equals(i.getAction())).findFirst().get();
        assertEquals("p1", issued.getStringExtra("purchase_key"));
        assertEquals(1, issued.getIntExtra("purchase_rocket_status", 0));

        // The same text is stored on the server before the push, so the last comment matches
        // whether it comes from the alert or from a server load.
        reply("Your room is ready", null);
        List<Intent> local = new ArrayList<>();
        // Collects the receiver's local broadcast; its arrival marks the alert as handled.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                local.add(intent);
            }
        }, new IntentFilter(HottelUtil.ACTION_PARSE_PUSH_RECEIVE));
        // Overlay drawing is allowed before the alert is sent, ahead of the chat head service
        // start asserted below.
        ShadowSettings.setCanDrawOverlays(true);
        // The alert is made of the sender name, the split string and the text; the last comment
        // later equals the part after the split.
        app.sendBroadcast(push(new JSONObject().put("alert", "Concierge" + app.getString(R.string.push_message_split) + "Your room is ready")));
        await(() -> !local.isEmpty());
        assertEquals("Your room is ready", ConciergeManager.getInstance().getLastComment().comment);
        Intent head = shadowOf(app).getNextStartedService();
        assertEquals(ChatHeadV2Service.class.getName(), head.getComponent().getClassName());
        // One alert gives an unread count of 1.
        assertEquals(1, head.getIntExtra(HottelUtil.CHATHEAD_EXTRA_MSG_COUNT, 0));
    }

    // Result slot that send's Volley listeners write on success or error alike, and that send
    // polls.
    private Object answer;

    // Clears the slot, queues the request under tag test and waits for a listener. An error also
    // ends the wait, and the caller's cast then fails.
    private Object send(Request<?> request) throws Exception {
        answer = null;
        GlobalApplication.getInstance().addToRequestQueue(request, "test");
        await(() -> answer != null);
        return answer;
    }

    // Creates a user, a card and an unpaid payment on the stub backend. It checks that the
    // purchase-check alarm reschedules itself while the payment is unpaid, and that a paid check
    // shows notification 12303, whose tap opens the purchase list.
    @Test
    public void purchaseCheckNotifiesThePaidBookingAndOpensTheList() throws Exception {
        BackendServer backend = new BackendServer(0);
        try {
            // Points every API URL at the stub backend before any request is built.
            HottelServerApi.setBaseUrl(backend.baseUrl());
            Gson gson = HottelServerApi.getGson();
            String text = (String) send(new JsonStringRequest(Request.Method.POST, HottelServerApi.getLoginUrl(), null,
                    gson.toJson(new UserProfile2("fb.chat", "nick", "p.jpg", "t.jpg")), r -> answer = r, e -> answer = e));
            // The login reply is read as UserProfile3 to get the user key that the later requests
            // need.
            String key = gson.fromJson(text, UserProfile3.class).getUserKey();
            new HottelServerApi().requestCreditcardRegister(new CardCipher.CardInfoBuilder(key)
                    .number("4111", "1111", "1111", "1111").month("12").year("39").password("00").birthday("900101").build());
            Map<String, String> params = new HashMap<>();
            params.put("user_key", key);
            JSONArray cards = (JSONArray) send(new JsonArrayRequest(Request.Method.GET, HottelServerApi.getUrlCreditcardRegister() + "?",
                    params, r -> answer = r, e -> answer = e));
            // The payment check is made with the first registered card's _id and returns the
            // payment key that the alarm tracks.
            String pkey = ((PaymentKeyResponse) send(new GsonRequest<>(Request.Method.POST, HottelServerApi.getUrlPaymentCheck(),
                    PaymentKeyResponse.class, null, null, gson.toJson(new BookingRequest(key, "h202r1", "20300104",
                    cards.getJSONObject(0).getString("_id"), "sign", null, "", "", "4060")), r -> answer = r, e -> answer = e))).getPaymentKey();
            HottelUtil.getPreference().setPreferences("user_key", key);
            NotificationManager notifications = app.getSystemService(NotificationManager.class);

            HottelUtil.registerPurchaseCheck(app, 1, pkey);   // unpaid: checks once more a minute later
            AlarmManager alarms = app.getSystemService(AlarmManager.class);
            // getNextScheduledAlarm removes the alarm it returns, so firing it here leaves no
            // alarm until the check schedules the next one.
            shadowOf(alarms).getNextScheduledAlarm().operation.send();
            // peek waits for that alarm without removing it; the next line then takes it to read
            // check_count.
            await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
            assertEquals(2, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                    .getSavedIntent().getIntExtra("check_count", 0));
            assertNull(shadowOf(notifications).getNotification(12303));

            // Marks the payment paid on the stub, then sends by hand the same action and extras
            // that the alarm would deliver for the second check.
            backend.setPaid(pkey, true);
            app.sendBroadcast(new Intent(HottelUtil.ACTION_PURCHASE_CHECK).setPackage(app.getPackageName())
                    .putExtra("check_count", 2).putExtra("purchase_key", pkey));
            await(() -> shadowOf(notifications).getNotification(12303) != null);
            // Tapping the notification must open MainActivity on the purchase list.
            shadowOf(notifications).getNotification(12303).contentIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            Intent list = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
            assertTrue(list.getBooleanExtra("purchase_list", false));
        } finally {
            backend.stop();
        }
    }

    // Logs in on the stub backend, then opens MainActivity for an already logged-in phone user. It
    // checks that the screen loads the chat, saves a Customer row and registers the installation
    // with this user's channels.
    @Test
    public void serverLoginRegistersTheInstallationSavesTheCustomerAndLoadsTheChat() throws Exception {
        BackendServer backend = new BackendServer(0);
        try {
            HottelServerApi.setBaseUrl(backend.baseUrl());
            String userId = "AK." + userKey;
            // The server's user key replaces the test's own, so reply and the Customer query use
            // the key the server issued.
            userKey = HottelServerApi.getGson().fromJson((String) send(new JsonStringRequest(Request.Method.POST, HottelServerApi.getLoginUrl(), null,
                    HottelServerApi.getGson().toJson(new UserProfile2(userId, "Hong", "", "")), r -> answer = r, e -> answer = e)), UserProfile3.class).getUserKey();
            reply("Welcome back", null);
            PreferenceHelper prefs = HottelUtil.getPreference();
            // The name and phone saved here are the values checked on the Customer row below.
            prefs.setPreferences("login_already", true);
            prefs.setPreferences("login_type", 3);   // Account Kit phone
            prefs.setPreferences("user_id", userId);
            prefs.setPreferences("user_name", "Hong");
            prefs.setPreferences("user_phone", "01012345678");
            Robolectric.buildActivity(MainActivity.class).setup();

            await(() -> ConciergeManager.getInstance() != null);
            assertEquals("Welcome back", ConciergeManager.getInstance().getLastComment().comment);
            await(() -> ParseQuery.getQuery("Customer").whereEqualTo("user_key", userKey).count() == 1);   // saved once the installation is
            ParseObject customer = ParseQuery.getQuery("Customer").whereEqualTo("user_key", userKey).getFirst();
            assertEquals("Hong", customer.getString("username"));
            assertEquals("01012345678", customer.getString("userphone"));
            assertEquals("accountkit_phone", customer.getString("method"));
            // Reads the installation straight from the server's REST API, where parse-server
            // requires the master key for installation reads.
            HttpURLConnection get = (HttpURLConnection) new URL(app.getString(R.string.parse_server_url) + "installations/"
                    + ParseInstallation.getCurrentInstallation().getObjectId()).openConnection();
            get.setRequestProperty("X-Parse-Application-Id", app.getString(R.string.parse_app_id));
            get.setRequestProperty("X-Parse-Master-Key", "hottel-local-master");   // build/parse-server.sh
            try (InputStream in = get.getInputStream()) {
                JSONObject installation = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                assertEquals(userKey, installation.getString("user_key"));
                // The channels must hold global followed directly by this user's private channel.
                assertTrue(installation.getJSONArray("channels").toString().contains("\"global\",\"private_" + userKey + "\""));
            }
        } finally {
            backend.stop();
        }
    }

    // An install referrer broadcast reaches Branch, which stores the referrer's link_click_id
    // value.
    @Test
    public void installReferrerReachesBranch() {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=kakao&link_click_id=4711"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4711", PrefHelper.getInstance(app).getLinkClickIdentifier());
    }

    // Finishing the payment result page logs a Facebook purchase event whose value is the charge
    // and whose content id is the hotel id.
    @Test
    public void aPaidBookingsResultPageLogsTheFacebookPurchase() {
        // Debug mode plus APP_EVENTS logging makes the SDK write app events to the log, where the
        // test looks for them.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        Hotel purchase = new Hotel("detail", null, "1", null, "h101", "Seoul Stay", "Gangnam", 150000, 20);
        purchase.setCharge(119000);
        purchase.setMethod("billing");
        // The page gets a purchase query and the Hotel as JSON, which is where the logged value
        // and content id come from.
        PaymentWebViewActivity page = Robolectric.buildActivity(PaymentWebViewActivity.class, new Intent().putExtra("payment_purchase", "pkey=p1")
                .putExtra("ga_purchage_detail", HottelServerApi.getGson().toJson(purchase))).setup().get();
        android.webkit.WebView webView = page.findViewById(R.id.webview);
        // Calls the WebView client directly with a result-page URL carrying paid=1, as loading
        // that page would.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.1/payment/result?paid=1");
        assertTrue(ShadowLog.getLogsForTag("FacebookSDK.AppEvents").stream().anyMatch(log -> log.msg.contains("fb_mobile_purchase")
                && log.msg.contains("\"_valueToSum\":119000") && log.msg.contains("\"fb_content_id\":\"h101\"")));
    }
}
