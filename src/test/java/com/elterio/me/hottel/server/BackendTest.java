/*
 * Exercises the app's Volley request classes and HottelServerApi's direct calls against one
 * BackendServer shared by every test in the class, so data written in one test persists into the
 * next and each test logs in under its own user id. Before each test the API base URL is pointed
 * at that server and a fresh request queue is made; send() adds a request and pumps the main
 * looper until a listener stores a result in answer. Helpers chain the usual flow: login yields a
 * user key, registerCard and cards give a card id, and booking and book create a pending
 * reservation keyed by its payment key.
 */
package com.elterio.me.hottel.server;

import android.app.Application;
import android.location.Location;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.data.RecentPlaceList;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's request classes and HottelServerApi against the backend replacement, started here. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackendTest {

    /**
     * Booking and listing day string shared by the tests; keyword search expects its tomorrow to
     * be the following day.
     */
    private static final String DATENUM = "20300104";
    /**
     * Bodies and answers use the Gson configuration HottelServerApi exposes.
     */
    private static final Gson gson = HottelServerApi.getGson();
    private static BackendServer server;
    private RequestQueue queue;
    /**
     * Holds the last result a listener delivered: the parsed response on success or the
     * VolleyError on failure; send() clears it before each request.
     */
    private Object answer;
    private final Response.ErrorListener failed = error -> answer = error;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() {
        // Restored before every test because carRouteRunsBetweenTheTwoPoints points the static
        // base URL elsewhere.
        HottelServerApi.setBaseUrl(server.baseUrl());
        queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopQueue() {
        queue.stop();
    }

    private <T> Response.Listener<T> ok() {
        return response -> answer = response;
    }

    /** Volley delivers on the main looper: run it until the answer comes. */
    private Object send(Request<?> request) throws InterruptedException {
        answer = null;
        queue.add(request);
        // Gives up after 1000 rounds of an idle plus a 10 ms sleep, about ten seconds, and then
        // returns null; the sleep gives Volley's network thread time so a later idle can run the
        // delivery it posts.
        for (int i = 0; answer == null && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer;
    }

    /**
     * Only for requests expected to fail: a success leaves a non-VolleyError in answer and the
     * cast throws ClassCastException, and a null networkResponse would throw NullPointerException.
     */
    private int status(Request<?> request) throws InterruptedException {
        return ((VolleyError) send(request)).networkResponse.statusCode;
    }

    private <T> GsonRequest<T> post(String url, Class<T> type, Object body) {
        return new GsonRequest<>(Request.Method.POST, url, type, null, null, gson.toJson(body), ok(), failed);
    }

    /**
     * Posts a profile for the id and reads the user key from the JSON text the login URL returns.
     */
    private String login(String userId) throws InterruptedException {
        String text = (String) send(new JsonStringRequest(Request.Method.POST, HottelServerApi.getLoginUrl(), null,
                gson.toJson(new UserProfile2(userId, "nick", "p.jpg", "t.jpg")), ok(), failed));
        return gson.fromJson(text, UserProfile3.class).getUserKey();
    }

    /**
     * Returns its ApiResponse directly rather than through the queue; only the first group of
     * digits varies between callers.
     */
    private ApiResponse registerCard(String userKey, String first) {
        return new HottelServerApi().requestCreditcardRegister(new CardCipher.CardInfoBuilder(userKey)
                .number(first, "1111", "1111", "1111").month("12").year("39").password("00").birthday("900101").build());
    }

    private List<PaymentCard> cards(String userKey) throws InterruptedException {
        Map<String, String> params = new HashMap<>();
        params.put("user_key", userKey);
        JSONArray list = (JSONArray) send(new JsonArrayRequest(Request.Method.GET,
                HottelServerApi.getUrlCreditcardRegister() + "?", params, ok(), failed));
        return gson.fromJson(list.toString(), new TypeToken<ArrayList<PaymentCard>>() {}.getType());
    }

    private GsonRequest<PaymentKeyResponse> booking(String userKey, String roomId, String cardId, String datenum) {
        return post(HottelServerApi.getUrlPaymentCheck(), PaymentKeyResponse.class,
                new BookingRequest(userKey, roomId, datenum, cardId, "sign", null, "setup", "token", "4060"));
    }

    /**
     * Registers another card on each call and books with the first one listed, so the user must
     * already be logged in; returns the payment key that later identifies the reservation.
     */
    private String book(String userKey, String roomId, String datenum) throws InterruptedException {
        registerCard(userKey, "4111");
        String cardId = cards(userKey).get(0).getCardId();
        return ((PaymentKeyResponse) send(booking(userKey, roomId, cardId, datenum))).getPaymentKey();
    }

    private List<Reservation> reservations(String userKey) throws InterruptedException {
        return ((PurchaseList) send(post(HottelServerApi.getUrlHottelReserveList(), PurchaseList.class,
                new VersionRequest(userKey)))).getPurchase();
    }

    @Test
    public void loginGivesEachUserIdOneKey() throws Exception {
        String key = login("kakao:1");
        assertEquals(key, login("kakao:1"));
        assertNotEquals(key, login("kakao:2"));
    }

    @Test
    public void inviteCountsOncePerInvitee() throws Exception {
        login("inviter");
        String invitee = login("invitee");
        Map<String, String> invite = new HashMap<>();
        invite.put("user_key", invitee);
        invite.put("invite_user_id", "inviter");
        send(new JsonStringRequest(Request.Method.POST, HottelServerApi.getUrlInviteInfo(), null, gson.toJson(invite), ok(), failed));
        // The repeated identical invite must not raise the count, which the final assertion
        // expects to be 1.
        send(new JsonStringRequest(Request.Method.POST, HottelServerApi.getUrlInviteInfo(), null, gson.toJson(invite), ok(), failed));
        // An unknown inviter id is answered with 404.
        invite.put("invite_user_id", "nobody");
        assertEquals(404, status(new JsonStringRequest(Request.Method.POST, HottelServerApi.getUrlInviteInfo(), null,
                gson.toJson(invite), ok(), failed)));
        Map<String, String> params = new HashMap<>();
        params.put("user_key", login("inviter"));
        Object info = send(new JsonObjectRequest(Request.Method.POST, HottelServerApi.getUrlUserInformation(), params, ok(), failed));
        assertEquals(1, gson.fromJson(info.toString(), UserProfile3.class).getUserInformation().getInviteCount());
    }

    @Test
    public void hotelListHasTheAreasAndTheHotelsNearby() throws Exception {
        Location here = new Location("gps");
        here.setLatitude(35.158);
        here.setLongitude(129.16);
        HomeData2 home = (HomeData2) send(post(HottelServerApi.getUrlHottelList(), HomeData2.class,
                new LocationRequest2(login("u"), here, DATENUM)));
        assertTrue(home.getTimeSync() > 0);
        assertEquals("haeundae", home.getNearLocation());
        assertTrue(home.getLocationList().get(0).isNear());
        assertEquals("h301", home.getHotelList("near").get(0).getId());
        assertEquals(2, home.getHotelList("near").size());
        assertEquals(2, home.getHotelList("gangnam").size());
    }

    @Test
    public void searchFiltersTheSeedData() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("datenum", DATENUM);
        params.put("target_loc[0]", "gangnam");
        params.put("target_loc[1]", "haeundae");
        JsonArrayRequest areaSearch = new JsonArrayRequest(Request.Method.GET, HottelServerApi.getUrlHottelSearchList(),
                params, ok(), failed);
        List<Hotel2> hotels = gson.fromJson(send(areaSearch).toString(), new TypeToken<ArrayList<Hotel2>>() {}.getType());
        assertEquals(4, hotels.size());
        assertEquals(RoomStatus.AVAILABLE, hotels.get(0).getRoomStatus());
        // The request must leave the caller's parameter map as it was, with three entries.
        assertEquals(3, params.size());
        assertEquals(areaSearch.getUrl(), areaSearch.getUrl());

        DailyHotelList spa = (DailyHotelList) send(post(HottelServerApi.getUrlSearchKeyword(), DailyHotelList.class,
                new HotelListRequest("", "spa", DATENUM)));
        // Keyword search splits results into today's and tomorrow's hotels, tomorrow being the day
        // after DATENUM.
        assertEquals("20300105", spa.getTomorrow());
        assertEquals("h102", spa.getTodayHotels().get(0).getId());
        assertEquals(2, spa.getTomorrowHotels().size());

        HotelSearchIndex index = (HotelSearchIndex) send(new GsonRequest<>(Request.Method.GET,
                HottelServerApi.getUrlGetSearchKeyword(), HotelSearchIndex.class, null, null, null, ok(), failed));
        assertEquals(6, index.getKeyword().size());
        assertEquals("해운대", index.getKeyword().get(4).getLocation());
        // find matches on part of a keyword's name.
        assertEquals("해운대 오션뷰", index.find("오션").get(0).getName());
        RecentPlaceList places = (RecentPlaceList) send(new GsonRequest<>(Request.Method.GET,
                HottelServerApi.getUrlPlaceKeyword(), RecentPlaceList.class, null, null, null, ok(), failed));
        assertEquals(3, places.getCompletePlaces().size());
    }

    @Test
    public void promoCodeRaisesTheBalanceOnce() throws Exception {
        String key = login("coins");
        Map<String, String> params = new HashMap<>();
        params.put("user_key", key);
        Object info = send(new JsonObjectRequest(Request.Method.POST, HottelServerApi.getUrlUserInformation(), params, ok(), failed));
        // A new user starts with a balance of 1000 and, with no paid booking today, an empty
        // rocket list; the same answer is parsed both as UserProfile3 and as HomeData.
        assertEquals(1000, gson.fromJson(info.toString(), UserProfile3.class).getUserInformation().getCoin());
        assertTrue(gson.fromJson(info.toString(), HomeData.class).getRocketTodayList().isEmpty());

        String redeem = gson.toJson(new VerifyCodeRequest(key, "HOTTEL100"));
        send(new JsonStringRequest(Request.Method.POST, HottelServerApi.getUrlCoinPromotion(), null, redeem, ok(), failed));
        // Redeeming the same code a second time is refused with 409, so the history shows the
        // balance raised by 1000 only once, to 2000.
        assertEquals(409, status(new JsonStringRequest(Request.Method.POST, HottelServerApi.getUrlCoinPromotion(), null,
                redeem, ok(), failed)));
        CoinHistoryResponse history = (CoinHistoryResponse) send(post(HottelServerApi.getUrlCoinHistory(),
                CoinHistoryResponse.class, new CoinHistoryRequest(key, 1)));
        assertEquals(2000, history.getUserInformation().getCoin());
        assertEquals(1000, history.getCoinHistories().get(0).getCoinValue());

        Object products = send(new JsonArrayRequest(Request.Method.GET, HottelServerApi.getUrlSalesCoin(), null, ok(), failed));
        assertEquals(3, ((JSONArray) products).length());
        // put replaces the user key, so the same map now asks about an unknown user.
        params.put("user_key", "nobody");
        assertEquals(404, status(new JsonObjectRequest(Request.Method.POST, HottelServerApi.getUrlUserInformation(),
                params, ok(), failed)));
    }

    @Test
    public void registeredCardAppearsInTheList() throws Exception {
        String key = login("cards");
        assertTrue(registerCard(key, "4111").Success());
        // A number starting 7111 is refused with 400, so only the 4111 card is listed afterwards.
        assertEquals(400, registerCard(key, "7111").getCode());
        List<PaymentCard> cards = cards(key);
        assertEquals(1, cards.size());
        assertEquals("VISA", cards.get(0).getCardName());
        assertEquals("1111", cards.get(0).getLastNumber());
    }

    @Test
    public void paymentCheckRecordsAPendingBookingThatCanBeDeleted() throws Exception {
        String key = login("booker");
        // Booking with a card id that does not exist is refused with 503.
        assertEquals(503, status(booking(key, "h202r1", "no-card", DATENUM)));
        String pkey = book(key, "h202r1", DATENUM);
        // A second booking of the same room and date is refused with 502, leaving one pending
        // reservation.
        assertEquals(502, status(booking(key, "h202r1", cards(key).get(0).getCardId(), DATENUM)));
        Reservation reservation = reservations(key).get(0);
        assertEquals(pkey, reservation.getId());
        assertFalse(reservation.isReservationComplete());

        Map<String, String> params = new HashMap<>();
        params.put("user_key", key);
        params.put("pkey", pkey);
        send(new JsonStringRequest(Request.Method.DELETE, HottelServerApi.getUrlReservedOrderDelete() + "?", params, ok(), failed));
        // Sending the delete must not have changed the map, which is reused below for the repeat
        // delete that gets 404.
        assertEquals(2, params.size());
        assertTrue(reservations(key).isEmpty());
        assertEquals(404, status(new JsonStringRequest(Request.Method.DELETE,
                HottelServerApi.getUrlReservedOrderDelete() + "?", params, ok(), failed)));
    }

    @Test
    public void reviewCountsOnceInTheHotelScore() throws Exception {
        String key = login("reviewer");
        String pkey = book(key, "h302r1", DATENUM);
        ReviewRequest review = new ReviewRequest("h302", pkey, key, "조용하고 깨끗한 방이었습니다. 다시 올게요.", 4);
        assertTrue(new HottelServerApi().requestUploadReview(review).Success());
        // A second upload of the same review for the same payment key is refused with 409, so the
        // hotel's average stays at the single score of 4.
        assertEquals(409, new HottelServerApi().requestUploadReview(review).getCode());
        DailyHotelList list = (DailyHotelList) send(post(HottelServerApi.getUrlSearchKeyword(), DailyHotelList.class,
                new HotelListRequest(key, "business", DATENUM)));
        assertEquals(4.0, list.getTodayHotels().get(1).getReviewScore().getAvg(), 0.01);
    }

    @Test
    public void paidRocketBookingIsInTodaysUserInformation() throws Exception {
        String key = login("rocket");
        // The booking day is today in the app's reservation format, so the paid booking can appear
        // in today's rocket list.
        String pkey = book(key, "h101r1", HottelUtil.getReservationFormat(new Date()));
        // Server-side hook that marks the payment paid, since no payment flow runs in this test.
        server.setPaid(pkey, true);
        Map<String, String> params = new HashMap<>();
        params.put("user_key", key);
        Object info = send(new JsonObjectRequest(Request.Method.POST, HottelServerApi.getUrlUserInformation(), params, ok(), failed));
        HomeData home = gson.fromJson(info.toString(), HomeData.class);
        assertEquals(pkey, home.getRocketTodayList().get(0).getPurId());
        assertEquals(1, home.getUserInformation().getPurchaseCount());
    }

    @Test
    public void keyStatusReportsTheFirstDoorOpening() throws Exception {
        String pkey = book(login("guest"), "h101r1", DATENUM);
        RocketPayload door = new RocketPayload(220, pkey, "token", "open");
        // The first door event for a booking reports first state true and a repeat reports false;
        // a payment key with no booking gets 404.
        assertTrue(((FirstStateInfo) send(post(HottelServerApi.getUrlKeyStatus(), FirstStateInfo.class, door))).getFirstState());
        assertFalse(((FirstStateInfo) send(post(HottelServerApi.getUrlKeyStatus(), FirstStateInfo.class, door))).getFirstState());
        assertEquals(404, status(post(HottelServerApi.getUrlKeyStatus(), FirstStateInfo.class,
                new RocketPayload(230, "nothing", "token", "checkout"))));
    }

    @Test
    public void invitationCodeIsOnePerEndpoint() throws Exception {
        InvitationInfo first = (InvitationInfo) send(post(HottelServerApi.getUrlMakeInvitation(), InvitationInfo.class,
                new InvitationInfo(HottelServerApi.SHA1("aos:key:device:1"))));
        // Asking again with the endpoint id the server returned yields the same code; the code is
        // a leading 0 and three more characters, then three dash-separated groups of four, all
        // digits or capitals.
        InvitationInfo again = (InvitationInfo) send(post(HottelServerApi.getUrlMakeInvitation(), InvitationInfo.class,
                new InvitationInfo(first.getEndpointId())));
        assertEquals(40, first.getEndpointId().length());
        assertEquals(first.getInvitationCode(), again.getInvitationCode());
        assertTrue(first.getInvitationCode().matches("0[0-9A-Z]{3}(-[0-9A-Z]{4}){3}"));
    }

    @Test
    public void carRouteRunsBetweenTheTwoPoints() {
        // The route between two nearby points comes back without error at about 2000 total
        // distance, within 100, and point 10 of segment 1 carries the destination longitude.
        RouteResponse route = new HottelServerApi().findNaverCarRoute(new LatLng(37.50, 127.03), 1, new LatLng(37.51, 127.04));
        assertNull(route.error);
        assertEquals(2000, route.getNaverSummaryResult().totalDistance, 100);
        List<RouteSegment> segments = route.getNaverRouteResult();
        assertEquals(127.04, segments.get(1).getNaverPointResult().get(10).getPanorama().lng, 1e-9);
        // With the base URL pointing where no backend answers, the call returns null instead of
        // throwing; pointAppAtServer restores the URL for the next test.
        HottelServerApi.setBaseUrl("http://127.0.0.1:1/");
        assertNull(new HottelServerApi().findNaverCarRoute(new LatLng(0, 0), 1, new LatLng(0, 0)));
    }
}
