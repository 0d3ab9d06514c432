package com.elterio.me.hottel;

import android.content.Context;

import com.elterio.me.hottel.util.PreferenceHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * App-wide static helpers: the shared preference store, the server-synchronised clock, the
 * "datenum" date form the server takes, and request parameter cleaning.
 */
public class HottelUtil {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static PreferenceHelper preference;

    /**
     * Server time minus device time, as last reported by the server's time_sync.
     */
    private static long timeSyncGap;

    public static PreferenceHelper createPreference(Context context) {
        preference = new PreferenceHelper(context.getApplicationContext());
        return preference;
    }

    /**
     * Null until createPreference has run.
     */
    public static PreferenceHelper getPreference() {
        return preference;
    }

    public static void saveTimeSyncGap(long serverTime) {
        timeSyncGap = serverTime - System.currentTimeMillis();
    }

    public static long getCurrentSyncTime() {
        return System.currentTimeMillis() + timeSyncGap;
    }

    /**
     * Now by the server's clock, in a new Calendar that the caller may change.
     */
    public static Calendar getToday() {
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(getCurrentSyncTime());
        return today;
    }

    /**
     * The "datenum" form of a day, e.g. 20240131.
     */
    public static String getReservationFormat(Date date) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
    }

    /**
     * Midnight of a "datenum" day, or null when the text is not one.
     */
    public static Date getReservationDate(String datenum) {
        try {
            return new SimpleDateFormat("yyyyMMdd", Locale.US).parse(datenum);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Whole days from start to end; negative when end comes first.
     */
    public static int daysBetween(Date start, Date end) {
        return (int) ((end.getTime() - start.getTime()) / DAY_MILLIS);
    }

    /**
     * Won amount with thousands separators, e.g. 120000 gives "120,000".
     */
    public static String convertCurrency(long amount) {
        return String.format(Locale.US, "%,d", amount);
    }

    /**
     * A copy of the request parameters without the entries whose key or value is null.
     */
    public static HashMap<String, String> checkHashMapParams(Map<String, String> params) {
        HashMap<String, String> checked = new HashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                checked.put(entry.getKey(), entry.getValue());
            }
        }
        return checked;
    }
}
