package com.elterio.me.hottel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.assaabloy.mobilekeys.api.KeyServerTest;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.ble.DoorReader;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.objects.Oid;
import com.elterio.me.hottel.bluetooth.BleScanServiceImpl;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.logging.LogListener;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.service.SeosService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.parse.ParseReset;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /** How each reader session ended, as the app's ReaderConnectionHandler logs it. */
    private final BlockingQueue<String> doorResults = new LinkedBlockingQueue<>();
    private final LogListener doorLog = entry -> {
        Matcher closed = Pattern.compile("Bluetooth session closed\\. Reader: .*\\. Status: (\\w+)\\.").matcher(entry.toString());
        if (closed.find()) doorResults.add(closed.group(1));
    };

    @Before
    public void pointAppAtBackend() {
        HottelServerApi.setBaseUrl(backend.baseUrl());
        HottelUtil.createPreference(GlobalApplication.getInstance());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LogHub.INSTANCE.registerListener(doorLog);
    }

    /** Parse keeps its set-up in statics, shared with other tests of this sandbox: each start sets it up again. */
    @After
    public void forgetParse() {
        LogHub.INSTANCE.unregisterListener(doorLog);
        ParseReset.reset();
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
    private static String bookTonight() throws Exception {
        String userKey = post("user/login", "{\"user_id\":\"k1\",\"nickname\":\"Kim\"}").get("user_key").getAsString();
        HottelUtil.getPreference().setPreferences("user_key", userKey);
        String card = post("card", "{\"user_key\":\"" + userKey + "\",\"number\":\"4111111111111111\",\"month\":\"12\",\"year\":\"39\"}")
                .get("message").getAsString();
        String pkey = post("payment/check", "{\"user_key\":\"" + userKey + "\",\"room_id\":\"h101r1\",\"tomorrow\":\""
                + HottelUtil.getReservationFormat(new Date()) + "\",\"card_id\":\"" + card + "\",\"rocket_setupid\":\""
                + HottelUtil.getPreference().getStringPreferences("preference_seos_setup_id", "") + "\"}").get("pkey").getAsString();
        backend.setPaid(pkey, true);
        return pkey;
    }

    /** The backend's rocket push, as HottelParsePushBroadcastReceiver hands it on. */
    private static void pushRocket(String pkey, int status) {
        GlobalApplication.getInstance().sendBroadcast(new Intent(HottelUtil.ACTION_SEOS_MOBILE_KEY_ISSUED_RECEIVE)
                .putExtra("hotel_name", "Hottel Gangnam").putExtra("purchase_key", pkey).putExtra("purchase_rocket_status", status));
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
    public void theRocketPushBringsTheKeyAndSchedulesTheScanThenRevokeCancelsIt() throws Exception {
        setUpPhone();
        String pkey = bookTonight();
        pushRocket(pkey, 0);
        waitFor(() -> scanAlarms().size() >= 3);
        String room = mobileKeys().listMobileKeys().get(0).getLabel().split(":")[0];
        assertEquals(room, HottelUtil.getPreference().getStringPreferences("preference_seos_key_room_number", null));
        assertEquals(1, HottelUtil.getPreference().getIntPreferences("preference_seos_key_uuid", 0));
        Calendar checkoutDay = mobileKeys().listMobileKeys().get(0).getEndDate();
        long keyEnd = checkoutDay.getTimeInMillis();
        checkoutDay.set(Calendar.HOUR_OF_DAY, 4);
        checkoutDay.set(Calendar.MINUTE, 0);
        checkoutDay.set(Calendar.SECOND, 0);
        checkoutDay.set(Calendar.MILLISECOND, 1);
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scanAlarms()) times.add(alarm.getTriggerAtMs());
        assertTrue(times.contains(checkoutDay.getTimeInMillis()));  // "ready to check out" at 04:00 on the checkout day
        assertTrue(times.contains(keyEnd));  // STOP at the key's end

        send("DELETE", "reservation?user_key=" + HottelUtil.getPreference().getStringPreferences("user_key", "") + "&pkey=" + pkey, "");
        pushRocket(pkey, 300);
        waitFor(() -> scanAlarms().isEmpty());
    }

    @Test
    public void checkoutReportsKeyStatus230() throws Exception {
        setUpPhone();
        String pkey = bookTonight();
        pushRocket(pkey, 0);
        waitFor(() -> scanAlarms().size() >= 3);

        HottelUtil.getPreference().setPreferences("preference_seos_key_checkout_purchase_key", pkey);  // as the key card's button does
        GlobalApplication.getInstance().sendBroadcast(new Intent(HottelUtil.ACTION_SEOS_STATUS_CHECKOUT_RECEIVE));
        String userInfo = "user/info?user_key=" + HottelUtil.getPreference().getStringPreferences("user_key", "");
        waitFor(() -> {
            try {
                return post(userInfo, "").getAsJsonArray("rocket_today").get(0).getAsJsonObject().get("rocket_status").getAsInt() == 230;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void theScanServiceScansWithAKeyAndTheStopAlarmEndsIt() {
        ServiceController<BleScanServiceImpl> scan = Robolectric.buildService(BleScanServiceImpl.class,
                new Intent().putExtra("availableKeys", 1).putExtra("status", 2)).create().startCommand(0, 1);
        assertEquals(9083155, shadowOf(scan.get()).getLastForegroundNotificationId());
        scan.withIntent(new Intent("STOP")).startCommand(0, 2);
        assertTrue(shadowOf(scan.get()).isStoppedBySelf());
    }

    private static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty();
    }

    /** The scan service as the check-in alarm starts it (Robolectric keeps the alarm's Intent, which the receiver changes afterwards). */
    private static ServiceController<BleScanServiceImpl> checkInAlarmFires(String room) throws Exception {
        ServiceController<BleScanServiceImpl> scan = Robolectric.buildService(BleScanServiceImpl.class, new Intent()
                .putExtra("availableKeys", 1).putExtra("status", 2).putExtra("room_number", room)).create().startCommand(0, 1);
        waitFor(MobileKeyJobsTest::scanning);
        return scan;
    }

    private static Oid roomKey() throws Exception {
        return new Oid(HexUtils.toBytes(mobileKeys().listMobileKeys().get(0).getIdentifier().value()));
    }

    private static CharSequence notificationTitle(ServiceController<BleScanServiceImpl> scan) {
        return shadowOf(scan.get()).getLastForegroundNotification().extras.getCharSequence("android.title");
    }

    @Test
    public void aTapAtTheDoorOpensItAndTheScanServiceShowsCheckedIn() throws Exception {
        setUpPhone();
        pushRocket(bookTonight(), 0);
        waitFor(() -> scanAlarms().size() >= 3);
        String room = HottelUtil.getPreference().getStringPreferences("preference_seos_key_room_number", null);
        ServiceController<BleScanServiceImpl> scan = checkInAlarmFires(room);
        assertEquals(GlobalApplication.getInstance().getString(R.string.foreground_rocket_title, room), notificationTitle(scan));

        new DoorReader("00:11:22:33:44:55", roomKey(), 0x01, -50, -60, -70).advertise(-45);
        assertEquals("SUCCESS", doorResults.poll(20, TimeUnit.SECONDS));
        // the door-open status (220) reaches the backend, whose first opening restarts the service as checked in
        Intent[] checkedIn = new Intent[1];
        waitFor(() -> {
            Intent started = shadowOf(GlobalApplication.getInstance()).getNextStartedService();
            if (started != null && started.getIntExtra("status", 0) == 3) checkedIn[0] = started;
            return checkedIn[0] != null;
        });
        scan.withIntent(checkedIn[0]).startCommand(0, 2);
        assertEquals(GlobalApplication.getInstance().getString(R.string.foreground_rocket_checkin_done_title, room), notificationTitle(scan));
    }
}
