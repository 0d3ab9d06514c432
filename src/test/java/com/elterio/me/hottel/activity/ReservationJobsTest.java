/*
 * Drives the app's reservation list and detail, review dialog, settings, web view and home screens
 * under Robolectric, against a BackendServer shared by every test in the class. Each test signs in
 * a new guest, books rooms through the server's HTTP API with book, then builds activities, clicks
 * their views and checks the intents they start through the shadow's started-activity queue.
 * Answers arriving from other threads are awaited with until, which idles the main looper in
 * bounded rounds. The home-screen tests swap the Branch singleton for a mock through reflection,
 * and dropBranch clears it after every test.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.GlobalApplicationTest;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.data.HotelImageCache;
import com.elterio.me.hottel.server.BookingRequest;
import com.elterio.me.hottel.server.CardCipher;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.server.HomeData2;
import com.elterio.me.hottel.server.HotelDetail;
import com.elterio.me.hottel.server.LocationRequest2;
import com.elterio.me.hottel.server.Reservation;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.UserProfile2;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import io.branch.referral.Branch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatchers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.elterio.me.hottel.activity.AfterBookingTest.field;
import static com.elterio.me.hottel.activity.AfterBookingTest.http;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

/** Reservations, review, settings, web pages, and the home's review popup, coupon and deep links, on the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AfterBookingTest.App.class)
public class ReservationJobsTest {

    /**
     * Taken from HottelServerApi, so the BookingRequest sent here and the HotelDetail parsed below
     * go through the same Gson as that class uses.
     */
    private static final Gson gson = HottelServerApi.getGson();
    /**
     * Static and built once, so bookings from all tests land on one server; tests stay apart only
     * because each uses its own user.
     */
    private static BackendServer server;
    private String userId, userKey;
    /**
     * Filled by opened and cleared by startHome, so it only holds intents started by the home
     * screen currently under test.
     */
    private final List<Intent> started = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signIn() throws Exception {
        // The nanoTime suffix gives each test a new account, which is why a list built after two
        // bookings holds exactly two rows.
        userId = "guest" + System.nanoTime();
        // The returned user key is what book, coins and the server calls below identify the
        // account by.
        userKey = AfterBookingTest.signIn(server, userId);
    }

    /** Branch's session reverts to the SDK's own for the tests after (this sandbox is shared). */
    @After
    public void dropBranch() {
        // Nulling branchReferral_ removes the mock that startHome installs.
        ReflectionHelpers.setStaticField(Branch.class, "branchReferral_", null);
    }

    /** Books room h302r1 for the day daysFromToday away; returns its purchase key. */
    private String book(int daysFromToday) throws IOException {
        // Uses the _id of the account's first card; an account with no card makes get(0) throw
        // instead of booking.
        String card = JsonParser.parseString(http(server, "GET", "card?user_key=" + userKey, null)).getAsJsonArray().get(0).getAsJsonObject().get("_id").getAsString();
        Calendar day = HottelUtil.getToday();
        // The offset is in days from today: book(-3) gives a stay three days back, which the
        // screens treat as past, and book(0) gives today, which they treat as upcoming.
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        // Posts payment/check for room h302r1 on that day with fixed signature, token and code
        // arguments, and returns the pkey field of the answer.
        return field(http(server, "POST", "payment/check", gson.toJson(new BookingRequest(userKey, "h302r1",
                HottelUtil.getReservationFormat(day.getTime()), card, "sign", null, "", "token", "4060"))), "pkey");
    }

    /** Runs the main looper until the condition holds (Volley and AsyncTask answer from other threads). */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idle plus a 10 ms sleep, about five seconds, before the assertion
        // below fails the test.
        for (int i = 0; !condition.getAsBoolean() && i < 500; i++) {
            // Runs whatever other threads have posted to the main looper, which is how network
            // callbacks reach the activity.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ReserveResultActivity reservationList() throws InterruptedException {
        final ReserveResultActivity list = Robolectric.buildActivity(ReserveResultActivity.class).setup().get();
        // The adapter is only set once the reservation request answers, so the list is not usable
        // straight after setup.
        until(() -> ((RecyclerView) list.findViewById(R.id.recyclerview)).getAdapter() != null);
        return list;
    }

    private static Intent openRow(ReserveResultActivity list, int row) {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerview);
        // Without a measure and layout the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition returns null; the 5000-pixel height leaves room for
        // several rows.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 5000);
        rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.itemview).performClick();
        // Returns the intent the row click started, or null if the click started nothing.
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void pastReservationOpensFromTheListAndIsDeleted() throws Exception {
        // The past stay is booked first, yet it is read from row 1, so the assertions require
        // upcoming stays to be listed above past ones.
        String past = book(-3);
        book(1);
        ReserveResultActivity list = reservationList();
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        Intent detailIntent = openRow(list, 1);
        assertEquals(past, detailIntent.getStringExtra("purchase_key"));

        ReserveDetailActivity detail = Robolectric.buildActivity(ReserveDetailActivity.class, detailIntent).setup().get();
        // A past stay shows both the delete row and the write-review row.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layer_delete).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_write_review).getVisibility());
        detail.findViewById(R.id.btn_receipt).performClick();
        // The receipt opens a web page whose url ends with pur_code= followed by the purchase_code
        // extra the list put in the intent.
        assertTrue(shadowOf(detail).getNextStartedActivity().getStringExtra("url").endsWith("pur_code=" + detailIntent.getStringExtra("purchase_code")));
        detail.findViewById(R.id.btn_purchase_again).performClick();
        assertEquals(detailIntent.getStringExtra("hotel_id"), shadowOf(detail).getNextStartedActivity().getStringExtra("hotel_id"));
        // Delete only opens the DialogRemoveOrder confirmation; nothing is removed until RESULT_OK
        // is fed back.
        detail.findViewById(R.id.layer_delete).performClick();
        Intent confirm = shadowOf(detail).getNextStartedActivity();
        assertEquals(DialogRemoveOrder.class.getName(), confirm.getComponent().getClassName());
        shadowOf(detail).receiveResult(confirm, Activity.RESULT_OK, null);
        // Deleting goes through the server, so the detail finishes asynchronously rather than
        // inside receiveResult.
        until(detail::isFinishing);
        // A freshly built list shows only the upcoming stay left.
        assertEquals(1, ((RecyclerView) reservationList().findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void upcomingReservationShowsAddressCallAndMap() throws Exception {
        book(0);
        Intent detailIntent = openRow(reservationList(), 0);
        // The hotel detail is placed in HotelImageCache before the activity is built so the
        // address, map and geoloc come from it; geoloc is ordered longitude then latitude, since
        // the latitude read back below is 35.158, the second value.
        HotelImageCache.getInstance(RuntimeEnvironment.getApplication(), detailIntent.getStringExtra("hotel_id")).mHotelDetail = gson.fromJson(
                "{\"hotel\":{\"name\":\"Seaside\",\"address\":\"1 Beach road\",\"address_detail\":\"Busan\",\"geoloc\":[129.16,35.158]}}", HotelDetail.class);
        ReserveDetailActivity detail = Robolectric.buildActivity(ReserveDetailActivity.class, detailIntent).setup().get();
        // A stay for today counts as upcoming, so no delete row is shown.
        assertEquals(View.GONE, detail.findViewById(R.id.layer_delete).getVisibility());
        detail.findViewById(R.id.button_clip_address).performClick();
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is address and address_detail joined by one space.
        assertEquals("1 Beach road Busan", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        detail.findViewById(R.id.button_call).performClick();
        assertEquals("tel:" + detailIntent.getStringExtra("hotel_phone"), shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.layout_map).performClick();
        assertEquals(35.158, shadowOf(detail).getNextStartedActivity().getDoubleExtra("hotel_latitude", 0), 1e-6);
    }

    @Test
    public void reviewIsUploadedAndShownInTheDetail() throws Exception {
        book(-2);
        // With a single booking, row 0 is the two-day-old stay.
        Intent detailIntent = openRow(reservationList(), 0);
        ReserveDetailActivity detail = Robolectric.buildActivity(ReserveDetailActivity.class, detailIntent).setup().get();
        detail.findViewById(R.id.btn_write_review).performClick();
        Intent reviewIntent = shadowOf(detail).getNextStartedActivity();
        DialogReView dialog = Robolectric.buildActivity(DialogReView.class, reviewIntent).setup().get();
        ((RatingBar) dialog.findViewById(R.id.ratingbar)).setRating(4);
        ((EditText) dialog.findViewById(R.id.text_review)).setText("Quiet room, kind staff, great breakfast.");
        dialog.findViewById(R.id.text_confirm).performClick();
        // Confirming uploads the review; the dialog only finishes after the server answers.
        until(dialog::isFinishing);
        // Activities built separately do not pass results to each other, so the dialog's result
        // code and intent are handed to the detail by hand.
        shadowOf(detail).receiveResult(reviewIntent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_read_review).getVisibility());
        assertEquals("Quiet room, kind staff, great breakfast.", ((TextView) detail.findViewById(R.id.textview_review_message)).getText().toString());
        // A second review for the same purchase and user is refused with 409, so one review per
        // purchase is enforced by the server.
        assertEquals(409, new HottelServerApi().requestUploadReview(new com.elterio.me.hottel.server.ReviewRequest(
                detailIntent.getStringExtra("hotel_id"), detailIntent.getStringExtra("purchase_key"), userKey, "again and again and again", 3)).getCode());
    }

    @Test
    public void settingsRowsPushSwitchAndLogout() {
        // Marks the user as logged in so logout has state to clear, which the last two assertions
        // check.
        HottelUtil.getPreference().setPreferences("login_already", true);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.layout_terms).performClick();
        // The terms row opens the web view with a fixed url extra.
        assertEquals("http://lodging.example/view3/terms", shadowOf(settings).getNextStartedActivity().getStringExtra("url"));
        settings.findViewById(R.id.layout_send_mail).performClick();
        assertEquals("mailto:contact@lodging.example", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.layout_push).performClick();
        // The push row turns preference_push_ignore on; its default here is false.
        assertTrue(HottelUtil.getPreference().getBooleanPreferences("preference_push_ignore", false));
        settings.findViewById(R.id.layout_logout).performClick();
        Intent confirm = shadowOf(settings).getNextStartedActivity();
        shadowOf(settings).receiveResult(confirm, Activity.RESULT_OK, null);
        // Accepting the logout confirmation starts LoginActivity and clears both the login flag
        // and the stored user key.
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertFalse(HottelUtil.getPreference().getBooleanPreferences("login_already", true));
        assertEquals("", HottelUtil.getPreference().getStringPreferences("user_key", ""));
    }

    @Test
    public void webPageHooksOpenWhatTheyName() {
        // The check-in date extra is today, in the app's reservation format.
        Intent intent = new Intent().putExtra("title", "Event").putExtra("url", "http://stay.example/view3/event")
                .putExtra("search_checkin_date", HottelUtil.getReservationFormat(new Date()));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        android.webkit.WebViewClient client = shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getWebViewClient();
        // The web client's hooks are called directly with a null WebView; the fragment after # in
        // the url is the command the page sends.
        client.onPageFinished(null, "http://stay.example/view3/event#rocket_list_done");
        assertEquals(RocketDealResultActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        client.onPageFinished(null, "http://stay.example/view3/event#open_hotel:h302:20300104");
        Intent hotel = shadowOf(web).getNextStartedActivity();
        assertEquals("h302", hotel.getStringExtra("hotel_id"));
        // open_hotel takes hotel id and check-in date from the fragment and sets checkout one day
        // after that date.
        assertEquals("20300105", hotel.getStringExtra("search_checkout_date"));
        client.onPageFinished(null, "http://stay.example/view3/event#open_external:market://details?id=app");
        // open_external passes everything after its colon as the intent's data.
        assertEquals("market://details?id=app", shadowOf(web).getNextStartedActivity().getDataString());
        // shouldOverrideUrlLoading returns true for the coin-purchase scheme, stopping the WebView
        // from loading it, and starts CoinChargeActivity.
        assertTrue(client.shouldOverrideUrlLoading(null, "kakao<KAKAO_APP_KEY>://purchase_coin_start"));
        assertEquals(CoinChargeActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        client.onPageFinished(null, "http://stay.example/view3/closed");
        // A page url with the closed path finishes the web view activity.
        assertTrue(web.isFinishing());
    }

    /** MainActivity as it starts for this user (phone login); Branch's service answers with the link given, if any. */
    private ActivityController<MainActivity> startHome(Intent intent, String branchLink) throws Exception {
        HottelUtil.getPreference().setPreferences("login_already", true);
        HottelUtil.getPreference().setPreferences("login_type", 3);
        HottelUtil.getPreference().setPreferences("user_id", userId);
        Branch branch = mock(Branch.class);
        // The mock answers initSession synchronously: with a link it calls the listener with that
        // JSON and no error; with null the listener is never called.
        when(branch.initSession(any(Branch.BranchReferralInitListener.class), ArgumentMatchers.<Uri>any(), any(Activity.class))).thenAnswer(call -> {
            if (branchLink != null) ((Branch.BranchReferralInitListener) call.getArgument(0)).onInitFinished(new JSONObject(branchLink), null);
            return true;
        });
        // Installs the mock as the Branch singleton; dropBranch removes it after the test.
        ReflectionHelpers.setStaticField(Branch.class, "branchReferral_", branch);
        // Cleared so intents from a previous home screen in the same test cannot satisfy opened.
        started.clear();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Waits until the screen has started an activity of that type, keeping all it started. */
    private Intent opened(ActivityController<MainActivity> screen, Class<?> type) throws InterruptedException {
        until(() -> {
            // getNextStartedActivity removes each intent it returns, so every drained intent is
            // kept; a later opened call can then find a type that was drained while waiting for
            // another.
            for (Intent i; (i = shadowOf(screen.get()).getNextStartedActivity()) != null; ) started.add(i);
            return startedOf(type) != null;
        });
        return startedOf(type);
    }

    private Intent startedOf(Class<?> type) {
        // Implicit intents, such as tel: or url ones, have no component and are skipped.
        for (Intent i : started) if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    private long coins() throws IOException {
        // Reads the balance from user_info.coin of the coin/history answer.
        return JsonParser.parseString(http(server, "POST", "coin/history", "{\"user_key\":\"" + userKey + "\"}")).getAsJsonObject()
                .getAsJsonObject("user_info").get("coin").getAsLong();
    }

    /** The home as it starts: the review popup only for a stay checked out, a link's coupon only for an account made today. */
    @Test
    @Config(application = GlobalApplicationTest.OnDevice.class, instrumentedPackages = {"com.parse", "com.kakao"})
    public void homeOffersTheReviewAfterCheckoutAndTheCouponOnTheCreationDayOnly() throws Exception {
        // Today's stay is marked paid but not yet checked out, so it must not trigger the review
        // popup.
        server.setPaid(book(0), true);
        String coupon = "{\"+clicked_branch_link\":true,\"app_name\":\"hottel\",\"coupon_code\":\"WELCOME2017\"}";
        long coins = coins();
        opened(startHome(new Intent(), coupon), DialogConfirm.class);
        assertNull(startedOf(DialogReView.class));
        // The coupon is applied on the account's creation day: a confirmation dialog opens and the
        // balance grows by 500.
        assertEquals(coins + 500, coins());

        String past = book(-2);
        server.setPaid(past, true);
        // Moving the creation date into the past makes the second link's coupon invalid.
        server.setCreated(userKey, "2020-01-01");
        // The paid stay from two days ago opens the review popup for that purchase.
        assertEquals(past, opened(startHome(new Intent(), coupon.replace("WELCOME2017", "HOTTEL100")), DialogReView.class).getStringExtra("purchase_key"));
        assertNull(startedOf(DialogConfirm.class));
        // The balance stays at the first grant's total, so the second coupon added nothing.
        assertEquals(coins + 500, coins());
    }

    /** A KakaoLink invite reaches the inviter; a Branch hotel link, a push's web link and its hotel action open what they name. */
    @Test
    @Config(application = GlobalApplicationTest.OnDevice.class, instrumentedPackages = {"com.parse", "com.kakao"})
    public void deepLinksOpenWhatTheyName() throws Exception {
        // The inviter is a second account whose id is the guest id with a friend prefix, matching
        // the user_id in the invite link.
        String inviterKey = field(http(server, "POST", "user/login", "{\"user_id\":\"friend" + userId + "\",\"nickname\":\"Lee\"}"), "user_key");
        String today = HottelUtil.getReservationFormat(new Date());
        // The invite link uses the app's own kakao_scheme string.
        Intent invite = new Intent(Intent.ACTION_VIEW, Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.kakao_scheme)
                + "://kakaolink?action=invite&user_id=friend" + userId));
        // The same start also receives a Branch hotel link, so one launch checks both the invite
        // and the hotel link.
        ActivityController<MainActivity> home = startHome(invite, "{\"+clicked_branch_link\":true,\"hotel_id\":\"h302\",\"checkin\":\"" + today + "\"}");
        assertEquals("h302", opened(home, HotelDetailActivity.class).getStringExtra("hotel_id"));
        // Crediting the inviter happens in the background, so the server is polled until
        // invite_count reaches 1.
        until(() -> {
            try {
                return JsonParser.parseString(http(server, "POST", "user/info?user_key=" + inviterKey, "")).getAsJsonObject()
                        .getAsJsonObject("user_info").get("invite_count").getAsInt() == 1;
            } catch (IOException e) {
                // BooleanSupplier cannot throw checked exceptions, so the IOException is wrapped.
                throw new IllegalStateException(e);
            }
        });
        // The first home is torn down before the next one is started.
        home.pause().stop().destroy();

        // Web view deep-link extras open WebViewActivity with that url; no Branch link is given.
        home = startHome(new Intent().putExtra("deep_link_webview_url", "http://stay.example/view3/event").putExtra("deep_link_webview_title", "Event"), null);
        assertEquals("http://stay.example/view3/event", opened(home, WebViewActivity.class).getStringExtra("url"));
        // A push action delivered to the running home through newIntent opens the hotel with its
        // check-in date.
        home.newIntent(new Intent().putExtra("push_action", "{\"action\":\"open_hotel\",\"hotel_id\":\"h101\",\"checkin_date\":\"" + today + "\"}"));
        Intent hotel = opened(home, HotelDetailActivity.class);
        assertEquals("h101", hotel.getStringExtra("hotel_id"));
        assertEquals(today, hotel.getStringExtra("search_checkin_date"));
    }
}
