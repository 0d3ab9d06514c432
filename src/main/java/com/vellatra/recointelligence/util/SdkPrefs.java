/*
 * Keeps SDK state in two preference files. RegionPref maps a region's toString to the time it was
 * last reported and is used to suppress repeats for an hour. UserPref holds the app key, the
 * advertising id and a generated user id. All public methods synchronize on the single instance,
 * so the check-then-set steps within one method do not interleave.
 */
package com.vellatra.recointelligence.util;

import android.content.Context;

import com.vellatra.recointelligence.RecoConstants;
import com.vellatra.recointelligence.model.BeaconRegionInfo;

import java.util.Random;

public class SdkPrefs {

    private static SdkPrefs sInstance = null;

    private PrefsHelper regionPrefs = null;
    private PrefsHelper userPrefs = null;

    private SdkPrefs(Context context) {
        regionPrefs = new PrefsHelper(context, "RegionPref");
        userPrefs = new PrefsHelper(context, "UserPref");
    }

    /**
     * Draws each character uniformly from 62 letters and digits, so 12 characters give 62^12
     * possible ids.
     */
    private synchronized String generateRandomString(int stringLength) {
        Random rand = new Random();
        StringBuilder builder = new StringBuilder();
        String chemeralString = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

        for (int i = 0; i < stringLength; i++) {
            builder.append(chemeralString.charAt(rand.nextInt(chemeralString.length())));
        }

        return builder.toString();
    }

    /**
     * Uses the same lazy pattern as the other stores: the first context builds the instance and
     * later ones are ignored.
     */
    public static SdkPrefs getInstance(Context context) {
        if (sInstance == null) {
            synchronized (SdkPrefs.class) {
                if (sInstance == null) sInstance = new SdkPrefs(context);
            }
        }
        return sInstance;
    }

    public synchronized void clearSentRegionValues() {
        regionPrefs.clearAll();
    }

    public synchronized String getAdvertisingId() {
        // Returns an empty string when nothing has been stored.
        return userPrefs.get("advertisingId", "");
    }

    public synchronized String getAppkey() {
        return userPrefs.get("appkey", "");
    }

    /**
     * A null region reports true. For a region recorded 30 minutes ago, the difference is
     * 1,800,000 ms, under 3,600,000, so it counts as sent; after 61 minutes it does not. A missing
     * entry, a value of another type, or a time later than now reports false.
     */
    public synchronized boolean isAlreadySentRegion(BeaconRegionInfo region) {
        boolean isSent = true;

        if (region != null) {
            long val = -1l;

            try {
                val = regionPrefs.get(region.toString(), -1L);
            } catch (ClassCastException e) {
                val = -1l;
            }

            // A region counts as sent for one hour after it was recorded
            if (val != -1l && System.currentTimeMillis() >= val) {
                isSent = (System.currentTimeMillis() - val) < 3600000L;
            } else {
                isSent = false;
            }
        }

        return isSent;
    }

    public synchronized void removeSentRegionValue(BeaconRegionInfo region) {
        if (region != null) {
            regionPrefs.remove(region.toString());
        }
    }

    public synchronized void setAdvertisingId(String advertisingId) {
        userPrefs.set("advertisingId", advertisingId);
    }

    public synchronized void setAppkey(String appkey) {
        userPrefs.set("appkey", appkey);
    }

    /**
     * An existing id is reused and published to RecoConstants.USER_ID. A new 12-character id is
     * generated and stored only when none exists, so the id stays the same across restarts.
     */
    public synchronized void setRandomUserId() {
        if (userPrefs.contains("userid")) {
            String random = userPrefs.get("userid", null);
            RecoConstants.USER_ID = random;
        } else {
            String random = generateRandomString(12);
            RecoConstants.USER_ID = random;
            userPrefs.set("userid", random);
        }
    }

    public synchronized void setSentRegionValue(BeaconRegionInfo region) {
        if (region != null) {
            regionPrefs.set(region.toString(), System.currentTimeMillis());
        }
    }
}
