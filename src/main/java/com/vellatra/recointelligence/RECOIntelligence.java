/*
 * Singleton entry point an app uses to start the SDK. Construction saves the context, service
 * class and appkey (the appkey also into preferences), then passes the appkey,
 * RecoConstants.USER_ID, the Android ID, the stored advertising ID and the SDK version to
 * RINative. When no advertising ID is stored yet, an AdIdFetchTask runs, and onRetrieveAdId saves
 * the result and configures again. resume starts the app's RECOIntelligenceService subclass if it
 * isn't running, pause sends a type-1 log, and checkInfo reports and clears the info extra that a
 * tapped notification puts on an activity's intent.
 */
package com.vellatra.recointelligence;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.vellatra.recointelligence.advertising.AdIdCallback;
import com.vellatra.recointelligence.advertising.AdIdFetchTask;
import com.vellatra.recointelligence.model.BeaconRegionInfo;
import com.vellatra.recointelligence.jni.RINative;
import com.vellatra.recointelligence.network.RequestSender;
import com.vellatra.recointelligence.network.ResponseListener;
import com.vellatra.recointelligence.util.Logger2;
import com.vellatra.recointelligence.util.SdkPrefs;
import com.vellatra.recointelligence.util.SdkUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class RECOIntelligence implements AdIdCallback, ResponseListener {

    /**
     * Set once under the class lock in getInstance and then kept for the life of the process, so
     * later calls reuse it.
     */
    private static RECOIntelligence instance = null;
    private Context context;
    // Service management
    private final String tag = this.getClass().getSimpleName();
    private RequestSender networkClient;
    private SdkPrefs sdkPreferences;
    private Class<?> serviceClass;
    private RINative nativeInterface;
    private String appkey = "";
    private String advertisingId = "";
    private AdIdFetchTask adIdTask;

    private RECOIntelligence(Context context, Class<?> serviceClass, String appkey) {
        Logger2.di(tag, "RECOIntelligence()");

        initContext(context);
        setServiceClass(serviceClass);
        setAppkey(appkey);

        // Runs before configure, which hands RecoConstants.USER_ID to the native layer.
        sdkPreferences.setRandomUserId();

        // A nonzero status is only logged, and the instance is still returned to the caller.
        int status = configure();
        if (status != 0) {
            Logger2.e(tag, "Error during initialisation. Error code: " + status);
        }
    }

    private void startBackgroundScanning() {
        Logger2.di(tag, "startBackgroundScanning");

        // The service class must be RECOIntelligenceService or a subclass, or nothing starts.
        // Starting only when the service isn't running avoids a repeated onStartCommand on every
        // resume.
        if (!isServiceValid()) {
            Logger2.e(tag, "Not a valid RECOIntelligence service. You MUST extend RECOIntelligenceService");
        } else if (!SdkUtils.isBackgroundServiceRunning(context, serviceClass)) {
            Logger2.di(tag, "Currently not running. Starting background service...");
            Intent serviceIntent = new Intent(context.getApplicationContext(), serviceClass);
            context.startService(serviceIntent);
        }
    }

    private void initContext(Context context) {
        this.context = context;

        sdkPreferences = SdkPrefs.getInstance(this.context);

        advertisingId = sdkPreferences.getAdvertisingId();
        // An empty stored ID means none has been fetched yet. The fetch is asynchronous, so
        // configure in the constructor first runs with the empty ID, and onRetrieveAdId
        // reconfigures later.
        if (advertisingId.length() == 0) {
            adIdTask = new AdIdFetchTask(this.context, this);
            adIdTask.execute();
        }

        networkClient = new RequestSender(this.context, this);
    }

    private void setServiceClass(Class<?> serviceClass) {
        this.serviceClass = serviceClass;
    }

    private void setAppkey(String appkey) {
        this.appkey = appkey;
        if (!SdkUtils.isAppkeyValid(this.appkey)) {
            Logger2.e(tag, "You MUST set a valid appkey when generating a RECOIntelligence instance.");
        }
        // The appkey is saved even when invalid; the background service reads it back from
        // preferences and stops itself if it fails the same check.
        sdkPreferences.setAppkey(this.appkey);
    }

    private boolean isServiceValid() {
        // A null class counts as invalid.
        return serviceClass == null ? false : RECOIntelligenceService.class.isAssignableFrom(serviceClass);
    }

    private int configure() {
        nativeInterface = RINative.getInstance();
        // Returns the native status code; the constructor treats 0 as success.
        return nativeInterface.setConfiguration(appkey, RecoConstants.USER_ID, getAndroidId(), advertisingId, RecoConstants.SDK_VERSION);
    }

    private String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Every call, including the first, re-runs initContext, setServiceClass and setAppkey with the
     * given arguments, so the latest caller's context and appkey win. The native configuration is
     * not repeated here, only in the constructor and in onRetrieveAdId.
     */
    public static RECOIntelligence getInstance(Context context, Class<?> serviceClass, String appkey) {
        // set singleton object
        if (instance == null) {
            synchronized (RECOIntelligence.class) {
                if (instance == null) {
                    instance = new RECOIntelligence(context, serviceClass, appkey);
                }
            }
        }

        // re-initialise fields with new parameter values
        instance.initContext(context);
        instance.setServiceClass(serviceClass);
        instance.setAppkey(appkey);

        return instance;
    }

    /**
     * Sends an info-open log for the RECO info carried by the intent, then removes that extra
     * from the intent.
     *
     * @param intent : intent in the activity with RECOIntelligenceInfo extra data.
     */
    public void checkInfo(Intent intent) {
        Logger2.di(tag, "checkInfo()");

        JSONObject infoData = null;
        try {
            // A missing extra or text that isn't JSON makes this throw, and the method returns
            // without sending a log or changing the intent.
            infoData = new JSONObject(intent.getStringExtra("RECOIntelligenceInfo"));
        } catch (Exception e) {
            // Intent does not have valid RECO info
            return;
        }

        // Type 6 is the info-open log. Without BLE support nothing is sent, but the extra is still
        // removed.
        if (SdkUtils.isBleSupported(context)) {
            networkClient.sendLog(6, infoData);
        }

        // Removing the extra stops a later checkInfo on the same intent from sending the log
        // twice.
        intent.removeExtra("RECOIntelligenceInfo");
    }

    public String getSdkVersion() {
        return RecoConstants.SDK_VERSION_STRING;
    }

    /**
     * These network callbacks are empty here; RECOIntelligenceService implements them with real
     * handling.
     */
    @Override
    public void onReceiveRegion(ArrayList<BeaconRegionInfo> uuidList) {

    }

    @Override
    public void onReceiveInfo(BeaconRegionInfo discoveredUuidObject, JSONObject jsonObject) {

    }

    @Override
    public void onReceiveInfoFail(BeaconRegionInfo discoveredUuidObject) {

    }

    public void pause() {
        Logger2.di(tag, "pause()");

        if (SdkUtils.isBleSupported(context)) {
            Logger2.di(tag, "Sending an RI_FINISH Log");
            // Type 1 is the finish log and is sent with no payload.
            networkClient.sendLog(1, null);
        }
    }

    public void resume() {
        Logger2.di(tag, "resume()");

        startBackgroundScanning();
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
        // Reconfigures so the native layer gets the newly fetched ID instead of the empty one used
        // at construction.
        configure();
    }

}
