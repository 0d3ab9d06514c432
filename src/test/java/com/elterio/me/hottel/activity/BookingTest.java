/*
 * Drives booking and payment through the real activities against an in-process BackendServer. It
 * follows checkout's path: hotel detail, room list, PaymentActivity, then PaymentWebViewActivity,
 * whose gateway form the test posts to the server itself to read the result link. Each test signs
 * a fresh user in through the app's Volley queue and stores user_id and user_key in the
 * preferences the activities read. Cards and coins are added through HottelServerApi or direct
 * HTTP. Replies and popups arrive on the main looper, so waitFor idles it until a condition holds.
 */
package com.elterio.me.hottel.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.Hotel;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.server.CardCipher;
import com.elterio.me.hottel.server.CheckInOut;
import com.elterio.me.hottel.server.CoinAmount;
import com.elterio.me.hottel.server.HomeData2;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.JsonStringRequest;
import com.elterio.me.hottel.server.UserProfile2;
import com.elterio.me.hottel.server.UserProfile3;
import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Booking and paying on the backend replacement: checkout to the gateway page, cards, coins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BookingTest.OnDevice.class, instrumentedPackages = "com.parse")
public class BookingTest {

    /**
     * The app's Gson, so the JSON built here matches what the app parses.
     */
    private static final Gson gson = HottelServerApi.getGson();
    private static BackendServer server;
    private String userKey;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server for the class; each test's own user keeps its data apart.
        server = new BackendServer(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The app on a device (INTERNET granted at install); Parse keeps its set-up in statics, so a later test's start skips it. */
    public static class OnDevice extends GlobalApplication {
        @Override
        public void onCreate() {
            shadowOf(this).grantPermissions(android.Manifest.permission.INTERNET);
            try {
                super.onCreate();
            } catch (IllegalStateException parseSetUpAlready) {
            }
        }
    }


    @Before
    public void signIn() {
        // Set before any request, so the login goes to the test server.
        HottelServerApi.setBaseUrl(server.baseUrl());
        HottelUtil.createPreference(GlobalApplication.getInstance());
        // Filled by one of the Volley callbacks; it stays null until either runs.
        String[] answer = new String[1];
        // nanoTime makes each test's user new, with no cards, coins or bookings.
        String userId = "kakao:" + System.nanoTime();
        // Sent through the app's own request queue and JSON request class, tagged "login".
        GlobalApplication.getInstance().addToRequestQueue(new JsonStringRequest(Request.Method.POST, HottelServerApi.getLoginUrl(), null,
                gson.toJson(new UserProfile2(userId, "nick", "p.jpg", "t.jpg")), r -> answer[0] = r, e -> answer[0] = "error " + e), "login");
        waitFor(() -> answer[0] != null);
        // An error answer fails here, with its text as the message.
        assertFalse(answer[0], answer[0].startsWith("error"));
        userKey = gson.fromJson(answer[0], UserProfile3.class).getUserKey();
        HottelUtil.getPreference().setPreferences("user_id", userId);  // as LoginActivity keeps it
        HottelUtil.getPreference().setPreferences("user_key", userKey);
    }

    /** Volley delivers on the main looper: run it until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // Up to 500 rounds of 10 ms, about five seconds; the final assert fails the test if the
        // condition never held.
        for (int i = 0; !condition.getAsBoolean() && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private void registerCard() {
        // Success() must be true, so a refused card fails the test at once.
        assertTrue(new HottelServerApi().requestCreditcardRegister(new CardCipher.CardInfoBuilder(userKey)
                .number("4111", "1111", "1111", "1111").month("12").year("39").password("00").birthday("900101").build()).Success());
    }

    /** The extras RoomTypeActivity.goToPayment hands to checkout, for the seed's room h101r1 on a weekday. */
    private static Intent checkout(boolean rocket) {
        ArrayList<CoinAmount> coins = new ArrayList<>();
        // The four coin steps, 5, 10, 20 and 30, are built from JSON as they would arrive.
        for (int coin : new int[]{5, 10, 20, 30}) coins.add(gson.fromJson("{\"coin\":" + coin + "}", CoinAmount.class));
        // Its JSON goes into the ga_purchage_detail extra.
        Hotel hotel = new Hotel("detail", null, "1", null, "h101", "hotel", "address", 119000, 20);
        hotel.setRoom("room", 119000);
        // One night, an original price of 150000 and a sale price of 119000; rocket sets
        // payment_hotel_rocketcheckin.
        return new Intent(GlobalApplication.getInstance(), PaymentActivity.class)
                .putExtra("payment_room_id", "h101r1").putExtra("payment_hotel", "hotel").putExtra("payment_room", "room")
                .putExtra("search_checkin_date", "20300107").putExtra("search_checkout_date", "20300108").putExtra("search_stay", 1)
                .putExtra("payment_checkin", gson.fromJson("{\"hour\":15,\"minute\":0}", CheckInOut.class))
                .putExtra("payment_checkout", gson.fromJson("{\"hour\":12,\"minute\":0}", CheckInOut.class))
                .putExtra("payment_price_original", 150000L).putExtra("payment_price", 119000L)
                .putParcelableArrayListExtra("payment_coin_amount", coins)
                .putExtra("ga_purchage_detail", gson.toJson(hotel)).putExtra("payment_hotel_rocketcheckin", rocket);
    }

    private static String post(String url, String form) throws Exception {
        // A plain form post from outside the app, as the web view would send it.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            // The whole answer body is returned as text; an error status throws here.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Pay (a finger's tap at the middle of the pay button, through the window), sign for the saved card, confirm: the gateway page opened. */
    private static Intent payWithSignature(PaymentActivity payment) {
        View pay = payment.findViewById(R.id.button_payment);
        // Advances the clock one second so that popups and fades started by setup finish before
        // the tap.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));  // open popups and fades settle
        // The button must be laid out, or the computed centre would be wrong.
        assertTrue(pay.getHeight() > 0);
        int[] at = new int[2];
        // Window coordinates are used because the events go to the decor view.
        pay.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Sent through the decor view, so whatever lies on top of the button at that point gets
        // the tap, as on a device.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            payment.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + pay.getWidth() / 2f, at[1] + pay.getHeight() / 2f, 0));
        View signature = payment.findViewById(R.id.signature);
        // A width on the signature pad means its popup is shown and laid out.
        waitFor(() -> signature.getWidth() > 0);  // the signature popup opened and laid out
        // A down at (1,1), a move to (9,9) and an up draw a short stroke on the pad.
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 9, 9, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 9, 9, 0));
        payment.findViewById(R.id.button_signature_confirm).performClick();
        waitFor(() -> shadowOf(payment).peekNextStartedActivity() != null);
        // getNextStartedActivity also takes the intent off the queue, unlike
        // peekNextStartedActivity.
        return shadowOf(payment).getNextStartedActivity();
    }

