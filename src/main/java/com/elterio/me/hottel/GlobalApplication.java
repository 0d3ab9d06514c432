/*
 * Application object that starts the program's SDKs and keeps process-wide services. onCreate sets
 * the static instance, the server base URL and the analytics id, then starts Branch, Parse, Kakao,
 * Facebook and Account Kit, and builds the mobile-keys manager only when the device can use it.
 * Other code reaches the Volley request queue, the Analytics trackers and the mobile-keys facade
 * through getInstance. The queue and the trackers are built lazily on first request and then
 * reused.
 */
package com.elterio.me.hottel;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.facebook.accountkit.AccountKit;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.kakao.auth.KakaoSDK;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseInstallation;
import com.elterio.me.hottel.auth.KakaoSdkAdapter;
import com.elterio.me.hottel.bluetooth.MobileKeysManager;
import com.elterio.me.hottel.server.HottelServerApi;

import io.branch.referral.Branch;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class GlobalApplication extends MultiDexApplication {

    /**
     * Set in onCreate, so getInstance returns null for code that runs before the application is
     * created.
     */
    private static GlobalApplication instance;

    /**
     * Set from outside through setCurrentActivity. Volatile, so a write on one thread is seen by
     * readers on others.
     */
    private static volatile Activity currentActivity = null;

    private RequestQueue mRequestQueue;

    public static final String TAG = GlobalApplication.class.getSimpleName();
    private static String gaTrackId;

    /**
     * Caches one Tracker per type, so each type is built once and then reused.
     */
    private HashMap<AnalyticsTracker.TrackerType, Tracker> trackers = new HashMap<AnalyticsTracker.TrackerType, Tracker>();

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static synchronized GlobalApplication getInstance() {
        return instance;
    }

    public static void setCurrentActivity(Activity currentActivity) {
        GlobalApplication.currentActivity = currentActivity;
    }

    private MobileKeysManager mobileKeysApi;

    /**
     * An empty or null tag falls back to TAG, so cancelPendingRequests(TAG) also cancels these
     * requests.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * MultiDex.install runs here, before onCreate, so classes in secondary dex files can be loaded
     * by the code in onCreate.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Does nothing if no request was ever queued, because the queue is only created by
     * getRequestQueue.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Returns null when onCreate found SEOS unusable.
     */
    public MobileKeysManager getMobileKeysApiFacade() {
        return mobileKeysApi;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * APP_TRACKER uses the id read from resources in onCreate, and every other type is built from
     * the ecommerce tracker XML. Both kinds enable advertising-id collection and exception
     * reporting before they are cached.
     */
    public synchronized Tracker getTracker(AnalyticsTracker.TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics instance = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == AnalyticsTracker.TrackerType.APP_TRACKER) {
                t = instance.newTracker(gaTrackId);
            } else {
                t = instance.newTracker(R.xml.ecommerce_tracker);
            }

            t.enableAdvertisingIdCollection(true);
            t.enableExceptionReporting(true);

            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so any code that calls getInstance during the SDK setup below gets this
        // object.
        instance = this;

        HottelServerApi.setBaseUrl(getString(R.string.server_base_url));

        gaTrackId = getString(R.string.ga_track_id);

        Branch.getAutoInstance(this);

        Parse.enableLocalDatastore(this);

        Parse.initialize(new Parse.Configuration.Builder(getApplicationContext())
                .applicationId(getString(R.string.parse_app_id))
                .clientKey("")
                .server(getString(R.string.parse_server_url))
                .build()
        );

        // Saves the device installation record in the background and sets the default ACL that new
        // Parse objects will get.
        ParseInstallation.getCurrentInstallation().saveInBackground();
        ParseACL defaultACL = new ParseACL();
        defaultACL.setPublicReadAccess(true);
        defaultACL.setPublicWriteAccess(true);
        ParseACL.setDefaultACL(defaultACL, true);

        KakaoSDK.init(new KakaoSdkAdapter());

        FacebookSdk.sdkInitialize(getApplicationContext());

        AccountKit.initialize(getApplicationContext());

        // Seos api
        if (HottelUtil.checkSEOSUsable(this)) {
            mobileKeysApi = MobileKeysManager.getInstance(this);
        }
    }

    /**
     * Logs the Base64 of the SHA digest of each signing certificate of the package. A missing
     * package or algorithm only prints a stack trace.
     */
    public void printKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.elterio.me.hottel",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = new String(Base64.encode(md.digest(), 0));
                Log.e("SHA: ", hashKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
}
