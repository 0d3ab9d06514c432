/*
 * Remembers beacon regions across runs by storing, per region, a key of uuid, major and minor
 * joined with | and the time it was saved in milliseconds. loadPreviousRegions rebuilds regions
 * from keys saved within the last 12 hours and deletes older ones. saveRegion and removeRegion
 * build keys the same way, so lookups match. One instance per process is backed by the
 * RegionListPref file.
 */
package com.vellatra.recointelligence.util;

import android.content.Context;

import com.vellatra.recosdk.RECOBeaconRegion;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class RegionListStore {

    private final String TAG = this.getClass().getSimpleName();
    private static RegionListStore sInstance = null;
    private PrefsHelper regionPrefs = null;

    private RegionListStore(Context context) {
        regionPrefs = new PrefsHelper(context, "RegionListPref");
    }

    /**
     * Splits on a literal |, because a bare | is regex alternation and would split between every
     * character. Keys of one, two or three parts become a region with uuid only, with major, or
     * with major and minor. Any other count returns null, which the caller skips. U|12|5 yields
     * the tokens U, 12 and 5.
     */
    private RECOBeaconRegion convertToRegion2(String uuid, String key) {
        String[] token = key.split("[|]");
        RECOBeaconRegion region = null;
        Logger2.di(TAG, "convertToRegion(): " + key);

        switch (token.length) {
            case 1:
                region = new RECOBeaconRegion(token[0], uuid);
                break;
            case 2:
                region = new RECOBeaconRegion(token[0], Integer.valueOf(token[1]), uuid);
                break;
            case 3:
                region = new RECOBeaconRegion(token[0], Integer.valueOf(token[1]), Integer.valueOf(token[2]), uuid);
                break;
        }

        return region;
    }

    /**
     * The first caller's context builds the store; contexts passed in later calls are ignored.
     */
    public static RegionListStore getInstance(Context context) {
        if (sInstance == null) {
            synchronized (RegionListStore.class) {
                if (sInstance == null) {
                    sInstance = new RegionListStore(context);
                }
            }
        }
        return sInstance;
    }

    public void clearAll() {
        regionPrefs.clearAll();
    }

    public HashSet<RECOBeaconRegion> loadPreviousRegions() {
        Logger2.di(TAG, "loadPreviousRegions()");

        HashSet<RECOBeaconRegion> regions = new HashSet<RECOBeaconRegion>();
        Set<String> keys = regionPrefs.getAllKeys();

        for (String key : keys) {
            Logger2.di(TAG, "key = " + key);
            long timestamp = regionPrefs.get(key, -1L);
            long diff = System.currentTimeMillis() - timestamp;
            // Saved regions are reused for up to 12 hours; older entries are dropped
            if (diff <= 43200000L && timestamp >= 0l) {
                // An entry saved 13 hours ago has diff 46,800,000 ms, which exceeds 43,200,000, so
                // it is removed; a negative timestamp is removed too. Restored regions get the
                // same 10-second expiration as freshly received ones.
                RECOBeaconRegion region = convertToRegion2(key, key);
                if (region != null) {
                    region.setRegionExpirationTimeMillis(10000L);
                    regions.add(region);
                    Logger2.di(TAG, "prev region + " + region.getUniqueIdentifier());
                }
            } else {
                // Removing during the loop is allowed because keys is a copy, not a live view of
                // the preferences.
                regionPrefs.remove(key);
            }
        }

        return regions;
    }

    public void removeRegion(RECOBeaconRegion region) {
        String key = region.getProximityUuid();
        Integer major = region.getMajor();
        Integer minor = region.getMinor();

        if (major != null) {
            key += "|" + major;
        }
        if (minor != null) {
            key += "|" + minor;
        }

        regionPrefs.remove(key);
    }

    public void saveRegion(RECOBeaconRegion region) {
        String key = region.getProximityUuid();
        Integer major = region.getMajor();
        Integer minor = region.getMinor();

        if (major != null) {
            key += "|" + major;
        }
        if (minor != null) {
            key += "|" + minor;
        }

        // Saving an existing key overwrites its timestamp, which restarts its 12-hour window.
        long timestamp = System.currentTimeMillis();
        regionPrefs.set(key, timestamp);
    }

    /**
     * Each region is committed separately, one write per region.
     */
    public void saveRegions(Collection<RECOBeaconRegion> regions) {
        for (RECOBeaconRegion region : regions) {
            saveRegion(region);
        }
    }
}
