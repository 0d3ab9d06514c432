/*
 * Runs the key library's endpoint setup, update, startup migration and uninstall jobs through
 * MobileKeys against two local HTTP servers started once per class: the key server and a backend
 * wired to it. A system property points tsm.url.PROD at the local key server. Each test builds a
 * fresh MobileKeys from SoftMobileKeysFactory, whose secure element keeps its file system in
 * memory and answers uninstall as asynchronous by parking the parameters in a static field. Every
 * job reports through one callback that sets done and failure. finish pumps the main looper until
 * done and then clears done, so jobs must be awaited one at a time. The static send and bookPaid
 * helpers also drive the backend from other test classes.
 */
package com.assaabloy.mobilekeys.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import app.secure.ApduConnection;
import app.secure.KeyBlockProvider;
import app.secure.MobileSecureElement;
import app.secure.SecureBlob;
import app.secure.SecureKeyStore;
import app.secure.SeosCardSimulator;
import com.assaabloy.mobilekeys.api.internal.AbstractMobileKeysFactory;
import com.assaabloy.mobilekeys.api.internal.async.AndroidAsyncTaskRunner;
import com.assaabloy.mobilekeys.api.internal.async.AsyncTaskRunner;
import com.assaabloy.mobilekeys.api.internal.device.AndroidDeviceHelper;
import com.assaabloy.mobilekeys.api.internal.device.DeviceHelperFactory;
import com.assaabloy.mobilekeys.api.internal.http.CommandQueueAndroidPreferencesImpl;
import com.assaabloy.mobilekeys.api.internal.http.SetupCommandQueueItem;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;
import com.assaabloy.mobilekeys.api.internal.statistics.EventManager;
import com.assaabloy.mobilekeys.api.internal.statistics.EventManagerMixpanelImpl;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import stubs.backend.BackendServer;
import stubs.tsm.TsmServer;

