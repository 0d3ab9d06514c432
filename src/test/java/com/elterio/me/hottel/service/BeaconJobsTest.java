/*
 * Drives the beacon service under Robolectric. setUp enables Bluetooth LE and fine location,
 * starts a backend and a beacon-log HTTP server for each test, points the beaconlog.url property
 * and the backend API base at them, and creates the app's preferences; tearDown undoes these and
 * resets Parse. startService resumes RECOIntelligence with an appkey, then creates and starts the
 * service from the intent it queued. One test books a paid room, ranges the lobby beacon until the
 * backend logs a beacon call, then waits for the booking's status to reach 210. The other covers
 * appkey refusal, info broadcasts, the log host's replies and region-list parsing.
 */
package com.elterio.me.hottel.service;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.KeyServerTest;
import com.elterio.me.hottel.GlobalApplicationTest;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.server.HottelServerApi;
import com.google.gson.JsonObject;
import com.parse.ParseReset;
import com.vellatra.recointelligence.RECOIntelligence;
import com.vellatra.recointelligence.model.BeaconRegionInfo;
import com.vellatra.recointelligence.network.RequestSender;
import com.vellatra.recointelligence.network.ResponseListener;
import com.vellatra.recointelligence.network.log.RegionListLogRequest;
import com.vellatra.recosdk.RECOBeaconRegion;
import com.vellatra.recosdk.RECOBeacon;
import com.vellatra.recosdk.RECOBeaconManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import stubs.backend.BackendServer;
import stubs.backend.BeaconLogServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Arriving at the hotel (beacons): the beacon service behind the appkey check, the log host's and backend's stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplicationTest.OnDevice.class, instrumentedPackages = "com.parse")
public class BeaconJobsTest {
    /**
     * Used as the UUID of every beacon and region in these tests.
     */
    private static final String VENUE = "328228AD-CD49-4A58-B7BC-28D8D8A74E34";
    private Application app;
    private BackendServer backend;
    private BeaconLogServer logHost;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both the BLE feature and the fine-location permission are set before any service starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        backend = new BackendServer(0);
        logHost = new BeaconLogServer(0);
        // Cleared in tearDown before the servers stop, so no test sees another's log host.
        System.setProperty("beaconlog.url", logHost.url());
        HottelServerApi.setBaseUrl(backend.baseUrl());
        HottelUtil.createPreference(app);
    }

    @After
    public void tearDown() {
        System.clearProperty("beaconlog.url");
        logHost.stop();
        backend.stop();
        ParseReset.reset();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // At most 1000 rounds of 10 ms, roughly 10 s. done is evaluated before each round of
        // main-looper tasks and once more by the assertion.
        for (int i = 0; !done.call() && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private JsonObject post(String path, String json) throws Exception {
        // Reuses KeyServerTest's helper against this test's own backend.
        return KeyServerTest.send(backend, "POST", path, json);
    }

    /** As MainActivity starts it, but with the given appkey (the app's own is a placeholder the key check refuses). */
    private CustomRecoIntelligenceService startService(String appkey) {
        // resume queues a start of the service. getNextStartedService takes that intent, and
        // buildService creates the service and runs onStartCommand with flags 0 and start id 1.
        RECOIntelligence.getInstance(app, CustomRecoIntelligenceService.class, appkey).resume();
        return Robolectric.buildService(CustomRecoIntelligenceService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
    }

    @Test
    public void enteringTheLobbyCallsTheBackendAndReportsKeyStatus210() throws Exception {
        String userKey = post("user/login", "{\"user_id\":\"b1\",\"nickname\":\"Kim\"}").get("user_key").getAsString();
        // Booked for tonight by formatting today's date, so the service's status change applies to
        // today's booking.
        String pkey = KeyServerTest.bookPaid(backend, userKey, "h101r1", HottelUtil.getReservationFormat(new Date()), "s1");
        HottelUtil.getPreference().setPreferences("user_key", userKey);
        // The user key and purchase key are stored under the app's preference names. The backend
        // call checked below must carry this user key.
        HottelUtil.getPreference().setPreferences("preference_seos_key_purchase_key", pkey);

        // A 32-hex-digit appkey, which the key check accepts, unlike the placeholder used in the
        // other test.
        startService("0123456789abcdef0123456789abcdef");
        RECOBeacon lobby = new RECOBeacon(VENUE, 101, 1);
        // the venue is entered, its beacon ranged (the log host lists its info regions), then the lobby's region found
        await(() -> {
            // Ranged again on every round, because the venue must be entered and its info regions
            // listed before the lobby's region is matched.
            RECOBeaconManager.getInstance(app, true, true).beaconInRange(lobby);
            return !backend.beaconCalls().isEmpty();
        });
        Map<String, Object> call = backend.beaconCalls().get(0);
        assertEquals("h101", call.get("hotel_id"));
        assertEquals("로비", call.get("beacon_loc"));
        assertEquals(userKey, call.get("user_key"));
        // Polls user/info with one POST per round until today's first rocket booking reports
        // status 210.
        await(() -> post("user/info?user_key=" + userKey, "").getAsJsonArray("rocket_today").get(0).getAsJsonObject()
                .get("rocket_status").getAsInt() == 210);
        // Looks through the GAv4 log tag for a hit that carries both expected event parameters.
        assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(hit -> hit.msg.contains("&ec=비콘") && hit.msg.contains("&ea=호텔 역삼")));
    }

    @Test
    public void theKeyCheckTheLogRepliesAndTheInfoBranches() throws Exception {
        CustomRecoIntelligenceService refused = startService("YOUR_RECO_API_KEY");   // the app's placeholder key
        // With the placeholder appkey the service stops itself instead of running.
        assertTrue(shadowOf(refused).isStoppedBySelf());

        CustomRecoIntelligenceService service = startService("0123456789abcdef0123456789abcdef");
        // A reply without an info object sends no broadcast, so only the next call counts.
        service.onReceiveInfo(new JSONObject("{\"region_id\":1}"));   // no info: nothing is broadcast
        service.onReceiveInfo(new JSONObject("{\"info\":{\"hotel_id\":\"h201\",\"beacon_loc\":\"lobby\"}}"));
        // Only broadcasts with the beacon-scan action are kept, so other intents the app sent do
        // not change the count.
        List<Intent> seen = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> HottelUtil.ACTION_SEOS_STATUS_BEACON_SCAN_RECEIVE.equals(i.getAction())).collect(Collectors.toList());
        assertEquals(1, seen.size());
        assertEquals("lobby", seen.get(0).getStringExtra(HottelUtil.EXTRA_BEACON_SCAN_LOC));   // no desc: the beacon's place
        assertEquals("h201", seen.get(0).getStringExtra(HottelUtil.EXTRA_BEACON_SCAN_HOTEL_ID));

        List<Object> heard = new ArrayList<>();
        ResponseListener listener = new ResponseListener() {
            public void onReceiveRegion(ArrayList<BeaconRegionInfo> regions) {
                heard.add(regions.toString());
            }

            public void onReceiveInfo(BeaconRegionInfo region, JSONObject json) {
                heard.add(json);
            }

            public void onReceiveInfoFail(BeaconRegionInfo region) {
                heard.add(region);
            }
        };
        BeaconRegionInfo unknown = new BeaconRegionInfo(VENUE, (short) 101, (short) 9, "x");
        // Minor 9 is not known to the log host, which answers 404, so onReceiveInfoFail gets this
        // same region object.
        new RequestSender(app, listener).sendLog(5, unknown);   // a region the log host doesn't know: 404
        await(() -> heard.contains(unknown));
        // Major 7 is not at any venue on the log host, so onReceiveRegion gets an empty list,
        // recorded as [].
        new RequestSender(app, listener).sendLog(4, new BeaconRegionInfo(VENUE, (short) 7, (short) 1, "v"));   // no venue
        await(() -> heard.contains("[]"));

        heard.clear();
        // The handler is fed replies directly. Each result value is a JSON array held inside a
        // string.
        RegionListLogRequest regions = new RegionListLogRequest(4);
        regions.generateResponseHandler("", "v", listener).onSuccess("{\"result\":\"[{\\\"uuid\\\":\\\"U\\\"},"
                + "{\\\"uuid\\\":\\\"U\\\",\\\"major\\\":\\\"5\\\"},{\\\"uuid\\\":\\\"U\\\",\\\"major\\\":5,\\\"minor\\\":7}]\"}");
        // The second entry has no uuid, so the listener receives an empty list.
        regions.generateResponseHandler("", "v", listener).onSuccess("{\"result\":\"[{\\\"uuid\\\":\\\"U\\\"},{\\\"minor\\\":7}]\"}");
        // With no result key the listener is not called, which is why only two entries are heard.
        regions.generateResponseHandler("", "v", listener).onSuccess("{\"answer\":\"[]\"}");   // no result: no hook
        // Each entry is the list's toString, built from the regions' uuid|major|minor keys. The
        // string major 5 in the first reply is read like the number.
        assertEquals(List.of("[U|-1|-1, U|5|-1, U|5|7]", "[]"), heard);   // one bad entry drops them all

        // a region entered with unsigned 16-bit values above 32767 keeps them
        BeaconRegionInfo high = new BeaconRegionInfo(new RECOBeaconRegion(VENUE, 40000, 65000, "h"));
        // 65000 is stored as the short -536, and masking with 0xFFFF restores 65000 in the SDK
        // region.
        assertEquals(Integer.valueOf(65000), high.toRECOBeaconRegion().getMinor());
        // The JSON holds both parts unsigned, as toJSONString masks them.
        assertEquals(new JSONObject().put("uuid", VENUE).put("major", 40000).put("minor", 65000).toString(), high.toJSONString());
    }
}