    @Test
    public void checkoutReachesTheGatewayWithTheFormAndEndsUnpaid() throws Exception {
        // The card is saved before checkout opens, so the card pager shows two pages instead of
        // one.
        registerCard();
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, checkout(false)).setup().get();
        ViewPager pager = payment.findViewById(R.id.viewpager_creditcard);
        waitFor(() -> pager.getAdapter().getCount() == 2);
        ((EditText) payment.findViewById(R.id.edittext_name)).setText("Hong");
        ((EditText) payment.findViewById(R.id.edittext_phone)).setText("01012345678");
        ((View) pager.getAdapter().instantiateItem(pager, 0)).findViewById(R.id.layout_card).performClick();
        // With the saved card on page 0 chosen, paying opens the gateway activity.
        Intent gateway = payWithSignature(payment);
        assertEquals(PaymentWebViewActivity.class.getName(), gateway.getComponent().getClassName());
        // The form is an &-joined list of key=value pairs; only membership is checked, so the
        // order and any extra pairs don't matter.
        String form = gateway.getStringExtra("payment_purchase");
        // pkey must equal the purchase_key extra passed alongside the form.
        assertTrue(form, Arrays.asList(form.split("&")).containsAll(Arrays.asList("type=billing", "used_coin=0", "name=Hong", "tel=01012345678", "os=android",
                "pkey=" + gateway.getStringExtra("purchase_key"), "business_memo=")));  // a memo left untouched sends none

