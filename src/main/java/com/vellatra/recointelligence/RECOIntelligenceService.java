/*
 * Abstract background service that app code subclasses to receive beacon content. onStartCommand
 * checks BLE support, the runtime permission on Android M and higher, the appkey stored in
 * preferences and the native configuration. Any failure is reported through onServiceError and the
 * service stops itself; on success it creates the RequestSender and binds a BeaconRegionMonitor.
 * Region enter and exit, found venue regions and found info regions each send a typed log. The
 * server's region list goes back to the monitor, and received info goes to the subclass's
 * onReceiveInfo, which may call sendNotification to schedule an alarm for
 * RECOIntelligenceReceiver.
 */
package com.vellatra.recointelligence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import com.vellatra.recointelligence.advertising.AdIdCallback;
import com.vellatra.recointelligence.advertising.AdIdFetchTask;
import com.vellatra.recointelligence.model.BeaconRegionInfo;
import com.vellatra.recointelligence.beacon.BeaconRegionListener;
import com.vellatra.recointelligence.beacon.BeaconRegionMonitor;
import com.vellatra.recointelligence.jni.RINative;
import com.vellatra.recointelligence.network.RequestSender;
import com.vellatra.recointelligence.network.ResponseListener;
import com.vellatra.recointelligence.util.Logger2;
import com.vellatra.recointelligence.util.SdkPrefs;
import com.vellatra.recointelligence.util.SdkUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RECOIntelligenceService extends Service implements AdIdCallback, BeaconRegionListener, ResponseListener {

    // Service
    private final String tag = this.getClass().getSimpleName();

    private BeaconRegionMonitor scanner;
    private RequestSender networkClient;
    private SdkPrefs sdkPreferences;
    private RINative nativeInterface;
    private String appkey = "";
    private String advertisingId = "";
    private AdIdFetchTask adIdTask;

    /**
     * Null-guarded because scanner only exists after a successful onStartCommand.
     */
    private void bindScanner() {
        Logger2.di(tag, "bindRecoService()");

        if (scanner != null) {
            scanner.bind();
        }
    }

    private int configure() {
        nativeInterface = RINative.getInstance();

        return nativeInterface.setConfiguration(appkey, RecoConstants.USER_ID, getAndroidId(), advertisingId, RecoConstants.SDK_VERSION);
    }

    private String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Called from onDestroy. A service stopped by a failed start check never created a scanner,
     * hence the null check.
     */
    private void tearDown() {
        Logger2.di(tag, "tearDown()");

        if (scanner != null) {
            scanner.unbind();
        }
    }

    @Override
    public void didEnterRegion(BeaconRegionInfo venueInfo) {
        Logger2.di(tag, "Sending an RI_ENTER log");
        // Log types sent by this service: 2 enter, 3 exit, 4 venue-region request, 5 info request.
        // These callbacks use networkClient, which is only set on the successful start path.
        networkClient.sendLog(2, venueInfo);
    }

    @Override
    public void didExitRegion(BeaconRegionInfo venueInfo) {
        Logger2.di(tag, "Sending an RI_EXIT log");
        networkClient.sendLog(3, venueInfo);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger2.di(tag, "onBind()");

        return null;
    }

    @Override
    public void onCreate() {
        Logger2.di(tag, "onCreate()");

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Logger2.di(tag, "onDestroy()");

        tearDown();

        super.onDestroy();
    }

    @Override
    public void onFoundInfoRegion(BeaconRegionInfo region) {
        Logger2.di(tag, "Sending an RI_REQUEST_INFO log");
        networkClient.sendLog(5, region);
    }

    @Override
    public void onFoundVenueRegion(BeaconRegionInfo region) {
        Logger2.di(tag, "Sending an RI_REQUEST_REGION log");
        networkClient.sendLog(4, region);
    }

    @Override
    public void onReceiveInfo(BeaconRegionInfo infoObject, JSONObject info) {
        Logger2.di(tag, "onReceiveInfo()");

        // Passes only the JSON to the subclass; the region object is not forwarded.
        onReceiveInfo(info);
    }

    protected abstract void onReceiveInfo(JSONObject info);

    @Override
    public void onReceiveInfoFail(BeaconRegionInfo infoObject) {
        Logger2.de(tag, "onReceiveInfoFail");

        // A failed info request removes this region's stored sent value from preferences.
        sdkPreferences.removeSentRegionValue(infoObject);
    }

    @Override
    public void onReceiveRegion(ArrayList<BeaconRegionInfo> venueRegionList) {
        Logger2.di(tag, "onReceiveRegion()");

        // The server's venue region list is handed to the monitor as its new set of regions.
        scanner.updateRegions(venueRegionList);
    }

    /**
     * Callback method for AsyncTask result
     *
     * @param id : retrieved advertising ID
     */
    @Override
    public void onRetrieveAdId(String id) {
        Logger2.di(tag, "onRetrieveAdId() with Id: " + id);

        advertisingId = id;
        sdkPreferences.setAdvertisingId(advertisingId);
        configure();
    }

    protected void onServiceError(int error) {
        Logger2.e(tag, "onServiceError - Error code: " + error);
    }

    /**
     * Checks run in a fixed order, and each failure calls onServiceError and stopSelf and returns
     * START_NOT_STICKY. No BLE gives 3, a missing runtime permission on Android M and higher gives
     * 4, an invalid stored appkey gives 1, and a nonzero configure status is passed on unchanged.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.di(tag, "onStartCommand()");

        // Check Bluetooth support
        if (!SdkUtils.isBleSupported(getApplicationContext())) {
            Logger2.e(tag, "BLE not supported");
            onServiceError(3);

            stopSelf();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !SdkUtils.isPermissionGranted(getApplicationContext())) { // Check runtime permission on Android Marshmallow and higher
            Logger2.e(tag, "Permission not granted");
            onServiceError(4);


            stopSelf();
        } else {
            sdkPreferences = SdkPrefs.getInstance(getApplicationContext());

            sdkPreferences.setRandomUserId();

            // The appkey comes from preferences written by RECOIntelligence.setAppkey, so the
            // service passes this check only after an app has created that instance with a valid
            // key.
            appkey = sdkPreferences.getAppkey();
            if (!SdkUtils.isAppkeyValid(appkey)) {
                Logger2.e(tag, "You MUST set a valid appkey when generating a RECOIntelligence instance.");
                Logger2.e(tag, "Service terminated.");
                onServiceError(1);

                stopSelf();
            } else {
                advertisingId = sdkPreferences.getAdvertisingId();
                if (advertisingId.length() == 0) {
                    adIdTask = new AdIdFetchTask(getApplicationContext(), this);
                    adIdTask.execute();
                }

                // If the ad ID fetch was just started, this first configure uses the empty ID;
                // onRetrieveAdId configures again once the ID arrives.
                int status = configure();
                if (status != 0) {
                    Logger2.e(tag, "Error during initialisation. Error code: " + status);
                    onServiceError(status);

                    stopSelf();
                } else {
                    // The client is created before the monitor is bound, since the scanner
                    // callbacks send their logs through networkClient.
                    networkClient = new RequestSender(getApplicationContext(), this);

                    scanner = new BeaconRegionMonitor(getApplicationContext(), this);
                    bindScanner();

                    // Sticky, so the system restarts the service after killing it, and the fresh
                    // onStartCommand repeats every check with a null intent.
                    return START_STICKY;
                }
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger2.di(tag, "onTaskRemoved()");

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Schedules the notification rather than posting it: the broadcast reaches
     * RECOIntelligenceReceiver after the delay given by info.n.
     */
    protected void sendNotification(JSONObject recoInfo, int iconResourceId, Class<?> targetActivityClass) {
        Logger2.di(tag, "sendNotification()");

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(getApplicationContext(), RECOIntelligenceReceiver.class);
        intent.putExtra("reco_info", recoInfo.toString());
        intent.putExtra("icon_id", iconResourceId);
        intent.putExtra("target_activity", targetActivityClass);

        // The request code comes from nanoTime truncated to int, so separate calls normally get
        // separate one-shot PendingIntents instead of replacing each other.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) System.nanoTime(), intent, PendingIntent.FLAG_ONE_SHOT);

        long quietDuration = 0;
        long triggerAt = System.currentTimeMillis();
        try {
            JSONObject info = recoInfo.getJSONObject("info");
            // info.n is in seconds. n = 30 gives 30000 ms and an alarm 30 s from now, and a
            // negative n adds nothing. A missing "info" or "n" throws, and the catch sets the
            // alarm for the current time.
            quietDuration = info.getLong("n") * 1000;
            triggerAt += (quietDuration >= 0) ? quietDuration : 0;

            am.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } catch (JSONException e) {
            e.printStackTrace();

            am.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }
}
