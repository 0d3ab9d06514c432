/*
 * Drives the app's key flows end to end under Robolectric against a TsmServer and a BackendServer
 * that are started once for the whole class. The flows covered are phone setup by SeosService,
 * booking and the rocket push, the home key card, checkout, the scan alarms, and the BLE scan
 * service's door sessions with DoorReader objects. Phone starts the app with BLE and INTERNET,
 * resets Parse and swaps the facade's MobileKeys for an in-memory soft one. Key tests call
 * setUpPhone, bookTonight and pushRocket in that order, because a booking carries the setup id
 * that setup stores. Asynchronous results are awaited by polling that advances the main looper's
 * clock along with real time. After each test the home activity and scan service are torn down and
 * Parse is reset.
 */
package com.elterio.me.hottel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.HandlerThread;
import android.bluetooth.BluetoothAdapter;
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
import com.assaabloy.mobilekeys.api.ble.DoorReader;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.objects.Oid;
import com.elterio.me.hottel.activity.MainActivity;
import com.elterio.me.hottel.bluetooth.BleScanServiceImpl;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.logging.LogEntry;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.service.SeosService;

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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.backend.BackendServer;
import stubs.tsm.TsmServer;

/**
 * The app's key jobs through its own services and receivers, against the backend and key server stand-ins.
 * MobileKeys is built as MobileKeysManager builds it, but with the soft secure element's file system in memory:
 * SecureKeyStore's preference names are hidden strings that read empty here (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MobileKeyJobsTest.Phone.class, instrumentedPackages = "com.parse")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MobileKeyJobsTest {

    /**
     * Shared by every test and built once in startServers; the backend is handed the key server so
     * it can have keys issued.
     */
    private static TsmServer tsm;
    private static BackendServer backend;
    /**
     * Set by startHome and walked to destroy in forgetParse; stays null in tests that never open
     * the home.
     */
    private ActivityController<MainActivity> home;
    /** The scan service a door test started: destroyed after it, so its threads end with the test. */
    private ServiceController<BleScanServiceImpl> scanService;
    /**
     * Set per booking by bookTonight; startHome stores it as the signed-in user, so startHome must
     * come after a booking.
     */
    private String userId;

    /** A BLE phone: the app sets MobileKeys up at start, on the in-memory soft secure element. */
    public static class Phone extends GlobalApplication {
        @Override
        public void onCreate() {
            shadowOf(this).grantPermissions(Manifest.permission.INTERNET);
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            // Set before super.onCreate so it is in place while the app starts.
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d07be615");
            // Parse is reset before the start because its statics may still hold the set-up from a
            // previous test in this sandbox.
            ParseReset.reset();
            super.onCreate();
            try {
                // The facade's private mobileKeys field is replaced only after super.onCreate has
                // built the facade. From then on, every mobileKeys() call in the tests works on
                // the in-memory soft secure element. A failure here aborts the app start.
                ReflectionHelpers.setField(getMobileKeysApiFacade(), "mobileKeys", new KeyServerTest.SoftMobileKeysFactory().getMobileKeys());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        // Port 0 is passed, and the address actually used is read back through baseUrl().
        tsm = new TsmServer(0);
        backend = new BackendServer(0, tsm);
        // The property holds the key server's address for the whole class; stopServers clears it
        // before stopping the servers.
        System.setProperty("tsm.url.PROD", tsm.baseUrl());
    }

    @AfterClass
    public static void stopServers() {
        System.clearProperty("tsm.url.PROD");
        backend.stop();
        tsm.stop();
    }

    /** How many of the app's log entries (LogHub) came before this test. */
    private int logSeen = LogHub.INSTANCE.getLogEntries().size();

    @Before
    public void pointAppAtBackend() {
        HottelServerApi.setBaseUrl(backend.baseUrl());
        // Runs before each test so that HottelUtil.getPreference() is bound to this test's app
        // instance.
        HottelUtil.createPreference(GlobalApplication.getInstance());
    }

    /** Parse keeps its set-up in statics, shared with other tests of this sandbox: each start sets it up again. */
    @After
    public void forgetParse() {
        // The activity goes through pause, stop and destroy, and the scan service is destroyed,
        // before Parse is reset.
        if (home != null) home.pause().stop().destroy();
        if (scanService != null) scanService.destroy();
        ParseReset.reset();
    }

    private static MobileKeys mobileKeys() {
        return GlobalApplication.getInstance().getMobileKeysApiFacade().getApiInstance();
    }

    /**
     * Polls up to 3000 times, each round advancing the main looper 10 ms and sleeping 10 ms of
     * real time, so for about 30 s at most. The final assert turns a timeout into a test failure.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; !condition.getAsBoolean() && i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * True if any broadcast the app has sent so far had this action: the shadow keeps them all, so
     * an earlier one counts too.
     */
    private static boolean broadcast(String action) {
        for (Intent intent : shadowOf(GlobalApplication.getInstance()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    private static JsonObject post(String path, String json) throws Exception {
        return KeyServerTest.send(backend, "POST", path, json);
    }

    private static void setUpPhone() throws Exception {
        // The first start id is 1 for the freshly created service. Setup finishes asynchronously,
        // so its completion broadcast is awaited.
        Robolectric.buildService(SeosService.class).create().startCommand(0, 1);
        waitFor(() -> broadcast(HottelUtil.ACTION_SEOS_SETUP_COMPLETE_RECEIVE));
    }

    /** A rocket booking for tonight, paid: the backend asks the key server to issue its key. Returns its purchase key. */
    private String bookTonight() throws Exception {
        return bookTonight("h101r1");
    }

    private String bookTonight(String room) throws Exception {
        // nanoTime makes the id unique per call, so each booking logs in a new backend user.
        userId = "k" + System.nanoTime();
        // The user_key from the login is stored as the app's preference, where later backend calls
        // and status() read it.
        String userKey = post("user/login", "{\"user_id\":\"" + userId + "\",\"nickname\":\"Kim\"}").get("user_key").getAsString();
        HottelUtil.getPreference().setPreferences("user_key", userKey);
        // The booking is dated today in the app's reservation format and tied to the endpoint
        // setup id. Without setUpPhone that id falls back to the empty default.
        return KeyServerTest.bookPaid(backend, userKey, room, HottelUtil.getReservationFormat(new Date()),
                HottelUtil.getPreference().getStringPreferences("preference_seos_setup_id", ""));
    }

    /** The backend's rocket push, as the OS hands it to the app's push receiver. */
    private static void pushRocket(String pkey, int status) throws Exception {
        // The package restricts the broadcast to the app. The JSON under the Parse data key
        // carries the rocket flag, the purchase key as pur_id and the status: 0 for a new key and
        // 300 after the reservation was deleted, as these tests use them.
        GlobalApplication.getInstance().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage("com.elterio.me.hottel")
                .putExtra(HottelParsePushBroadcastReceiver.PARSE_DATA_KEY, new JSONObject().put("rocket", true)
                        .put("hotel_name", "Hottel Gangnam").put("pur_id", pkey).put("rocket_key_recieved", status).toString()));
    }

    /** The home screen of the booking's user, signed in by phone. */
    private MainActivity startHome() {
        // Stored before the activity is built, so MainActivity finds the signed-in user when it is
        // set up.
        HottelUtil.getPreference().setPreferences("login_already", true);
        HottelUtil.getPreference().setPreferences("login_type", 3);
        HottelUtil.getPreference().setPreferences("user_id", userId);
        // setup() runs create, start and resume; the controller is kept for forgetParse and for
        // the pause and resume in the checkout test.
        home = Robolectric.buildActivity(MainActivity.class).setup();
        return home.get();
    }

    private static List<Long> alarmTimes() {
        List<Long> times = new ArrayList<>();
        // Includes every alarm the AlarmManager shadow holds, not only the scan alarms.
        for (ShadowAlarmManager.ScheduledAlarm alarm : scanAlarms()) times.add(alarm.getTriggerAtMs());
        return times;
    }

    private static boolean status(int keyStatus) {
        try {
            // Reads the rocket_status of the first of today's rocket bookings from the backend.
            // Any failure is rethrown unchecked so that this call can sit inside a
            // BooleanSupplier.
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
        // A fresh soft secure element starts without an endpoint setup.
        assertFalse(mobileKeys().isEndpointSetupComplete());
        setUpPhone();
        assertTrue(mobileKeys().isEndpointSetupComplete());
        // SeosService stores the setup id that bookings are tied to.
        assertFalse(HottelUtil.getPreference().getStringPreferences("preference_seos_setup_id", "").isEmpty());
    }

    @Test
    public void theRocketPushBringsTheKeyToTheHomeCardAndSchedulesTheScanThenRevokeRemovesIt() throws Exception {
        setUpPhone();
        String pkey = bookTonight();
        MainActivity main = startHome();
        pushRocket(pkey, 0);
        // The room label filling in shows that the pushed key has reached the home card.
        waitFor(() -> ((TextView) main.findViewById(R.id.keyItemLabel_room)).length() > 0);
        MobileKey key = mobileKeys().listMobileKeys().get(0);
        // The room number is the part of the key's label before the colon.
        String room = key.getLabel().split(":")[0];
        assertEquals(room, ((TextView) main.findViewById(R.id.keyItemLabel_room)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_sheet).getVisibility());
        assertEquals(HottelUtil.getDateHourCheckinFormat(key.getBeginDate().getTime()), ((TextView) main.findViewById(R.id.beginDate_seos)).getText().toString());
        assertEquals(HottelUtil.getDateHourCheckinFormat(key.getEndDate().getTime()), ((TextView) main.findViewById(R.id.endDate_seos)).getText().toString());
        assertEquals(room, HottelUtil.getPreference().getStringPreferences("preference_seos_key_room_number", null));
        assertEquals(1, HottelUtil.getPreference().getIntPreferences("preference_seos_key_uuid", 0));
        long keyEnd = key.getEndDate().getTimeInMillis();
        Calendar checkoutDay = Calendar.getInstance();  // the app's alarms are in the default zone
        checkoutDay.setTimeInMillis(keyEnd);
        // Worked example: for a key ending at 11:00 on the checkout day, the first time is
        // 04:00:00.001 that day and the second is 11:00.
        checkoutDay.set(Calendar.HOUR_OF_DAY, 4);
        checkoutDay.set(Calendar.MINUTE, 0);
        checkoutDay.set(Calendar.SECOND, 0);
        checkoutDay.set(Calendar.MILLISECOND, 1);
        List<Long> keyTimes = List.of(checkoutDay.getTimeInMillis(), keyEnd);  // "ready to check out" at 04:00 on the checkout day, STOP at the key's end
        // The app may have other alarms scheduled, so only containment is checked.
        waitFor(() -> alarmTimes().containsAll(keyTimes));

        // The reservation is deleted on the backend first; the status 300 push that follows makes
        // the app drop the key.
        KeyServerTest.send(backend, "DELETE", "reservation?user_key=" + HottelUtil.getPreference().getStringPreferences("user_key", "") + "&pkey=" + pkey, "");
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
        // The door-open broadcast makes the app report the check-in, which the backend records as
        // status 220.
        GlobalApplication.getInstance().sendBroadcast(new Intent(HottelUtil.ACTION_SEOS_STATUS_DOOR_OPEN_RECEIVE));  // the door opened: checked in
        waitFor(() -> status(220));
        home.pause();
        Thread.sleep(2000);  // the home reloads only on a resume 2 s or more after the last, by the wall clock
        home.resume();  // back on the home, its card offers the checkout
        waitFor(() -> main.findViewById(R.id.btn_checkout_seos).getVisibility() == View.VISIBLE
                && BottomSheetBehavior.from(main.findViewById(R.id.bottom_sheet)).getState() == BottomSheetBehavior.STATE_EXPANDED);
        main.findViewById(R.id.btn_checkout_seos).performClick();
        ShadowActivity.IntentForResult confirm;
        // Activities started for result are taken in order until the one with request code 2003,
        // the checkout confirmation.
        do confirm = shadowOf(main).getNextStartedActivityForResult(); while (confirm.requestCode != 2003);
        // Confirming the checkout makes the app report 230 to the backend and hide the card.
        shadowOf(main).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        waitFor(() -> status(230) && main.findViewById(R.id.bottom_sheet).getVisibility() == View.GONE);
    }

    @Test
    public void theScanServiceScansWithAKeyAndTheStopAlarmEndsIt() {
        // Started with one available key and status 2, the service goes to the foreground at once.
        ServiceController<BleScanServiceImpl> scan = Robolectric.buildService(BleScanServiceImpl.class,
                new Intent().putExtra("availableKeys", 1).putExtra("status", 2)).create().startCommand(0, 1);
        assertEquals(9083155, shadowOf(scan.get()).getLastForegroundNotificationId());
        // A start whose Intent has action STOP, as the stop alarm delivers it, makes the service
        // stop itself.
        scan.withIntent(new Intent("STOP")).startCommand(0, 2);
        assertTrue(shadowOf(scan.get()).isStoppedBySelf());
    }

    private static boolean scanning() {
        // Scanning counts as on while the shadow LE scanner holds at least one active scan.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty();
    }

    /** The scan service as the check-in alarm starts it (Robolectric keeps the alarm's Intent, which the receiver changes afterwards). */
    private ServiceController<BleScanServiceImpl> checkInAlarmFires(String room) throws Exception {
        // Bluetooth is enabled before the service starts so that its scan can begin.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // One available key, status 2 and the room, which shows in the notification title.
        ServiceController<BleScanServiceImpl> scan = scanService = Robolectric.buildService(BleScanServiceImpl.class, new Intent()
                .putExtra("availableKeys", 1).putExtra("status", 2).putExtra("room_number", room)).create().startCommand(0, 1);
        waitFor(MobileKeyJobsTest::scanning);
        return scan;
    }

    private static Oid roomKey() throws Exception {
        // The first stored key's identifier is hex; it is turned back into an Oid so that a
        // DoorReader can hold this phone's key.
        return new Oid(HexUtils.toBytes(mobileKeys().listMobileKeys().get(0).getIdentifier().value()));
    }

    /** The backend's answer to the door-open status (220) of the booking's first opening: the scan service started as checked in. */
    private static Intent checkedInServiceStart() throws Exception {
        // A one-element array lets the lambda keep the Intent it found.
        Intent[] checkedIn = new Intent[1];
        waitFor(() -> {
            // getNextStartedService consumes started services in order, so starts with another
            // status are dropped while waiting for the one with status 3.
            Intent started = shadowOf(GlobalApplication.getInstance()).getNextStartedService();
            if (started != null && started.getIntExtra("status", 0) == 3) checkedIn[0] = started;
            return checkedIn[0] != null;
        });
        return checkedIn[0];
    }

    private static CharSequence notificationTitle(ServiceController<BleScanServiceImpl> scan) {
        return shadowOf(scan.get()).getLastForegroundNotification().extras.getCharSequence("android.title");
    }

    @Test
    public void aTapAtTheDoorOpensItAndTheScanServiceShowsCheckedIn() throws Exception {
        setUpPhone();
        pushRocket(bookTonight("h301r1"), 0);
        // Three scheduled alarms are awaited before the service is started by hand.
        waitFor(() -> scanAlarms().size() >= 3);
        String room = HottelUtil.getPreference().getStringPreferences("preference_seos_key_room_number", null);
        ServiceController<BleScanServiceImpl> scan = checkInAlarmFires(room);
        // The title carries the stored room number.
        assertEquals(GlobalApplication.getInstance().getString(R.string.foreground_rocket_title, room), notificationTitle(scan));

        // Advertising at -45 puts this phone's own key well within the reader's -50 tap limit.
        new DoorReader("00:11:22:33:44:55", roomKey(), 0x01, -50, -60, -70).advertise(-45);
        assertEquals("SUCCESS", doorResult());
        // the door-open status (220) reaches the backend, whose first opening restarts the service as checked in
        scan.withIntent(checkedInServiceStart()).startCommand(0, 2);
        // The restart with status 3 switches the title to checked in.
        assertEquals(GlobalApplication.getInstance().getString(R.string.foreground_rocket_checkin_done_title, room), notificationTitle(scan));
    }

    /** How the next reader session ended, as the app's ReaderConnectionHandler logs it; the clock runs meanwhile (the session's timeouts run on it). */
    private String doorResult() throws Exception {
        // Up to 500 rounds of 20 ms of real sleep plus 20 ms of looper time, so about 10 s, before
        // failing.
        for (int i = 0; i < 500; i++) {
            List<LogEntry> log = LogHub.INSTANCE.getLogEntries();
            while (logSeen < log.size()) {
                // Reading starts at logSeen, and logSeen moves past each entry read, so each
                // session's result is returned only once and the next call starts after it.
                Matcher closed = Pattern.compile("Bluetooth session closed\\. Reader: .*\\. Status: (\\w+)\\.").matcher(log.get(logSeen++).toString());
                if (closed.find()) return closed.group(1);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));  // the looper clock keeps up with the real one
        }
        throw new AssertionError("no reader session ended");
    }

    /** Waits until the scan service's thread has handled what the scans gave it. */
    private static void scansHandled(ServiceController<BleScanServiceImpl> scan) {
        // Idling the service's own HandlerThread looper runs the queued scan results; the thread
        // comes from the private serviceThread field.
        shadowOf(((HandlerThread) ReflectionHelpers.getField(scan.get(), "serviceThread")).getLooper()).idle();
    }

    /**
     * Used where the test expects MOBILE_KEY_NOT_FOUND from the phone.
     */
    private static final Oid ANOTHER_ROOM = new Oid(HexUtils.toBytes("2B0601040181E43801027F7F"));

    @Test
    public void doorsRefuseAMissingOrWrongKeyAndAKeyAlreadyInsideAndATapOpensOncePerApproach() throws Exception {
        setUpPhone();
        pushRocket(bookTonight("h201r1"), 0);
        waitFor(() -> scanAlarms().size() >= 3);
        ServiceController<BleScanServiceImpl> scan = checkInAlarmFires("101");
        Oid roomKey = roomKey();
        // A reader whose room key the phone doesn't hold.
        new DoorReader("00:11:22:33:44:01", ANOTHER_ROOM, 0x01, -50, -60, -70).advertise(-45);
        assertEquals("MOBILE_KEY_NOT_FOUND", doorResult());
        // After each session, scanning must resume before the next reader advertises.
        waitFor(MobileKeyJobsTest::scanning);
        DoorReader otherHotel = new DoorReader("00:11:22:33:44:02", roomKey, 0x01, -50, -60, -70);
        // A different masterKey with the right room key makes the session end as READER_FAILURE,
        // and the door-open broadcast is never sent.
        otherHotel.masterKey = new byte[16];
        otherHotel.advertise(-45);
        assertEquals("READER_FAILURE", doorResult());
        assertFalse(broadcast(HottelUtil.ACTION_SEOS_STATUS_DOOR_OPEN_RECEIVE));

        waitFor(MobileKeyJobsTest::scanning);
        DoorReader door = new DoorReader("00:11:22:33:44:03", roomKey, 0x01, -50, -60, -70);
        // With antiPassback set, the reader refuses the same key a second time.
        door.antiPassback = true;
        door.advertise(-45);
        assertEquals("SUCCESS", doorResult());
        checkedInServiceStart();
        waitFor(MobileKeyJobsTest::scanning);
        door.advertise(-45);  // still at the door: no second opening
        scansHandled(scan);
        // Staying in range brought no new connection.
        assertEquals(1, door.connections());
        Thread.sleep(1100);  // a reader's RSSI is averaged over the last second
        door.advertise(-90);  // gone from the door
        Thread.sleep(1100);  // a reader's RSSI is averaged over the last second
        door.advertise(-45);  // back: the reader lets the same key in only once
        assertEquals("READER_ANTI_PASSBACK", doorResult());
        // Two connections: the first opening and the refused return.
        assertEquals(2, door.connections());
    }

    @Test
    public void aTapOpensWithinTheAveragedRangeAndATwistOpensOnlyWhenTwisted() throws Exception {
        ServiceController<BleScanServiceImpl> scan = checkInAlarmFires("101");
        DoorReader tap = new DoorReader("00:11:22:33:44:10", ANOTHER_ROOM, 0x01, -50, -60, -70);
        tap.advertise(-70);  // -70, +5 for HIGH sensitivity: outside the -50 limit
        tap.advertise(-52);  // -46 after the scan boost, averaged with -70: -58 + 5
        scansHandled(scan);
        // No connection yet: the averaged readings are still outside the -50 limit.
        assertEquals(0, tap.connections());
        tap.advertise(-52);  // (-70 - 46 - 46) / 3 + 5 = -49
        assertEquals("MOBILE_KEY_NOT_FOUND", doorResult());
        assertEquals(1, tap.connections());

        waitFor(MobileKeyJobsTest::scanning);
        SensorManager sensors = GlobalApplication.getInstance().getSystemService(SensorManager.class);
        // The gyroscope is added to the SensorManager shadow before the twist reader appears.
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        DoorReader twist = new DoorReader("00:11:22:33:44:11", ANOTHER_ROOM, 0x02, -50, -60, -70);
        twist.advertise(-58);  // within the -60 motion range, held still
        scansHandled(scan);
        // Held still within range, a twist reader gets no connection.
        assertEquals(0, twist.connections());
        // After this gyroscope event, the next advertisement is taken as a twist and connects.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[]{0f, 6f, 0f}).build());
        twist.advertise(-58);
        assertEquals("MOBILE_KEY_NOT_FOUND", doorResult());
        assertEquals(1, twist.connections());
    }

    @Test
    public void aBadFragmentOrALostLinkEndsTheSessionAsACommunicationFailure() throws Exception {
        checkInAlarmFires("101");
        DoorReader faulty = new DoorReader("00:11:22:33:44:20", ANOTHER_ROOM, 0x01, -50, -60, -70);
        faulty.faultyFragment = new byte[]{0x20, 0x00};  // no such fragment type
        faulty.advertise(-45);
        // An unknown fragment type ends the session as a communication failure, not as a reader
        // failure.
        assertEquals("BLUETOOTH_COMMUNICATION_FAILED", doorResult());
        waitFor(MobileKeyJobsTest::scanning);
        DoorReader dropping = new DoorReader("00:11:22:33:44:21", ANOTHER_ROOM, 0x01, -50, -60, -70);
        dropping.dropLinkAfter = 1;  // after the Seos selection
        dropping.advertise(-45);
        assertEquals("BLUETOOTH_COMMUNICATION_FAILED", doorResult());
    }

    @Test
    public void scanningFollowsTheKeysAndTheScreen() throws Exception {
        ServiceController<BleScanServiceImpl> scan = checkInAlarmFires("101");
        GlobalApplication app = GlobalApplication.getInstance();
        // Screen off stops scanning once the main looper delivers the broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scanning());
        // The keyguard reports restricted input, so the screen coming on alone does not restart
        // scanning.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        scansHandled(scan);
        assertFalse(scanning());  // locked
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The user unlocking restarts scanning.
        waitFor(MobileKeyJobsTest::scanning);
        // A start with no available keys stops scanning.
        scan.withIntent(new Intent().putExtra("availableKeys", 0).putExtra("status", 1)).startCommand(0, 2);
        assertFalse(scanning());
    }

    @Test
    public void theForegroundNotificationTellsTheKeysStatus() {
        ServiceController<BleScanServiceImpl> scan = Robolectric.buildService(BleScanServiceImpl.class).create();
        // Statuses go to one service in turn, with start ids 1 to 8. For example, index 5 sends 2
        // after a stored 3, and the title stays the checked-in one.
        int[] statuses = {0, 1, 2, 6, 3, 2, 4, 3};
        // a stored check-in (3) or ready-to-check-out (4) outranks a lower status; the Bluetooth notice (6) isn't stored
        int[] titles = {R.string.foreground_rocket_loading_title, R.string.foreground_rocket_wait_title, R.string.foreground_rocket_title,
                R.string.dialog_title_bluetooth, R.string.foreground_rocket_checkin_done_title, R.string.foreground_rocket_checkin_done_title,
                R.string.foreground_rocket_ready_checkout_title, R.string.foreground_rocket_ready_checkout_title};
        for (int i = 0; i < statuses.length; i++) {
            scan.withIntent(new Intent().putExtra("status", statuses[i]).putExtra("room_number", "101")).startCommand(0, i + 1);
            assertEquals(GlobalApplication.getInstance().getString(titles[i], "101"), notificationTitle(scan));
        }
        // Status 5 ends the foreground state.
        scan.withIntent(new Intent().putExtra("status", 5)).startCommand(0, 9);  // checked out
        assertTrue(shadowOf(scan.get()).isForegroundStopped());
    }
}
