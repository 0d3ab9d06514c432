package com.elterio.me.hottel.activity;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.Hotel;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.CardCipher;
import com.elterio.me.hottel.server.CheckInOut;
import com.elterio.me.hottel.server.CoinAmount;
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

    private static final Gson gson = HottelServerApi.getGson();
    private static BackendServer server;
    private String userKey;

    @BeforeClass
    public static void startServer() throws Exception {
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
        HottelServerApi.setBaseUrl(server.baseUrl());
        HottelUtil.createPreference(GlobalApplication.getInstance());
        String[] answer = new String[1];
        GlobalApplication.getInstance().addToRequestQueue(new JsonStringRequest(Request.Method.POST, HottelServerApi.getLoginUrl(), null,
                gson.toJson(new UserProfile2("kakao:" + System.nanoTime(), "nick", "p.jpg", "t.jpg")), r -> answer[0] = r, e -> answer[0] = "error " + e), "login");
        waitFor(() -> answer[0] != null);
        assertFalse(answer[0], answer[0].startsWith("error"));
        userKey = gson.fromJson(answer[0], UserProfile3.class).getUserKey();
        HottelUtil.getPreference().setPreferences("user_key", userKey);
    }

    /** Volley delivers on the main looper: run it until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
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
        assertTrue(new HottelServerApi().requestCreditcardRegister(new CardCipher.CardInfoBuilder(userKey)
                .number("4111", "1111", "1111", "1111").month("12").year("39").password("00").birthday("900101").build()).Success());
    }

    /** The extras RoomTypeActivity.goToPayment hands to checkout, for the seed's room h101r1 on a weekday. */
    private static Intent checkout(boolean rocket) {
        ArrayList<CoinAmount> coins = new ArrayList<>();
        for (int coin : new int[]{5, 10, 20, 30}) coins.add(gson.fromJson("{\"coin\":" + coin + "}", CoinAmount.class));
        Hotel hotel = new Hotel("detail", null, "1", null, "h101", "hotel", "address", 119000, 20);
        hotel.setRoom("room", 119000);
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
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void checkoutReachesTheGatewayWithTheFormAndEndsUnpaid() throws Exception {
        registerCard();
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, checkout(false)).setup().get();
        ViewPager pager = payment.findViewById(R.id.viewpager_creditcard);
        waitFor(() -> pager.getAdapter().getCount() == 2);
        ((EditText) payment.findViewById(R.id.edittext_name)).setText("Hong");
        ((EditText) payment.findViewById(R.id.edittext_phone)).setText("01012345678");
        ((View) pager.getAdapter().instantiateItem(pager, 0)).findViewById(R.id.layout_card).performClick();
        payment.findViewById(R.id.button_payment).performClick();
        View signature = payment.findViewById(R.id.signature);
        long now = SystemClock.uptimeMillis();
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 9, 9, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 9, 9, 0));
        payment.findViewById(R.id.button_signature_confirm).performClick();
        waitFor(() -> shadowOf(payment).peekNextStartedActivity() != null);

        Intent gateway = shadowOf(payment).getNextStartedActivity();
        assertEquals(PaymentWebViewActivity.class.getName(), gateway.getComponent().getClassName());
        String form = gateway.getStringExtra("payment_purchase");
        assertTrue(Arrays.asList(form.split("&")).containsAll(Arrays.asList("type=billing", "used_coin=0", "name=Hong", "tel=01012345678", "os=android",
                "pkey=" + gateway.getStringExtra("purchase_key"))));

        PaymentWebViewActivity page = Robolectric.buildActivity(PaymentWebViewActivity.class, gateway).setup().get();
        assertTrue(page.getString(R.string.payment_gateway_url).endsWith("/payment/gateway"));
        String answer = post(server.baseUrl() + "payment/gateway", form);  // what the web view posts
        String result = server.baseUrl() + answer.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
        assertTrue(result.endsWith("paid=0"));
        WebView webView = page.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, result);
        assertNull(shadowOf(GlobalApplication.getInstance()).getBroadcastIntents().stream()
                .filter(i -> HottelUtil.ACTION_ROCKET_PAY_FINISH_RECEIVE.equals(i.getAction())).findFirst().orElse(null));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, server.baseUrl() + "closed");
        assertTrue(page.isFinishing());
    }

    @Test
    public void cardAddedAppearsInTheList() {
        CreditcardManageActivity manage = Robolectric.buildActivity(CreditcardManageActivity.class).setup().get();
        ViewPager pager = manage.findViewById(R.id.viewpager_creditcard);
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);
        ((View) pager.getAdapter().instantiateItem(pager, 0)).findViewById(R.id.layout_empty_card).performClick();
        Intent register = shadowOf(manage).getNextStartedActivityForResult().intent;
        assertEquals(CreditcardRegisterActivity.class.getName(), register.getComponent().getClassName());
        registerCard();  // what the form's RegisterTask sends
        shadowOf(manage).receiveResult(register, android.app.Activity.RESULT_OK, null);
        waitFor(() -> pager.getAdapter().getCount() == 2);
        View card = (View) pager.getAdapter().instantiateItem(pager, 0);
        assertEquals("4111 **** **** 1111", ((TextView) card.findViewById(R.id.textview_card_number)).getText().toString());
    }

    @Test
    public void promoCodeRaisesTheBalance() {
        CoinManageActivity coins = Robolectric.buildActivity(CoinManageActivity.class).setup().get();
        TextView balance = coins.findViewById(R.id.textview_mycoin_desc);
        waitFor(() -> balance.getText().length() > 0);
        String before = balance.getText().toString();
        ((EditText) coins.findViewById(R.id.edittext_promotion)).setText("HOTTEL100");
        coins.findViewById(R.id.btn_promotion).performClick();
        waitFor(() -> !balance.getText().toString().equals(before));
        assertTrue(Long.parseLong(before.replaceAll("[^0-9]", "")) < Long.parseLong(balance.getText().toString().replaceAll("[^0-9]", "")));
        ((EditText) coins.findViewById(R.id.edittext_promotion)).setText("HOTTEL100");
        coins.findViewById(R.id.btn_promotion).performClick();
        waitFor(() -> coins.getString(R.string.coin_promotion_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void chargeReachesTheGateway() {
        CoinChargeActivity charge = Robolectric.buildActivity(CoinChargeActivity.class).setup().get();
        waitFor(() -> ((android.view.ViewGroup) charge.findViewById(R.id.layout_coin)).getChildCount() > 0);
        charge.findViewById(R.id.button_bank).performClick();
        Intent gateway = shadowOf(charge).getNextStartedActivity();
        assertEquals(PaymentWebViewActivity.class.getName(), gateway.getComponent().getClassName());
        assertTrue(Arrays.asList(gateway.getStringExtra("payment_purchase").split("&")).containsAll(Arrays.asList("type=vbank", "os=android", "user_key=" + userKey)));
    }
}
