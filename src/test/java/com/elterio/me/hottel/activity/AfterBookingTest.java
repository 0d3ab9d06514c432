/*
 * Tests the screens used after a booking against an in-process BackendServer, which is started
 * once for the class and stopped after it. Before each test, signIn logs a fresh user in over
 * plain HTTP, stores the returned user_key in the app's preferences and registers a card. Every
 * test therefore starts from a signed-in user with one saved card, and BookingTest reuses these
 * static helpers. Asynchronous work is awaited with until, which runs the main looper while
 * polling. App replaces the real application so that GlobalApplication.getInstance works without
 * the SDK set-up.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elterio.me.hottel.GlobalApplication;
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

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

/** The jobs after a booking, on the backend replacement: reservations, review, location and route, settings, web pages, concierge. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AfterBookingTest.App.class)
public class AfterBookingTest {
    /** The app's request queue without the SDK set-up (Parse, Branch, Kakao) that GlobalApplicationTest covers. */
    public static class App extends GlobalApplication {
        @Override
        public void onCreate() {
            // Only the static instance field is set; super.onCreate is skipped.
            ReflectionHelpers.setStaticField(GlobalApplication.class, "instance", this);
        }
    }

    /**
     * The app's own Gson, so JSON built and parsed here follows the app's field mapping.
     */
    private static final Gson gson = HottelServerApi.getGson();
    private static BackendServer server;
    private String userKey;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server for all tests of the class; users are kept apart by their ids.
        server = new BackendServer(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signIn() throws Exception {
        // A new user id per test keeps one test's cards and bookings out of the next.
        userKey = signIn(server, "guest" + System.nanoTime());
    }

    /** Points the app at the server, logs userId in there, keeps its user_key in the prefs and registers a card; returns the key. */
    static String signIn(BackendServer server, String userId) throws IOException {
        // Set first, so that the login below and the card request both reach this server.
        HottelServerApi.setBaseUrl(server.baseUrl());
        HottelUtil.createPreference(RuntimeEnvironment.getApplication());
        // The user_key field of the login answer is the key for every later request.
        String userKey = field(http(server, "POST", "user/login", gson.toJson(new UserProfile2(userId, "Kim", "p.jpg", "t.jpg"))), "user_key");
        HottelUtil.getPreference().setPreferences("user_key", userKey);
        // Registered through the app's API so the user has a saved card from the start.
        new HottelServerApi().requestCreditcardRegister(new CardCipher.CardInfoBuilder(userKey)
                .number("4111", "1111", "1111", "1111").month("12").year("39").password("00").birthday("900101").build());
        return userKey;
    }

    static String http(BackendServer server, String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // Output is enabled only when there is a body; null sends just the method.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for an error status, so a failed call fails the test; the answer
        // is parsed as JSON and returned as a compact string.
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).toString();
    }

    static String field(String json, String name) {
        return JsonParser.parseString(json).getAsJsonObject().get(name).getAsString();
    }

    /** Runs the main looper until the condition holds (Volley and AsyncTask answer from other threads). */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; the final assert fails if the condition
        // still does not hold.
        for (int i = 0; !condition.getAsBoolean() && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void locationShowsTheRouteFromTheFirstFix() throws Exception {
        Intent intent = new Intent().putExtra("hotel_latitude", 37.51).putExtra("hotel_longitude", 127.04)
                .putExtra("hotel_name", "Gangnam").putExtra("hotel_address", "2 Teheran-ro");
        // Play services (not on this host) connects the client and hands it the fix.
        GoogleApiClient connected = mock(GoogleApiClient.class);
        when(connected.getLooper()).thenReturn(Looper.getMainLooper());
        // execute hands back its own argument, so requests made through the mock pass through
        // unchanged.
        when(connected.execute(any())).thenAnswer(call -> call.getArgument(0));
        org.robolectric.android.controller.ActivityController<LocationActivity> controller = Robolectric.buildActivity(LocationActivity.class, intent).create();
        // Swapped in after create and before start, so start and the steps after it see the mocked
        // client.
        ReflectionHelpers.setField(controller.get(), "apiClient", connected);
        final LocationActivity location = controller.start().resume().visible().get();
        // Lets work posted during start and resume run before the clicks.
        shadowOf(Looper.getMainLooper()).idle();
        // The clip button copies the hotel address to the clipboard.
        location.findViewById(R.id.button_clip_address).performClick();
        assertEquals("2 Teheran-ro", ((ClipboardManager) location.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        Location fix = new Location("gps");
        fix.setLatitude(37.50);
        fix.setLongitude(127.03);
        // The fix is delivered directly; the distance text is filled later from another thread,
        // hence the wait with until.
        location.onLocationChanged(fix);
        until(() -> ((TextView) location.findViewById(R.id.textview_distance)).length() > 0);
        // The expected text is total_distance formatted with "2.0".
        assertEquals(location.getString(R.string.total_distance, "2.0"), ((TextView) location.findViewById(R.id.textview_distance)).getText().toString());
        // Once there is a fix, the navigation button leaves a route polyline on the activity.
        location.findViewById(R.id.button_navi).performClick();
        assertNotNull(ReflectionHelpers.getField(location, "routePolyline"));
    }

    @Test
    public void conciergeFormSendsThePhoneNumber() throws Exception {
        HottelConcierge concierge = Robolectric.buildActivity(HottelConcierge.class).setup().get();
        ((EditText) concierge.findViewById(R.id.edittext_phone)).setText("010-1234-5678");
        concierge.findViewById(R.id.button_confirm).performClick();
        // Finishing is the sign that the phone number was sent and answered.
        until(concierge::isFinishing);
    }

    @Test
    public void shareCopiesTheHotelLink() throws Exception {
        String today = HottelUtil.getReservationFormat(new Date());
        // HotelManager is filled from the server's hotel list for today before the share dialog
        // opens.
        HotelManager.createInstance(RuntimeEnvironment.getApplication(), gson.fromJson(http(server, "POST", "hotel/list",
                gson.toJson(new LocationRequest2(userKey, null, today))), HomeData2.class));
        // The cached detail for h302 supplies the hotel's name and address.
        HotelImageCache.getInstance(RuntimeEnvironment.getApplication(), "h302").mHotelDetail = gson.fromJson(
                "{\"hotel\":{\"name\":\"Seaside\",\"address\":\"1 Beach road\"}}", HotelDetail.class);
        Intent intent = new Intent().putExtra("hotel_id", "h302").putExtra("search_checkin_date", today).putExtra("search_checkout_date", today);
        DialogShare share = Robolectric.buildActivity(DialogShare.class, intent).setup().get();
        share.findViewById(R.id.layout_link_share).performClick();
        // The copied link is the share base URL followed by the hotel id, the check-in date and
        // channel=link_copy.
        assertEquals(HottelServerApi.getUrlBranchShareHotel() + "h302?checkin=" + today + "&channel=link_copy",
                ((ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        // Copying the link also answers RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
    }

    @Test
    public void eventPopupClosesOnItsHook() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final boolean[] closed = {false};
        EventPopupFragment popup = new EventPopupFragment();
        popup.set(v -> closed[0] = true, "http://stay.example/view3/event");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, popup).commitNow();
        android.webkit.WebViewClient client = shadowOf((android.webkit.WebView) popup.getView().findViewById(R.id.webview)).getWebViewClient();
        // A finished page that is not the close page leaves the hook unused.
        client.onPageFinished(null, "http://stay.example/view3/loading_finish");
        assertFalse(closed[0]);
        // The closed page calls the hook.
        client.onPageFinished(null, "http://stay.example/view3/closed");
        assertTrue(closed[0]);
    }

    /** Upcoming or past goes by the check-in day, not the hour. */
    @Test
    public void reservationIsUpcomingUntilTheEndOfItsCheckinDay() {
        Calendar midnight = HottelUtil.getToday();
        // Midnight today: one minute after it counts as upcoming, and one minute before it, late
        // yesterday, counts as past.
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        assertTrue(gson.fromJson("{\"checkin_ts\":" + (midnight.getTimeInMillis() + 60000) + "}", Reservation.class).isReservation(HottelUtil.getToday()));
        assertFalse(gson.fromJson("{\"checkin_ts\":" + (midnight.getTimeInMillis() - 60000) + "}", Reservation.class).isReservation(HottelUtil.getToday()));
    }
}