        PaymentWebViewActivity page = Robolectric.buildActivity(PaymentWebViewActivity.class, gateway).setup().get();
        // The configured gateway URL must end with the path the test posts to below.
        assertTrue(page.getString(R.string.payment_gateway_url).endsWith("/payment/gateway"));
        String answer = post(server.baseUrl() + "payment/gateway", form);  // what the web view posts
        // With (?s) the dot also matches line breaks, and the greedy prefix takes the last href in
        // the page; that href is a path joined to the base URL.
        String result = server.baseUrl() + answer.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
        // paid=0: this path ends without a payment.
        assertTrue(result.endsWith("paid=0"));
        WebView webView = page.findViewById(R.id.webview);
        // Finishing on the result page sends no rocket-pay-finish broadcast for this booking.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, result);
        assertNull(shadowOf(GlobalApplication.getInstance()).getBroadcastIntents().stream()
                .filter(i -> HottelUtil.ACTION_ROCKET_PAY_FINISH_RECEIVE.equals(i.getAction())).findFirst().orElse(null));
        // A URL ending in closed finishes the page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, server.baseUrl() + "closed");
        assertTrue(page.isFinishing());
    }

    @Test
    public void businessPayerPaysWithTheCompanyCardAndNoCoins() throws Exception {
        // A second card, registered with a ten-digit value in its birthday field.
        assertTrue(new HottelServerApi().requestCreditcardRegister(new CardCipher.CardInfoBuilder(userKey)
                .number("5111", "1111", "1111", "2222").month("12").year("39").password("00").birthday("1208147521").build()).Success());
        // what MainActivity keeps from its home and user info requests
        HotelManager.createInstance(GlobalApplication.getInstance(), gson.fromJson(post(HottelServerApi.getUrlHottelList(), ""), HomeData2.class))
                .setUserInformation(gson.fromJson(post(HottelServerApi.getUrlUserInformation(), "user_key=" + userKey), UserProfile3.class).getUserInformation());
        // Checkout opens only after HotelManager holds the home list and the user information,
        // both fetched by direct posts.
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, checkout(false)).setup().get();
        ViewPager pager = payment.findViewById(R.id.viewpager_creditcard);
        waitFor(() -> pager.getAdapter().getCount() == 1);  // a personal payer isn't offered the company card
        // Opens the payer-type list in layout_fragment; the looper run shows it.
        payment.findViewById(R.id.layout_dropdown).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.widget.RecyclerView types = payment.findViewById(R.id.layout_fragment).findViewById(R.id.recycler_view);
        // Row 1 is created and bound by hand, because the list is never laid out; then its name is
        // clicked.
        android.support.v7.widget.RecyclerView.ViewHolder company = types.getAdapter().createViewHolder(types, types.getAdapter().getItemViewType(1));
        types.getAdapter().bindViewHolder(company, 1);
        company.itemView.findViewById(R.id.layout_name).performClick();
        // As a company payer no coins are used: the coin area is gone and the form sends
        // used_coin=0.
        assertEquals(View.GONE, payment.findViewById(R.id.layout_coin_parent).getVisibility());
        View card = (View) pager.getAdapter().instantiateItem(pager, 0);
        // The company card shows only its first and last groups of digits.
        assertEquals("5111 **** **** 2222", ((TextView) card.findViewById(R.id.textview_card_number)).getText().toString());

        ((EditText) payment.findViewById(R.id.edittext_name)).setText("Hong");
        ((EditText) payment.findViewById(R.id.edittext_phone)).setText("01012345678");
        ((EditText) payment.findViewById(R.id.edittext_business_comment)).setText("trip");
        String form = payWithSignature(payment).getStringExtra("payment_purchase");
        // The memo typed in is sent as business_memo.
        assertTrue(form, Arrays.asList(form.split("&")).containsAll(Arrays.asList("type=billing", "used_coin=0", "business_memo=trip")));
    }

    @Test
    public void phoneCodePickerSetsTheCallingCode() {
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, checkout(false)).setup().get();
        TextView code = payment.findViewById(R.id.textview_phonecode);
        code.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.widget.RecyclerView countries = payment.findViewById(R.id.layout_fragment).findViewById(R.id.recycler_view);
        // The list is measured and laid out by hand at 320 by 480 so that it has child views to
        // tap.
        countries.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        countries.layout(0, 0, 320, 480);
        View second = countries.getChildAt(1);  // below the current country, South Korea
        long now = SystemClock.uptimeMillis();
        // A down, then an up 50 ms later, at one point inside the second row make a tap.
        countries.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, second.getTop() + 1, 0));
        countries.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, second.getTop() + 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("United States (+1)", code.getText().toString());
        // Choosing a country also closes the picker fragment.
        assertNull(payment.getSupportFragmentManager().findFragmentByTag("PhoneCodeFragment"));
    }

    @Test
    public void backLeavesTheCheckoutWhenNoPopupIsOpen() {
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, checkout(false)).setup().get();
        // With no popup open, back finishes the checkout.
        payment.onBackPressed();
        assertTrue(payment.isFinishing());
    }

    @Test
    public void cardAddedAppearsInTheList() {
        CreditcardManageActivity manage = Robolectric.buildActivity(CreditcardManageActivity.class).setup().get();
        ViewPager pager = manage.findViewById(R.id.viewpager_creditcard);
        // Before any card is registered, only the empty-card page exists.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);
        ((View) pager.getAdapter().instantiateItem(pager, 0)).findViewById(R.id.layout_empty_card).performClick();
        // The register page was started for a result; its intent is used to build that page.
        Intent register = shadowOf(manage).getNextStartedActivityForResult().intent;
        assertEquals(CreditcardRegisterActivity.class.getName(), register.getComponent().getClassName());
        CreditcardRegisterActivity form = Robolectric.buildActivity(CreditcardRegisterActivity.class, register).setup().get();
        int[] fields = {R.id.edittext_number_01, R.id.edittext_number_02, R.id.edittext_number_03, R.id.edittext_number_04,
                R.id.edittext_expiration_month, R.id.edittext_expiration_year, R.id.edittext_password, R.id.edittext_birthday};
        String[] values = {"4111", "1111", "1111", "1111", "12", "39", "00", "900101"};
        for (int i = 0; i < fields.length; i++) {  // typed into each field in turn
            EditText field = form.findViewById(fields[i]);
            // Focus is moved to each field before its text is set.
            shadowOf(form).setCurrentFocus(field);
            field.setText(values[i]);
        }
        form.findViewById(R.id.button_terms).performClick();  // the terms agreed to
        form.findViewById(R.id.button_register).performClick();
        // The form finishes once the server has accepted the card.
        waitFor(form::isFinishing);
        // The result is delivered to the manage page by hand, after which it reloads the cards.
        shadowOf(manage).receiveResult(register, android.app.Activity.RESULT_OK, null);
        waitFor(() -> pager.getAdapter().getCount() == 2);
        View card = (View) pager.getAdapter().instantiateItem(pager, 0);
        // The new card comes first, ahead of the empty page.
        assertEquals("4111 **** **** 1111", ((TextView) card.findViewById(R.id.textview_card_number)).getText().toString());
    }

    @Test
    public void cardRegisteredOnTheCardPageAppearsInCheckout() {
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, checkout(false)).setup().get();
        ViewPager pager = payment.findViewById(R.id.viewpager_creditcard);
        waitFor(() -> pager.getAdapter().getCount() == 1);
        ((View) pager.getAdapter().instantiateItem(pager, 0)).findViewById(R.id.layout_empty_card).performClick();
        Intent opened = shadowOf(payment).getNextStartedActivityForResult().intent;
        CreditcardWebViewActivity page = Robolectric.buildActivity(CreditcardWebViewActivity.class, opened).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        // After the first page load, the activity loads script that sets window.user_key to this
        // user's key.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, opened.getStringExtra("url"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("window.user_key=\"" + userKey + "\""));  // the page reads it
        registerCard();  // what the page's form posts
        // A register_done URL with result=1 and then a #closed URL finish the page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, opened.getStringExtra("url") + "register_done?result=1");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, opened.getStringExtra("url") + "#closed");
        assertTrue(page.isFinishing());
        // RESULT_OK back at checkout makes it reload the cards, so the pager grows to two pages.
        shadowOf(payment).receiveResult(opened, android.app.Activity.RESULT_OK, null);
        waitFor(() -> pager.getAdapter().getCount() == 2);
    }

    @Test
    public void promoCodeRaisesTheBalance() {
        CoinManageActivity coins = Robolectric.buildActivity(CoinManageActivity.class).setup().get();
        TextView balance = coins.findViewById(R.id.textview_mycoin_desc);
        // The balance is loaded from the server; empty text means it has not arrived yet.
        waitFor(() -> balance.getText().length() > 0);
        String before = balance.getText().toString();
        android.support.v7.widget.RecyclerView history = coins.findViewById(R.id.recycler_view);
        int rows = history.getAdapter().getItemCount();
        ((EditText) coins.findViewById(R.id.edittext_promotion)).setText("HOTTEL100");
        coins.findViewById(R.id.btn_promotion).performClick();
        // The change shows that the server applied the code.
        waitFor(() -> !balance.getText().toString().equals(before));
        assertEquals(rows + 1, history.getAdapter().getItemCount());  // the code's line in the history
        // Only the digits are compared, so units and separators in the text don't matter.
        assertTrue(Long.parseLong(before.replaceAll("[^0-9]", "")) < Long.parseLong(balance.getText().toString().replaceAll("[^0-9]", "")));
        ((EditText) coins.findViewById(R.id.edittext_promotion)).setText("HOTTEL100");
        coins.findViewById(R.id.btn_promotion).performClick();
        // The same code a second time is refused with the coin_promotion_fail toast.
        waitFor(() -> coins.getString(R.string.coin_promotion_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void chargeReachesTheGateway() {
        CoinChargeActivity charge = Robolectric.buildActivity(CoinChargeActivity.class).setup().get();
        // The coin options come from the server, so the bank button is pressed only once they are
        // shown.
        waitFor(() -> ((android.view.ViewGroup) charge.findViewById(R.id.layout_coin)).getChildCount() > 0);
        charge.findViewById(R.id.button_bank).performClick();
        Intent gateway = shadowOf(charge).getNextStartedActivity();
        assertEquals(PaymentWebViewActivity.class.getName(), gateway.getComponent().getClassName());
        // A bank charge posts type=vbank with the user's key.
        assertTrue(Arrays.asList(gateway.getStringExtra("payment_purchase").split("&")).containsAll(Arrays.asList("type=vbank", "os=android", "user_key=" + userKey)));
    }

    private static Intent toPayment(String hotelId, String checkin, String checkout) {
        // One night between the given dates.
        return toPayment(new Intent().putExtra("hotel_id", hotelId)
                .putExtra("search_checkin_date", checkin).putExtra("search_checkout_date", checkout).putExtra("search_stay", 1));
    }

    /** The hotel page, its reserve button, then the room's reserve button: the checkout intent RoomTypeActivity hands on. */
    private static Intent toPayment(Intent hotel) {
        HotelDetailActivity detail = Robolectric.buildActivity(HotelDetailActivity.class, hotel).setup().get();
        // The hotel name fills in when the detail answer arrives, so reserve is pressed only after
        // that.
        waitFor(() -> !((TextView) detail.findViewById(R.id.textview_hotel_name)).getText().toString().isEmpty());
        detail.findViewById(R.id.button_reserve).performClick();
        // The room list is built from the intent that the detail page started.
        RoomTypeActivity rooms = Robolectric.buildActivity(RoomTypeActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        android.support.v7.widget.RecyclerView list = rooms.findViewById(R.id.recycler_view);
        // The first row is created and bound by hand, because the list is never laid out.
        android.support.v7.widget.RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(row, 0);
        row.itemView.findViewById(R.id.layout_btn_reserve).performClick();
        Intent payment = shadowOf(rooms).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        return payment;
    }

    private void redeem(String code) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(HottelServerApi.getUrlCoinPromotion()).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // Sends the code straight to the promotion URL, outside the app's screens.
        connection.getOutputStream().write(("{user_key:'" + userKey + "',code:'" + code + "'}").getBytes(StandardCharsets.UTF_8));
        // Reading the status sends the request, and anything but 200 fails the test.
        assertEquals(200, connection.getResponseCode());
    }

    private static void assertCharge(PaymentActivity payment, long charge) {
        // Compares the on-screen total with the price formatted the way the app formats it.
        assertEquals(payment.getString(R.string.hotel_price_unit, HottelUtil.convertCurrency(charge)),
                ((TextView) payment.findViewById(R.id.textview_payment)).getText().toString());
    }

    private static PaymentActivity payer(Intent intent, String name, String phone, String birth) {
        // The fields are filled after setup; nothing is sent until pay is pressed.
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        ((EditText) payment.findViewById(R.id.edittext_name)).setText(name);
        ((EditText) payment.findViewById(R.id.edittext_phone)).setText(phone);
        ((EditText) payment.findViewById(R.id.edittext_birth)).setText(birth);
        return payment;
    }

    @Test
    public void chargeIsPriceLessPromotionLessCoinsInTenfoldStepsAndAllPaysItWhole() throws Exception {
        registerCard();
        redeem("STAYFREE");
        Intent intent = toPayment("h102", "20300108", "20300109");
        // The price that RoomTypeActivity put into the checkout intent.
        long price = intent.getLongExtra("payment_price", 0);
        PaymentActivity payment = payer(intent, "Hong", "01012345678", "");
        ViewPager pager = payment.findViewById(R.id.viewpager_creditcard);
        waitFor(() -> pager.getAdapter().getCount() == 2);  // the saved card is chosen, and with it the billing promotion
        // The promotion is 5 percent, truncated to whole units, plus 1000. A price of 100000 gives
        // 6000 and a charge of 94000; the coin steps below then show 93950, 93900 and 94000 again.
        long promotion = (long) (price * 0.05) + 1000;
        assertCharge(payment, price - promotion);
        payment.findViewById(R.id.button_500).performClick();  // the seed's 5 coins, ×10
        assertCharge(payment, price - promotion - 50);
        payment.findViewById(R.id.button_1000).performClick();  // replaces the 500 step
        assertCharge(payment, price - promotion - 100);
        payment.findViewById(R.id.button_1000).performClick();  // the same step again turns coins off
        assertCharge(payment, price - promotion);

        payment.findViewById(R.id.button_all).performClick();  // 30 percent of the price, rounded up to 10
        // The coins cover the rest, so nothing is charged and the payment method choice is hidden.
        assertCharge(payment, 0);
        assertEquals(View.GONE, payment.findViewById(R.id.layout_payment_method).getVisibility());
        String form = payAndConfirm(payment).getStringExtra("payment_purchase");
        // used_coin is 30 percent of the price, rounded up and divided by 10. A price of 100000
        // gives (30000 + 9) / 10 = 3000, and 119005 gives (35701 + 9) / 10 = 3571. type=free
        // because nothing is charged.
        assertTrue(form, Arrays.asList(form.split("&")).containsAll(Arrays.asList("type=free", "used_coin=" + (price * 30 / 100 + 9) / 10)));
    }

    /** Pay, then confirm: the payment page the checkout opens. */
    private static Intent payAndConfirm(PaymentActivity payment) {
        // Pay opens the check popup, and confirming there starts the payment page.
        payment.findViewById(R.id.button_payment).performClick();
        payment.findViewById(R.id.button_confirm).performClick();
        waitFor(() -> shadowOf(payment).peekNextStartedActivity() != null);
        return shadowOf(payment).getNextStartedActivity();
    }

    private static String coinBalance() {
        CoinManageActivity coins = Robolectric.buildActivity(CoinManageActivity.class).setup().get();
        TextView balance = coins.findViewById(R.id.textview_mycoin_desc);
        // A digit in the text shows that the balance has arrived from the server.
        waitFor(() -> balance.getText().toString().matches(".*\\d.*"));
        return balance.getText().toString();
    }

    /** From the home list with coins that cover the price: the payment page ends paid, the booking is listed, the coins are spent. */
    @Test
    public void coinsCoveringThePricePayTheBookingFromTheHomeList() throws Exception {
        // Coins are added first, so the balance read next already includes them.
        redeem("STAYFREE");
        String before = coinBalance();
        HottelUtil.getPreference().setPreferences("login_already", true);
        HottelUtil.getPreference().setPreferences("login_type", 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView home = main.findViewById(R.id.recycler_view);
        // The list must hold more than its first row before row 2 is clicked.
        waitFor(() -> home.getAdapter() != null && home.getAdapter().getCount() > 1);
        // The row's view is taken from the adapter and clicked as item 2.
        home.performItemClick(home.getAdapter().getView(2, null, home), 2, 2);  // h102, whose room needs no door key
        // The detail intent that MainActivity started goes through the hotel and room pages to
        // checkout.
        PaymentActivity payment = payer(toPayment(shadowOf(main).getNextStartedActivity()), "Hong", "01012345678", "");
        waitFor(() -> ((ViewPager) payment.findViewById(R.id.viewpager_creditcard)).getAdapter().getCount() == 1);  // no saved card
        payment.findViewById(R.id.button_all).performClick();
        assertCharge(payment, 0);
        Intent gateway = payAndConfirm(payment);
        String form = gateway.getStringExtra("payment_purchase");

        PaymentWebViewActivity page = Robolectric.buildActivity(PaymentWebViewActivity.class, gateway).setup().get();
        String answer = post(server.baseUrl() + "payment/gateway", form);  // what the web view posts
        String result = server.baseUrl() + answer.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
        // This time the gateway answers paid=1.
        assertTrue(result, result.endsWith("paid=1"));
        WebView webView = page.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, result);

        ReserveResultActivity list = Robolectric.buildActivity(ReserveResultActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerview);
        // The paid booking is the user's only one.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        long used = Long.parseLong(form.replaceAll(".*used_coin=(\\d+).*", "$1"));
        // used_coin counts coins while the balance text shows ten times that: 3000 coins spent
        // lower a shown 50000 to 20000.
        assertEquals(Long.parseLong(before.replaceAll("[^0-9]", "")) - used * 10, Long.parseLong(coinBalance().replaceAll("[^0-9]", "")));  // shown ×10
    }

    @Test
    public void checkoutChecksThePayerAndRocketCheckInTakesAdultsOnly() {
        ShadowPackageManager device = shadowOf(GlobalApplication.getInstance().getPackageManager());
        device.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);  // rocket rooms are offered to BLE phones
        Intent intent = toPayment("h101", "20300108", "20300109");
        device.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);  // this app started without the key SDK (MobileKeyJobsTest has it)
        // The room offers rocket check-in, so this checkout also checks the payer's birth date.
        assertTrue(intent.getBooleanExtra("payment_hotel_rocketcheckin", false));
        java.text.SimpleDateFormat yymmdd = new java.text.SimpleDateFormat("yyMMdd");
        Calendar birthday = HottelUtil.getToday();
        birthday.add(Calendar.YEAR, -19);
        // Today 19 years ago, in yyMMdd with two digits of the year: the birth date of someone
        // turning 19 today.
        String nineteen = yymmdd.format(birthday.getTime());
        birthday.add(Calendar.DATE, 1);
        // Each row holds a name, phone, birth date and the field that must show an error: empty
        // name, empty phone, empty birth date, month 13, a birth date one day short of 19, and a
        // phone with non-digits.
        String[][] refused = {{"", "01012345678", "900101", "edittext_name"}, {"Hong", "", "900101", "edittext_phone"},
                {"Hong", "01012345678", "", "edittext_birth"}, {"Hong", "01012345678", "901301", "edittext_birth"},
                {"Hong", "01012345678", yymmdd.format(birthday.getTime()), "edittext_birth"},  // 19 tomorrow
                {"Hong", "tel?", "900101", "edittext_phone"}};
        for (String[] input : refused) {
            PaymentActivity payment = payer(intent, input[0], input[1], input[2]);
            payment.findViewById(R.id.button_payment).performClick();
            // The field's id is looked up by its name.
            int field = payment.getResources().getIdentifier(input[3], "id", payment.getPackageName());
            assertNotNull(input[3], ((EditText) payment.findViewById(field)).getError());
            // Refused input starts no activity.
            assertNull(shadowOf(payment).getNextStartedActivity());
        }
        PaymentActivity payment = payer(intent, "Hong", "01012345678", nineteen);
        waitFor(() -> ((ViewPager) payment.findViewById(R.id.viewpager_creditcard)).getAdapter().getCount() == 1);
        payment.findViewById(R.id.button_payment).performClick();  // 19 today: on to the card, which this payer has not saved
        // A payer turning 19 today passes the check; with no saved card, a common dialog opens
        // next.
        assertEquals(DialogCommon.class.getName(), shadowOf(payment).getNextStartedActivity().getComponent().getClassName());
    }

    /** Checkout with the credit card method (no saved card) up to the payment check. */
    private static PaymentActivity payByCreditCard(Intent intent) {
        PaymentActivity payment = payer(intent, "Hong", "01012345678", "");
        waitFor(() -> ((ViewPager) payment.findViewById(R.id.viewpager_creditcard)).getAdapter().getCount() == 1);
        payment.findViewById(R.id.button_payment).performClick();
        // Confirm sends the booking to the server; what opens next depends on the server's answer.
        payment.findViewById(R.id.button_confirm).performClick();
        return payment;
    }

    @Test
    public void aSoldOutRoomIsRefusedWithItsMessage() {
        Intent intent = toPayment("h102", "20300109", "20300110");  // one room of its kind
        PaymentActivity first = payByCreditCard(intent);
        // The first checkout for this night reaches the payment page.
        waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        assertEquals(PaymentWebViewActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        PaymentActivity second = payByCreditCard(intent);
        // The second checkout for the same night is answered with the purchase_error_502 toast and
        // opens nothing.
        waitFor(() -> second.getString(R.string.purchase_error_502).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(second).getNextStartedActivity());
    }
}