/** The key library's jobs through MobileKeys, built as the app builds it, against the key server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS server can't take Conscrypt as its first provider
public class KeyServerTest {

    /**
     * Created on port 0 and reached only through baseUrl, so its port is not fixed in the test.
     */
    private static TsmServer tsm;
    /**
     * Static because the connection built inside the factory writes it and the test reads it. It
     * holds the parameters of the most recent asynchronous uninstall.
     */
    private static AsynchronousUninstallParameters pendingUninstall;
    private static BackendServer backend;
    private MobileKeys mobileKeys;
    /**
     * Set only by the failure callback. finish returns it but does not clear it.
     */
    private MobileKeysException failure;
    private boolean done;
    /**
     * Shared by every job in a test. Either outcome sets done, which is what finish waits on.
     */
    private final MobileKeysCallback callback = new MobileKeysCallback() {
        @Override
        public void handleMobileKeysTransactionCompleted() {
            done = true;
        }

        @Override
        public void handleMobileKeysTransactionFailed(MobileKeysException e) {
            failure = e;
            done = true;
        }
    };

    @BeforeClass
    public static void startServers() throws Exception {
        tsm = new TsmServer(0);
        // The backend is handed the key server so that bookings made through it reach the same key
        // server the library talks to.
        backend = new BackendServer(0, tsm);
        // Set for the whole class and cleared in stopServers after both servers are stopped.
        System.setProperty("tsm.url.PROD", tsm.baseUrl());
    }

    @AfterClass
    public static void stopServers() {
        System.clearProperty("tsm.url.PROD");
        backend.stop();
        tsm.stop();
    }

    /**
     * SoftAndroidMobileKeysFactory's parts, but the soft secure element keeps its file system in memory:
     * SecureKeyStore's preference names are hidden strings that read empty here (README).
     */
    public static final class SoftMobileKeysFactory extends AbstractMobileKeysFactory {
        /**
         * The Robolectric application, used for preferences, events and the secure key store.
         */
        private final Context context = RuntimeEnvironment.getApplication();

        public SoftMobileKeysFactory() {
            // HCE is off, so the factory's createSecureElementApplet provides the element.
            super(new ApiConfiguration.ApiConfigurationBuilder().setApplicationId("AAH-HOT").setApplicationDescription("Hottel")
                    .setUseHce(false).build(), new AndroidDeviceHelper(RuntimeEnvironment.getApplication()));
        }

        @Override
        protected AsyncTaskRunner createAsynchTaskRunner() {
            return new AndroidAsyncTaskRunner();
        }

        @Override
        protected EventManager createEventManager() {
            return new EventManagerMixpanelImpl(context, DeviceHelperFactory.getDeviceHelper(), apiConfiguration().applicationId());
        }

        @Override
        protected Queue<SetupCommandQueueItem> createSeosTsmCommunicationQueue() {
            // The setup command queue lives in the application's preferences, which Robolectric
            // starts empty for each test.
            return new CommandQueueAndroidPreferencesImpl(context);
        }

        @Override
        protected SecureElementApplet createSecureElementApplet() {
            // kept in memory, so it needs no transport to the stored secret
            SecureKeyStore store = new SecureKeyStore(context, null) {
                private byte[] image;

                @Override
                public void writeChunk(byte[] payload, short size) {
                    image = payload;
                }

                @Override
                public SecureBlob loadKeyMaterial() {
                    return new SecureBlob(image, image == null ? 0 : (short) image.length, null);
                }

                @Override
                public void flush() {
                    // Discards the image, so the next load yields an empty blob, as on a fresh
                    // element.
                    image = null;
                }
            };
            // its uninstall finishes later, as that of a secure element the caller hands in may: the caller acknowledges it
            return new MobileSecureElement(new ApduConnection(new SeosCardSimulator(new KeyBlockProvider()), store) {
                @Override
                public synchronized UninstallResult uninstall(AsynchronousUninstallParameters parameters) {
                    pendingUninstall = parameters;
                    return UninstallResult.ASYNCHRONOUS;
                }
            }, store).createApplet(false);
        }
    }

    @Before
    public void buildMobileKeys() throws Exception {
        // A new factory per test gives a new in-memory store and a new element, so no keys carry
        // over between tests.
        mobileKeys = new SoftMobileKeysFactory().getMobileKeys();
    }

    /** The callback comes on the main looper once the task is done: its failure, if any. */
    private MobileKeysException finish() throws Exception {
        // At most 3000 rounds of 10 ms, roughly 30 s. idle runs the tasks queued on the main
        // looper, where the callback is delivered.
        for (int i = 0; !done && i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done);
        // Cleared so the next job in the same test is awaited afresh. The returned failure may be
        // left from an earlier job if this one succeeded.
        done = false;
        return failure;
    }

    private void await() throws Exception {
        assertNull(finish());
    }

    private String setUpPhone(String invitationCode) throws Exception {
        // Completion is awaited and must report no failure. The code is returned so a test can
        // later address this endpoint on the key server.
        mobileKeys.endpointSetup(callback, invitationCode);
        await();
        return invitationCode;
    }

    private static String newInvitationCode() {
        // 32 uppercase hex digits without dashes. Only the first 15 are used.
        String random = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        // A leading 0 followed by groups of 3, 4, 4 and 4 digits yields four dash-separated groups
        // of four characters, such as 0ABC-DEF1-2345-6789.
        return "0" + random.substring(0, 3) + "-" + random.substring(3, 7) + "-" + random.substring(7, 11) + "-" + random.substring(11, 15);
    }

    private List<MobileKey> update() throws Exception {
        // Runs an endpoint update, waits for it to succeed, then reads the keys the element now
        // holds.
        mobileKeys.endpointUpdate(callback, null);
        await();
        return mobileKeys.listMobileKeys();
    }

    /** Sends json to the backend replacement and returns its JSON answer. */
    public static JsonObject send(BackendServer backend, String method, String path, String json) throws Exception {
        // The path is appended to baseUrl as given, so callers pass it without a leading slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        // Output is enabled for every method, so even an empty json string is sent as a body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws an IOException here for an error status, so a failing backend
        // call fails the test instead of returning.
        try (InputStream in = connection.getInputStream()) {
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        }
    }

    /** The user's rocket booking of room for the night of date (yyyyMMdd) with a new card, paid, for the phone set up as setupId; returns its purchase key. */
    public static String bookPaid(BackendServer backend, String userKey, String room, String date, String setupId) throws Exception {
        // The backend's answer carries the new card's id under message.
        String card = send(backend, "POST", "card", "{\"user_key\":\"" + userKey + "\",\"number\":\"4111111111111111\",\"month\":\"12\",\"year\":\"39\"}")
                .get("message").getAsString();
        // The date goes in as tomorrow, and the setup id ties the purchase to that phone's
        // endpoint. The answer's pkey identifies the purchase.
        String pkey = send(backend, "POST", "payment/check", "{\"user_key\":\"" + userKey + "\",\"room_id\":\"" + room + "\",\"tomorrow\":\""
                + date + "\",\"card_id\":\"" + card + "\",\"rocket_setupid\":\"" + setupId + "\"}").get("pkey").getAsString();
        // The purchase is marked paid on the backend directly, so no payment step runs.
        backend.setPaid(pkey, true);
        return pkey;
    }

    @Test
    public void setupPersonalisesThePhone() throws Exception {
        assertFalse(mobileKeys.isEndpointSetupComplete());
        setUpPhone(newInvitationCode());
        assertTrue(mobileKeys.isEndpointSetupComplete());
        // The endpoint id is numeric and positive once setup has succeeded.
        assertTrue(Long.parseLong(mobileKeys.getEndpointInfo().getEndpointId()) > 0);
    }

    @Test
    public void aPaidRocketBookingIssuesItsRoomKey() throws Exception {
        String userKey = send(backend, "POST", "user/login", "{\"user_id\":\"k1\",\"nickname\":\"Kim\"}").get("user_key").getAsString();
        // The invitation comes from the backend for endpoint setup-k1, the same setup id the
        // booking below uses, so the room key is issued to this phone.
        setUpPhone(send(backend, "POST", "seos/invitation", "{\"endpointId\":\"setup-k1\"}").get("invitationCode").getAsString());
        String pkey = bookPaid(backend, userKey, "h101r1", "20300104", "setup-k1");

        MobileKey key = update().get(0);
        // The label joins the room number with the purchase key. The card number 1 and the dates
        // come from the booking.
        assertEquals("101:" + pkey, key.getLabel());
        assertEquals("1", key.getCardNumber());
        assertEquals(2030, key.getBeginDate().get(Calendar.YEAR));
        // The key begins in the booked night's year and ends on the next day of the month.
        assertEquals(5, key.getEndDate().get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void anUpdatedKeyChangesAndARevokedKeyDisappears() throws Exception {
        String code = setUpPhone(newInvitationCode());
        // Issues straight on the key server for the endpoint with this invitation code. Reissuing
        // the same purchase id p1 with another label replaces the key rather than adding a second
        // one.
        tsm.issue(code, "p1", "305:p1", 1893456000000L, 1893542400000L, "1");
        assertEquals("305:p1", update().get(0).getLabel());
        tsm.issue(code, "p1", "306:p1", 1893456000000L, 1893542400000L, "1");
        assertEquals("306:p1", update().get(0).getLabel());
        tsm.revoke(code, "p1");
        // After a revoke, the next update leaves the element with no keys.
        assertTrue(update().isEmpty());
    }

    @Test
    public void startupMigratesThePhoneToANewAccessToken() throws Exception {
        setUpPhone(newInvitationCode());
        // The migration flag is set on the device helper the factory registered, so the startup
        // job migrates the endpoint before the update.
        DeviceHelperFactory.getDeviceHelper().setMigrationNeeded(true);
        mobileKeys.applicationStartup(callback, null);
        await();
        assertTrue(update().isEmpty());
    }

    @Test
    public void anAsynchronousUninstallIsAcknowledgedByItsCaller() throws Exception {
        String code = setUpPhone(newInvitationCode());
        // Queues an uninstall for this endpoint on the key server, which the next update carries
        // to the element.
        tsm.uninstall(code);
        mobileKeys.endpointUpdate(callback, null);
        // finish returns a non-null exception here, since its error code is read, and that code is
        // null. The parameters are now parked in pendingUninstall.
        assertNull(finish().getErrorCode()); // handed to the secure element, not yet acknowledged
        // The parked content is JSON whose commandStatus reports the uninstall as done on the
        // element side.
        assertEquals("OK", new Gson().fromJson(pendingUninstall.content(), JsonObject.class).get("commandStatus").getAsString());
        // Acknowledging removes the endpoint on the server, so the following update fails with
        // INTERNAL_ERROR.
        AsynchronousUninstallHelper.acknowledgeUninstall(pendingUninstall);
        mobileKeys.endpointUpdate(callback, null);
        assertEquals(MobileKeysErrorCode.INTERNAL_ERROR, finish().getErrorCode()); // the server no longer knows the endpoint

        // A second acknowledgement of the same parameters is refused with UNKNOWN_ERROR.
        try {
            AsynchronousUninstallHelper.acknowledgeUninstall(pendingUninstall);
            fail();
        } catch (MobileKeysException e) {
            assertEquals(MobileKeysErrorCode.UNKNOWN_ERROR, e.getErrorCode());
        }
        // A tsm.publicKey value that is not the server's key makes the acknowledgement fail as a
        // communication error. The property is cleared in finally so later tests see the real key.
        System.setProperty("tsm.publicKey", "30820122");
        try {
            AsynchronousUninstallHelper.acknowledgeUninstall(pendingUninstall);
            fail();
        } catch (MobileKeysException e) {
            assertEquals(MobileKeysErrorCode.SERVER_COMMUNICATION_FAILED, e.getErrorCode());
        } finally {
            System.clearProperty("tsm.publicKey");
        }
    }

    @Test
    public void aKeyServerWithoutThePinnedKeyIsRefused() throws Exception {
        // The same pinned-key value makes endpoint setup fail with SERVER_COMMUNICATION_FAILED,
        // and the finally block restores the default for the other tests.
        System.setProperty("tsm.publicKey", "30820122");
        try {
            mobileKeys.endpointSetup(callback, newInvitationCode());
            assertEquals(MobileKeysErrorCode.SERVER_COMMUNICATION_FAILED, finish().getErrorCode());
        } finally {
            System.clearProperty("tsm.publicKey");
        }
    }
}
