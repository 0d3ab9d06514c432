package com.elterio.me.hottel;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.elterio.me.hottel.util.PreferenceHelper;
import com.google.android.gms.maps.model.LatLng;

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

    public static final String ACTION_REVIEW = "com.elterio.me.hottel.ACTION_REVIEW";
    public static final String ACTION_INVITE = "com.elterio.me.hottel.ACTION_INVITE";
    public static final String ACTION_PURCHASE_CHECK = "com.elterio.me.hottel.ACTION_PURCHASE_CHECK";
    public static final String ACTION_PURCHASE_COMPLETE = "com.elterio.me.hottel.ACTION_PURCHASE_COMPLETE";
    public static final String ACTION_PARSE_PUSH_RECEIVE = "com.elterio.me.hottel.ACTION_PARSE_PUSH_RECEIVE";
    public static final String ACTION_ROCKET_PAY_FINISH_RECEIVE = "com.elterio.me.hottel.ACTION_ROCKET_PAY_FINISH_RECEIVE";
    public static final String ACTION_SEOS_BLE_OFF_LOCAL_RECEIVE = "com.elterio.me.hottel.ACTION_SEOS_BLE_OFF_LOCAL_RECEIVE";
    public static final String ACTION_SEOS_EXPIRED_LOCAL_RECEIVE = "com.elterio.me.hottel.ACTION_SEOS_EXPIRED_LOCAL_RECEIVE";
    public static final String ACTION_SEOS_MOBILE_KEY_RECEIVE = "com.elterio.me.hottel.ACTION_SEOS_MOBILE_KEY_RECEIVE";
    public static final String ACTION_SEOS_MOBILE_KEY_LOCAL_RECEIVE = "com.elterio.me.hottel.ACTION_SEOS_MOBILE_KEY_LOCAL_RECEIVE";
    public static final String ACTION_SEOS_MOBILE_KEY_ISSUED_RECEIVE = "com.elterio.me.hottel.ACTION_SEOS_MOBILE_KEY_ISSUED_RECEIVE";
    public static final String ACTION_SEOS_MOBILE_KEY_NONE_RECEIVE = "com.elterio.me.hottel.ACTION_SEOS_MOBILE_KEY_NONE_RECEIVE";
    public static final String ACTION_SEOS_SETUP_COMPLETE_RECEIVE = "com.elterio.me.hottel.ACTION_SEOS_SETUP_COMPLETE_RECEIVE";
    public static final String ACTION_SEOS_SETUP_COMPLETE_LOCAL_RECEIVE = "com.elterio.me.hottel.ACTION_SEOS_SETUP_COMPLETE_LOCAL_RECEIVE";
    public static final String ACTION_SEOS_SETUP_RESTART_RECEIVE = "com.elterio.me.hottel.ACTION_SEOS_SETUP_RESTART_RECEIVE";
    public static final String ACTION_SEOS_STATUS_BEACON_SCAN_RECEIVE = "com.elterio.me.hottel.ACTION_SEOS_STATUS_BEACON_SCAN_RECEIVE";
    public static final String ACTION_SEOS_STATUS_CHECKOUT_RECEIVE = "com.elterio.me.hottel.ACTION_SEOS_STATUS_CHECKOUT_RECEIVE";
    public static final String ACTION_SEOS_STATUS_DOOR_OPEN_RECEIVE = "com.elterio.me.hottel.ACTION_SEOS_STATUS_DOOR_OPEN_RECEIVE";
    public static final String EXTRA_BEACON_SCAN_LOC = "beacon_scan_loc";
    public static final String EXTRA_BEACON_SCAN_HOTEL_ID = "beacon_scan_hotel_id";
    public static final String CHATHEAD_EXTRA_X = "chathead_x";
    public static final String CHATHEAD_EXTRA_Y = "chathead_y";
    public static final String CHATHEAD_EXTRA_MSG = "chathead_msg";
    public static final String CHATHEAD_EXTRA_MSG_COUNT = "chathead_msg_count";
    public static final String CHATHEAD_EXTRA_START_FROM_APP = "chathead_start_from_app";
    public static final String CHATHEAD_EXTRA_ALREADY_CLICK_POSITION = "chathead_already_click_position";
    public static final String CHATHEAD_EXTRA_RESUME_SHOW = "chathead_resume_show";
    public static final String CHATHEAD_EXTRA_HIDE_LIST = "chathead_hide_list";

    /** A key whose label's room part is this is being withdrawn; a card number ending in the other is a Visionline one. */
    public static final String VISIONLINE_ROOM_REMOVE_PREFIX = "remove";
    public static final String VISIONLINE_UUID_PREFIX = "VL";

    public static final LatLng SEOUL = new LatLng(37.5665, 126.9780);
    public static final LatLng SEOUL_GANGNAM = new LatLng(37.4979, 127.0276);

    /** The calling codes the payment form offers (CountryList JSON). */
    public static final String PHONE_CODE = "{\"countries\":["
            + "{\"name\":\"South Korea\",\"code\":\"+82\"},{\"name\":\"United States\",\"code\":\"+1\"},"
            + "{\"name\":\"Japan\",\"code\":\"+81\"},{\"name\":\"China\",\"code\":\"+86\"},"
            + "{\"name\":\"Taiwan\",\"code\":\"+886\"},{\"name\":\"Hong Kong\",\"code\":\"+852\"},"
            + "{\"name\":\"Singapore\",\"code\":\"+65\"},{\"name\":\"Thailand\",\"code\":\"+66\"},"
            + "{\"name\":\"Vietnam\",\"code\":\"+84\"},{\"name\":\"Philippines\",\"code\":\"+63\"},"
            + "{\"name\":\"Australia\",\"code\":\"+61\"},{\"name\":\"Canada\",\"code\":\"+1\"},"
            + "{\"name\":\"United Kingdom\",\"code\":\"+44\"},{\"name\":\"France\",\"code\":\"+33\"},"
            + "{\"name\":\"Germany\",\"code\":\"+49\"},{\"name\":\"Russia\",\"code\":\"+7\"}]}";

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

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String getDateCheckinDetailFormat(Date date) {
        return format("yyyy.MM.dd (E)", date);
    }

    public static String getDateHourCheckinFormat(Date date) {
        return format("yyyy.MM.dd HH:mm", date);
    }

    public static String getYearMonthFormat(Date date) {
        return format("yyyy.MM", date);
    }

    /** The text inside the first pair of parentheses, e.g. "+82" from "Korea (+82)"; null without one. */
    public static String getParentheseInside(String text) {
        int open = text.indexOf('('), close = text.indexOf(')', open + 1);
        return open < 0 || close < 0 ? null : text.substring(open + 1, close);
    }

    /** The text with each occurrence of value in the given color. */
    public static SpannableStringBuilder createForegroundColorSpan_exact(String text, String value, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (value != null && !value.isEmpty()) {
            for (int i = text.indexOf(value); i >= 0; i = text.indexOf(value, i + value.length())) {
                builder.setSpan(new ForegroundColorSpan(color), i, i + value.length(), 0);
            }
        }
        return builder;
    }

    /** Whether the device can hold SEOS mobile keys: it needs Bluetooth LE. */
    public static boolean checkSEOSUsable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean checkBluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** [room, purchase key] from a mobile key's label "room:purchaseKey" (as the backend issues it); null for a null label. */
    public static String[] getKeyLabel(String label) {
        return label == null ? null : label.split(":");
    }

    /** 0 not activated, 1 before its stay, 2 within it, 3 past its end (the key card is hidden). */
    public static int isMobileKeyValid(Context context, MobileKey key) {
        if (!key.isActivated()) return 0;
        Calendar today = getToday();
        if (key.getEndDate() != null && today.after(key.getEndDate())) return 3;
        if (key.getBeginDate() != null && today.before(key.getBeginDate())) return 1;
        return 2;
    }

    public static boolean isInstalledApp(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppForground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager.getRunningAppProcesses() == null) return false;
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.processName.equals(context.getPackageName())) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /** Asks HottelBroadcastReceiver to check the booking again in a minute. */
    public static void registerPurchaseCheck(Context context, int checkCount, String purchaseKey) {
        Intent intent = new Intent(ACTION_PURCHASE_CHECK).setPackage(context.getPackageName())
                .putExtra("check_count", checkCount).putExtra("purchase_key", purchaseKey);
        PendingIntent pending = PendingIntent.getBroadcast(context, 12303, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 60000L, pending);
    }

    /** The "booking complete" notification (id 12303); tapping it opens the booking list. */
    public static void notificationPurchase(Context context) {
        Intent intent = new Intent(ACTION_PURCHASE_COMPLETE).setPackage(context.getPackageName());
        PendingIntent pending = PendingIntent.getBroadcast(context, 12303, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "hottel")
                .setSmallIcon(R.drawable.ic_stat_notify_hottel)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_purchase_complete))
                .setAutoCancel(true)
                .setContentIntent(pending);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(12303, builder.build());
    }

    // search: calendar and result screens

    public static String getDateTimeSimpleCheckinFormat(Date date) {
        return format("MM.dd (E)", date);
    }

    /** Starts the concierge chat head; false when the app may not draw over other apps (the caller then asks for it). */
    public static boolean showChatHead(Activity activity, String screen) {
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(activity)) return false;
        activity.startService(new Intent().setClassName(activity, "com.elterio.me.hottel.service.ChatHeadV2Service")
                .putExtra(CHATHEAD_EXTRA_START_FROM_APP, true));
        return true;
    }
}
