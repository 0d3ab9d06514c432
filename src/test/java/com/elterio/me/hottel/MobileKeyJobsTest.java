package com.elterio.me.hottel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.TextView;

import com.assaabloy.mobilekeys.api.KeyServerTest;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.elterio.me.hottel.activity.MainActivity;
import com.elterio.me.hottel.bluetooth.BleScanServiceImpl;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.service.SeosService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.parse.ParseReset;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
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
    private ActivityController<MainActivity> home;
    private String userId;

    /** A BLE phone: the app sets MobileKeys up at start, on the in-memory soft secure element. */
    public static class Phone extends GlobalApplication {
        @Override
        public void onCreate() {
            shadowOf(this).grantPermissions(Manifest.permission.INTERNET);
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d07be615");
            ParseReset.reset();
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

    /** Parse keeps its set-up in statics, shared with other tests of this sandbox: each start sets it up again. */
    @After
    public void forgetParse() {
        if (home != null) home.pause().stop().destroy();
        ParseReset.reset();
    }

    private static MobileKeys mobileKeys() {
        return GlobalApplication.getInstance().getMobileKeysApiFacade().getApiInstance();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; !condition.getAsBoolean() && i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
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

    private static JsonObject post(String path, String json) throws Exception {
        return send("POST", path, json);
    }

    private static JsonObject send(String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        }
    }

    private static void setUpPhone() throws Exception {
        Robolectric.buildService(SeosService.class).create().startCommand(0, 1);
        waitFor(() -> broadcast(HottelUtil.ACTION_SEOS_SETUP_COMPLETE_RECEIVE));
    }

    /** A rocket booking for tonight, paid: the backend asks the key server to issue its key. Returns its purchase key. */
    private String bookTonight() throws Exception {
        userId = "k" + System.nanoTime();
        String userKey = post("user/login", "{\"user_id\":\"" + userId + "\",\"nickname\":\"Kim\"}").get("user_key").getAsString();
        HottelUtil.getPreference().setPreferences("user_key", userKey);
        String card = post("card", "{\"user_key\":\"" + userKey + "\",\"number\":\"4111111111111111\",\"month\":\"12\",\"year\":\"39\"}")
                .get("message").getAsString();
        String pkey = post("payment/check", "{\"user_key\":\"" + userKey + "\",\"room_id\":\"h101r1\",\"tomorrow\":\""
                + HottelUtil.getReservationFormat(new Date()) + "\",\"card_id\":\"" + card + "\",\"rocket_setupid\":\""
                + HottelUtil.getPreference().getStringPreferences("preference_seos_setup_id", "") + "\"}").get("pkey").getAsString();
        backend.setPaid(pkey, true);
        return pkey;
    }

    /** The backend's rocket push, as the OS hands it to the app's push receiver. */
    private static void pushRocket(String pkey, int status) throws Exception {
        GlobalApplication.getInstance().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage("com.elterio.me.hottel")
                .putExtra(HottelParsePushBroadcastReceiver.PARSE_DATA_KEY, new JSONObject().put("rocket", true)
                        .put("hotel_name", "Hottel Gangnam").put("pur_id", pkey).put("rocket_key_recieved", status).toString()));
    }

    /** The home screen of the booking's user, signed in by phone. */
    private MainActivity startHome() {
        HottelUtil.getPreference().setPreferences("login_already", true);
        HottelUtil.getPreference().setPreferences("login_type", 3);
        HottelUtil.getPreference().setPreferences("user_id", userId);
        home = Robolectric.buildActivity(MainActivity.class).setup();
        return home.get();
    }

    private static List<Long> alarmTimes() {
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scanAlarms()) times.add(alarm.getTriggerAtMs());
        return times;
    }

    private static boolean status(int keyStatus) {
        try {
            return keyStatus == post("user/info?user_key=" + HottelUtil.getPreference().getStringPreferences("user_key", ""), "")
                    .getAsJsonArray("rocket_today").get(0).getAsJsonObject().get("rocket_status").getAsInt();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> scanAlarms() {
        return shadowOf(GlobalApplication.getInstance().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void seosServiceSetsThePhoneUpWithTheBackendsInvitation() throws Exception {
        assertFalse(mobileKeys().isEndpointSetupComplete());
        setUpPhone();
        assertTrue(mobileKeys().isEndpointSetupComplete());
        assertFalse(HottelUtil.getPreference().getStringPreferences("preference_seos_setup_id", "").isEmpty());
    }

    @Test
    public void theRocketPushBringsTheKeyToTheHomeCardAndSchedulesTheScanThenRevokeRemovesIt() throws Exception {
        setUpPhone();
        String pkey = bookTonight();
        MainActivity main = startHome();
        pushRocket(pkey, 0);
        waitFor(() -> ((TextView) main.findViewById(R.id.keyItemLabel_room)).length() > 0);
        MobileKey key = mobileKeys().listMobileKeys().get(0);
        String room = key.getLabel().split(":")[0];
        assertEquals(room, ((TextView) main.findViewById(R.id.keyItemLabel_room)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_sheet).getVisibility());
        assertEquals(HottelUtil.getDateHourCheckinFormat(key.getBeginDate().getTime()), ((TextView) main.findViewById(R.id.beginDate_seos)).getText().toString());
        assertEquals(HottelUtil.getDateHourCheckinFormat(key.getEndDate().getTime()), ((TextView) main.findViewById(R.id.endDate_seos)).getText().toString());
        assertEquals(room, HottelUtil.getPreference().getStringPreferences("preference_seos_key_room_number", null));
        assertEquals(1, HottelUtil.getPreference().getIntPreferences("preference_seos_key_uuid", 0));
        Calendar checkoutDay = key.getEndDate();
        long keyEnd = checkoutDay.getTimeInMillis();
        checkoutDay.set(Calendar.HOUR_OF_DAY, 4);
        checkoutDay.set(Calendar.MINUTE, 0);
        checkoutDay.set(Calendar.SECOND, 0);
        checkoutDay.set(Calendar.MILLISECOND, 1);
        List<Long> keyTimes = List.of(checkoutDay.getTimeInMillis(), keyEnd);  // "ready to check out" at 04:00 on the checkout day, STOP at the key's end
        waitFor(() -> alarmTimes().containsAll(keyTimes));

        send("DELETE", "reservation?user_key=" + HottelUtil.getPreference().getStringPreferences("user_key", "") + "&pkey=" + pkey, "");
        pushRocket(pkey, 300);
        // (the home's loading alarm stays under Robolectric: its PendingIntent keeps the Intent that the code changes afterwards)
        waitFor(() -> Collections.disjoint(alarmTimes(), keyTimes) && main.findViewById(R.id.bottom_sheet).getVisibility() == View.GONE);
    }

    @Test
    public void theKeyCardsCheckoutReportsKeyStatus230AndHidesTheCard() throws Exception {
        setUpPhone();
        String pkey = bookTonight();
        MainActivity main = startHome();
        pushRocket(pkey, 0);
        waitFor(() -> ((TextView) main.findViewById(R.id.keyItemLabel_room)).length() > 0);
        GlobalApplication.getInstance().sendBroadcast(new Intent(HottelUtil.ACTION_SEOS_STATUS_DOOR_OPEN_RECEIVE));  // the door opened: checked in
        waitFor(() -> status(220));
        home.pause().resume();  // back on the home, its card offers the checkout
        waitFor(() -> main.findViewById(R.id.btn_checkout_seos).getVisibility() == View.VISIBLE
                && BottomSheetBehavior.from(main.findViewById(R.id.bottom_sheet)).getState() == BottomSheetBehavior.STATE_EXPANDED);
        main.findViewById(R.id.btn_checkout_seos).performClick();
        ShadowActivity.IntentForResult confirm;
        do confirm = shadowOf(main).getNextStartedActivityForResult(); while (confirm.requestCode != 2003);
        shadowOf(main).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        waitFor(() -> status(230) && main.findViewById(R.id.bottom_sheet).getVisibility() == View.GONE);
    }

    @Test
    public void theScanServiceScansWithAKeyAndTheStopAlarmEndsIt() {
        ServiceController<BleScanServiceImpl> scan = Robolectric.buildService(BleScanServiceImpl.class,
                new Intent().putExtra("availableKeys", 1).putExtra("status", 2)).create().startCommand(0, 1);
        assertEquals(9083155, shadowOf(scan.get()).getLastForegroundNotificationId());
        scan.withIntent(new Intent("STOP")).startCommand(0, 2);
        assertTrue(shadowOf(scan.get()).isStoppedBySelf());
    }
}
