/*
 * Reacts to system and app broadcasts by reading the device's mobile keys, scheduling alarms that
 * start and stop BleScanServiceImpl around a stay's check-in and checkout, and reporting key
 * events to the server. onReceive dispatches each action, and most key paths end in
 * readEndpointData. That method lists keys in a Seos session off the main thread, filters them,
 * then goes through requestUserInfo to refine the check-in time before scheduleKeyAlarms sets the
 * alarms. Issued keys first run updateEndpoint, whose callback then reads the endpoint. State is
 * shared through HottelUtil preferences: purchase keys, room number, hotel name, and the check-in
 * time that requestUserInfo writes and scheduleKeyAlarms reads. Alarms use four fixed request
 * codes, so new alarms replace old ones and cancelSeosAlarms can remove them all.
 */
package com.elterio.me.hottel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.session.SeosSession;
import com.google.gson.JsonSyntaxException;
import com.parse.ParseInstallation;
import com.elterio.me.hottel.bluetooth.BleScanServiceImpl;
import com.elterio.me.hottel.bluetooth.EndpointKeys;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.server.FirstStateInfo;
import com.elterio.me.hottel.server.GsonRequest;
import com.elterio.me.hottel.server.HomeData;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.JsonObjectRequest;
import com.elterio.me.hottel.server.ReservationInfo;
import com.elterio.me.hottel.server.RocketPayload;
import com.elterio.me.hottel.service.CustomRecoIntelligenceService;
import com.elterio.me.hottel.service.SeosService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Instance fields hold only constants; anything that must last between broadcasts is kept in
 * preferences or in the scheduled alarms.
 */
public class BleBroadcastReceiver extends BroadcastReceiver {
    private int defaultRequestCode = 9999;
    private int buildCode = 1050372;

    /**
     * Mode values passed to readEndpointData, compared only in its validity-code-2 branch: restore
     * and BLE-on schedule with status 2, BLE-off with 6, checkout with 5, and network-lost
     * schedules nothing there.
     */
    private int bleOffSource       = 1;
    private int bleOnSource        = 2;
    private int networkLostSource  = 3;
    private int restoreSource      = 4;
    private int checkoutSource     = 5;

    private static final LogHub log = LogHub.INSTANCE;

    /**
     * Requires the application context to be a GlobalApplication, or the cast throws
     * ClassCastException. The instance is fetched from the facade on every call rather than kept
     * here.
     */
    private MobileKeys getMobileKeysApi(Context context) {
        GlobalApplication application = (GlobalApplication) context.getApplicationContext();
        return application.getMobileKeysApiFacade().getApiInstance();
    }

    /**
     * The update result arrives in EndpointUpdateCallback, which passes mode and status on to
     * readEndpointData once setup is complete. Only a synchronous MobileKeysException triggers the
     * delayed retry, which repeats every second with no limit while the call keeps throwing; a
     * failure reported to the callback is only logged.
     */
    private void updateEndpoint(final Context context, final int mode, final int status) {
        try {
            log.addLogEntry(getClass(), "Endpoint update initiated");
            MobileKeysCallback callback = new EndpointUpdateCallback(context, mode, status);
            getMobileKeysApi(context).endpointUpdate(callback, null);
        } catch (MobileKeysException e) {
            log.addLogEntry(getClass(), "Endpoint update failed: " + e.getMessage());
            // Retry the endpoint update after one second
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    log.addLogEntry(getClass(), "updateEndpoint retry");
                    // Reuses the same mode and status, so a retry behaves exactly like the first
                    // attempt.
                    updateEndpoint(context, mode, status);
                }
            }, 1000);
        }
    }

    /**
     * Posts a key-status event to the server; callers pass 210 for a beacon scan, 220 for a door
     * open and 230 for checkout. Only 230 selects the checkout purchase key, and all other
     * statuses use the regular one. The request is queued on the app's Volley queue, so this
     * method returns before any response arrives.
     */
    private void requestKeyStatus(final Context context, final int status, final String msg, final String beaconLoc, final String hotelId) {
        final com.parse.ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        final String deviceToken = installation.getString("deviceToken");
        String pKey;
        if(status == 230) {
            pKey = HottelUtil.getPreference().getStringPreferences("preference_seos_key_checkout_purchase_key", "");
        } else {
            pKey = HottelUtil.getPreference().getStringPreferences("preference_seos_key_purchase_key", "");
        }
        // A null default, unlike the purchase keys' empty default, lets a missing room number be
        // left out of the payload instead of being sent as an empty string.
        String rmNo = HottelUtil.getPreference().getStringPreferences("preference_seos_key_room_number", null);
        log.addLogEntry(getClass(), "requestKeyStatus pKey " + pKey);
        log.addLogEntry(getClass(), "requestKeyStatus beaconLoc " + beaconLoc + ", roomNumber " + rmNo);

        // Optional fields are set only when non-null, so a null beacon location, room number or
        // hotel id never reaches the payload setters.
        RocketPayload payload = new RocketPayload(status, pKey, deviceToken, msg);
        if(beaconLoc != null) { payload.setBeaconLoc(beaconLoc); }
        if(rmNo != null){ payload.setRoomNumber(rmNo); }
        if(hotelId != null){ payload.setHotelId(hotelId); }

        String jsonPayload = HottelServerApi.getGson().toJson(payload);
        GsonRequest<FirstStateInfo> myReq = new GsonRequest<FirstStateInfo>(
                Request.Method.POST,
                HottelServerApi.getUrlKeyStatus(),
                FirstStateInfo.class,
                null,
                null,
                jsonPayload,
                new Response.Listener<FirstStateInfo>() {
                    @Override
                    public void onResponse(FirstStateInfo response) {
                        // Only the door open status (220) may start the scan service
                        if(status == 220 && response != null) {
                            // getFirstState decides the scan: only true starts BleScanServiceImpl
                            // through startSeosScan, while false or a null response does nothing.
                            boolean isFirst = response.getFirstState();
                            log.addLogEntry(BleBroadcastReceiver.this.getClass(), "requestKeyStatus success status " + status +", response " + isFirst);
                            if(isFirst) {
                                startSeosScan(context);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        log.addLogEntry(BleBroadcastReceiver.this.getClass(), "requestKeyStatus fail status "+status+", error " + error.toString());

                        // networkResponse is null for failures with no HTTP reply, such as a
                        // timeout or no connection, so the status code is logged only when one
                        // exists.
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            log.addLogEntry(BleBroadcastReceiver.this.getClass(), "requestKeyStatus fail code "+networkResponse.statusCode);
                        }
                    }
                }
        );

        // Timeout starts at 2500 ms with two retries; Volley adds timeout times multiplier on each
        // retry, so a multiplier of 1 doubles it to 5000 and then 10000 ms, over at most three
        // attempts.
        myReq.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1f));

        // Access the RequestQueue through singleton class.
        GlobalApplication.getInstance().addToRequestQueue(myReq, HottelServerApi.getKeyStatusTag());
    }

    /**
     * Sets the alarms after a payment: BleScanServiceImpl starts with no available keys at 10:00
     * on the check-in day, or at once if that moment has passed, and a STOP alarm fires at the
     * exact checkout time. FLAG_CANCEL_CURRENT under fixed request codes makes a later call
     * replace these alarms instead of adding more.
     */
    private void scheduleLoadingAlarm(final Context context, long checkinMills, long checkoutMills, int keyStatus){
        Calendar calIn = Calendar.getInstance();
        calIn.setTimeInMillis(checkinMills);
        log.addLogEntry(getClass(), "startSeosBleWithAlarmLoading checkin " + calIn.getTime());

        Calendar calOut = Calendar.getInstance();
        calOut.setTimeInMillis(checkoutMills);
        log.addLogEntry(getClass(), "startSeosBleWithAlarmLoading checkout " + calOut.getTime());

        // Preferences are created here when nothing has created them yet in this process, since
        // every step below reads or writes them.
        if(HottelUtil.getPreference() == null){ HottelUtil.createPreference(context); }

        // Holds the time of the last accepted call, where 0 means none yet. For example, with a
        // last run at 1,000,000 ms, a call at 1,003,000 is dropped because it is below 1,005,000,
        // while a call at 1,005,000 runs and becomes the new mark.
        long prevDuration = HottelUtil.getPreference().getLongPreferences("preference_rocket_loading_duration", 0);
        long durationTime = System.currentTimeMillis();

        // Ignore repeated requests within five seconds
        if(prevDuration == 0 || durationTime >= (prevDuration  +  5000L)){
            HottelUtil.getPreference().setPreferences("preference_rocket_loading_duration", durationTime);

            log.addLogEntry(getClass(), "startSeosBleWithAlarmLoading START");

            // beginDate keeps the check-in day but fixes the time to 10:00:00.001, so a check-in
            // stamped 15:30 becomes 10:00:00.001 that day. When getToday is already after it, the
            // alarm is set for the current time and fires right away.
            Calendar today = HottelUtil.getToday();
            Calendar beginDate = Calendar.getInstance();
            beginDate.setTimeInMillis(checkinMills);
            beginDate.set(Calendar.HOUR_OF_DAY, 10);
            beginDate.set(Calendar.MINUTE, 0);
            beginDate.set(Calendar.SECOND, 0);
            beginDate.set(Calendar.MILLISECOND, 1);

            Intent loadingIntent = new Intent(context, BleScanServiceImpl.class);
            // availableKeys 0 sets this intent apart from the key-on intents, which send 1; the
            // payment path passes 0 as the status.
            loadingIntent.putExtra("availableKeys", 0);
            loadingIntent.putExtra("status", keyStatus);
            PendingIntent pIntent = PendingIntent.getService
                    (context, 948764, loadingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

            if (today.after(beginDate)) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pIntent);
                log.addLogEntry(getClass(), "startSeosBleWithAlarmLoading START NOW");
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, beginDate.getTimeInMillis(), pIntent);
                log.addLogEntry(getClass(), "startSeosBleWithAlarmLoading START LATER");
            }

            // The STOP alarm reuses the same intent and extras but carries the STOP action and its
            // own request code, so it does not replace the start alarm. cancelSeosAlarms can match
            // it only by building an intent with the same action.
            loadingIntent.setAction("STOP");
            PendingIntent pendingIntent = PendingIntent.getService
                    (context, 948767, loadingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calOut.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * Schedules the full key lifecycle for one key: loading state, key-on one hour before
     * check-in, key-off at 04:00 on the checkout day, and STOP at the exact checkout time. It must
     * run after requestUserInfo has stored preference_rocket_today_checkin, because that value
     * overrides the key's begin date. A separate five-second guard means duplicate calls within
     * that window set nothing.
     */
    private void scheduleKeyAlarms(final Context context, MobileKey mobileKey, int keyStatus) {
        String pKey = HottelUtil.getPreference().getStringPreferences("preference_seos_key_checkout_purchase_key", "");

        // When the second part of the key's label equals the checkout purchase key, the status
        // becomes 5, which the later rewrite to 4 leaves untouched. An empty stored checkout key
        // skips this check entirely.
        if(pKey != null && !pKey.isEmpty()) {
            String[] labels = HottelUtil.getKeyLabel(mobileKey.getLabel());

            if(labels != null && labels.length > 1) {
                if(labels[1].equalsIgnoreCase(pKey)) {
                    keyStatus = 5;
                    log.addLogEntry(getClass(), "startSeosBleWithAlarm FOREGROUND_ROCKET_CHECKOUT");
                }
            }
        }

        log.addLogEntry(getClass(), "startSeosBleWithAlarm " + mobileKey.getBeginDate().getTime());
        log.addLogEntry(getClass(), "startSeosBleWithAlarm " + mobileKey.getEndDate().getTime());

        if(HottelUtil.getPreference() == null){
            HottelUtil.createPreference(context);
        }

        long prevDuration = HottelUtil.getPreference().getLongPreferences("preference_rocket_start_duration", 0);
        long durationTime = System.currentTimeMillis();

        // Ignore repeated requests within five seconds
        if(prevDuration == 0 || durationTime >= (prevDuration  +  5000L)){
            HottelUtil.getPreference().setPreferences("preference_rocket_start_duration", durationTime);
            log.addLogEntry(getClass(), "startSeosBleWithAlarm START");

            // The HottelUtil.getToday value in milliseconds, compared below against check-in minus
            // one hour and against the 04:00 cut-off.
            long todays = HottelUtil.getToday().getTimeInMillis();
            long checkIn = mobileKey.getBeginDate().getTimeInMillis();
            long checkOut = mobileKey.getEndDate().getTimeInMillis();

            if(HottelUtil.getPreference() == null){ HottelUtil.createPreference(context); }
            // The check-in time stored by requestUserInfo takes precedence, and the key's begin
            // date is used only when nothing has been stored. After a request error nothing is
            // written, so any earlier stored value stays in effect.
            checkIn = HottelUtil.getPreference().getLongPreferences(
                    "preference_rocket_today_checkin", checkIn);

            Calendar today = HottelUtil.getToday();
            Calendar beginDate = Calendar.getInstance();
            beginDate.setTimeInMillis(checkIn);
            // The check-in day at 10:00:00.001. Before this moment, only a later loading alarm is
            // scheduled.
            beginDate.set(Calendar.HOUR_OF_DAY, 10);
            beginDate.set(Calendar.MINUTE, 0);
            beginDate.set(Calendar.SECOND, 0);
            beginDate.set(Calendar.MILLISECOND, 1);

            Calendar endDate = Calendar.getInstance();
            endDate.setTimeInMillis(checkOut);
            // The checkout day at 04:00:00.001 is the key-off moment. For example, an 11:00
            // checkout on the 5th gives key-off at 04:00 on the 5th, while the STOP alarm still
            // fires at 11:00.
            endDate.set(Calendar.HOUR_OF_DAY, 4);
            endDate.set(Calendar.MINUTE, 0);
            endDate.set(Calendar.SECOND, 0);
            endDate.set(Calendar.MILLISECOND, 1);

            String hotelName = HottelUtil.getPreference().getStringPreferences("preference_seos_key_hotel_name", "");
            String[] labels = HottelUtil.getKeyLabel(mobileKey.getLabel());
            // Makes labels[0] readable as the room number: a null array or a null first element
            // becomes a single empty string.
            if(labels == null || labels[0] == null){ labels = new String[]{""}; }

            // There are three cases. Past 10:00 on the check-in day and within one hour of
            // check-in, the key turns on now. Past 10:00 but earlier than that, loading shows now
            // and the key turns on at check-in minus one hour. Before 10:00, loading waits until
            // 10:00. For example, check-in at 15:00 and now at 12:00 gives loading now and key-on
            // at 14:00.
            if (today.after(beginDate)) {
                // Within one hour before check-in or later
                if (todays >= (checkIn - 3600000L)) {
                    Intent onIntent = new Intent(context, BleScanServiceImpl.class);
                    onIntent.putExtra("availableKeys", 1);
                    onIntent.putExtra("status", keyStatus);
                    onIntent.putExtra("hotel_name", hotelName);
                    onIntent.putExtra("room_number", labels[0]);
                    // Before the 04:00 cut-off, the key turns on now and a second alarm resends
                    // the intent at the cut-off with status 4, or 5 at checkout. Once past the
                    // cut-off, only that status-4 or 5 intent is sent, immediately.
                    if (todays < endDate.getTimeInMillis()) {
                        PendingIntent pIntent = PendingIntent.getService
                                (context, 948765, onIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pIntent);

                        // The status is rewritten after the key-on PendingIntent has been created,
                        // and the system keeps the intent as it was at creation. So the 948765
                        // alarm keeps the original status and only the 948766 alarm carries 4,
                        // while a checkout status of 5 is kept for both.
                        if (keyStatus != 5) {
                            keyStatus = 4;
                            onIntent.putExtra("status", keyStatus);
                        }

                        PendingIntent pOffIntent = PendingIntent.getService
                                (context, 948766, onIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
                        alarmManager.set(AlarmManager.RTC_WAKEUP, endDate.getTimeInMillis(), pOffIntent);
                    } else {
                        if (keyStatus != 5) {
                            keyStatus = 4;
                            onIntent.putExtra("status", keyStatus);
                        }
                        PendingIntent pIntent = PendingIntent.getService
                                (context, 948766, onIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pIntent);
                    }
                } else {
                    // The loading alarm fires now with status 1 whatever keyStatus is. It uses the
                    // same request code and a matching intent as the payment loading alarm, so it
                    // replaces that alarm.
                    Intent loadingIntent = new Intent(context, BleScanServiceImpl.class);
                    loadingIntent.putExtra("availableKeys", 0);
                    loadingIntent.putExtra("status", 1);
                    loadingIntent.putExtra("hotel_name", hotelName);
                    loadingIntent.putExtra("room_number", labels[0]);
                    PendingIntent pLayIntent = PendingIntent.getService
                            (context, 948764, loadingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pLayIntent);

                    Intent onIntent = new Intent(context, BleScanServiceImpl.class);
                    onIntent.putExtra("availableKeys", 1);
                    onIntent.putExtra("status", keyStatus);
                    onIntent.putExtra("hotel_name", hotelName);
                    onIntent.putExtra("room_number", labels[0]);
                    // Key-on fires at check-in minus 3,600,000 ms, one hour before the stored
                    // check-in time.
                    PendingIntent pIntent = PendingIntent.getService
                            (context, 948765, onIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, checkIn - 3600000L, pIntent);

                    if (keyStatus != 5) {
                        keyStatus = 4;
                        onIntent.putExtra("status", keyStatus);
                    }

                    PendingIntent pOffIntent = PendingIntent.getService
                            (context, 948766, onIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
                    alarmManager.set(AlarmManager.RTC_WAKEUP, endDate.getTimeInMillis(), pOffIntent);
                }
            } else {
                // Before 10:00 on the check-in day, the same three alarms are set as in the branch
                // above, except that loading waits until 10:00 instead of firing now.
                Intent loadingIntent = new Intent(context, BleScanServiceImpl.class);
                loadingIntent.putExtra("availableKeys", 0);
                loadingIntent.putExtra("status", 1);
                loadingIntent.putExtra("hotel_name", hotelName);
                loadingIntent.putExtra("room_number", labels[0]);
                PendingIntent pLayIntent = PendingIntent.getService
                        (context, 948764, loadingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, beginDate.getTimeInMillis(), pLayIntent);

                Intent onIntent = new Intent(context, BleScanServiceImpl.class);
                onIntent.putExtra("availableKeys", 1);
                onIntent.putExtra("status", keyStatus);
                onIntent.putExtra("hotel_name", hotelName);
                onIntent.putExtra("room_number", labels[0]);
                PendingIntent pIntent = PendingIntent.getService
                        (context, 948765, onIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, checkIn - 3600000L, pIntent);

                if (keyStatus != 5) {
                    keyStatus = 4;
                    onIntent.putExtra("status", keyStatus);
                }

                PendingIntent pOffIntent = PendingIntent.getService
                        (context, 948766, onIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
                alarmManager.set(AlarmManager.RTC_WAKEUP, endDate.getTimeInMillis(), pOffIntent);
            }

            // STOP fires at the raw checkout time, not the 04:00 cut-off, so it comes after
            // key-off on the same day.
            Intent intent = new Intent(context, BleScanServiceImpl.class);
            intent.setAction("STOP");
            PendingIntent pIntent = PendingIntent.getService
                    (context, 948767, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            alarmManager.set(AlarmManager.RTC_WAKEUP, checkOut, pIntent);
        }
    }

    /**
     * Only the first key is scheduled, in the order listMobileKeys returned them. The list must be
     * non-empty, which readEndpointData checks before calling.
     */
    private void scheduleKeyAlarmsFromList(final Context context, List<MobileKey> keys, int keyStatus) {
        MobileKey mobileKey = keys.get(0);
        requestUserInfo(context, mobileKey, keyStatus);
    }

    /**
     * Stops the scan service and cancels every alarm this receiver sets. Intent matching ignores
     * extras, so these bare intents match the scheduled ones under each request code, and both the
     * PendingIntent and its alarm are cancelled. The STOP alarm only matches an intent that also
     * carries the STOP action.
     */
    private void cancelSeosAlarms(final Context context) {
        Intent onIntent = new Intent(context, BleScanServiceImpl.class);
        context.stopService(onIntent);

        AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        PendingIntent onPIntent = PendingIntent.getService
                (context, 948764, onIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        onPIntent.cancel();
        alarmManager.cancel(onPIntent);

        PendingIntent onIntent1 = PendingIntent.getService
                (context, 948765, onIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        onIntent1.cancel();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(onIntent1);

        PendingIntent offIntent = PendingIntent.getService
                (context, 948766, onIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        offIntent.cancel();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(offIntent);

        PendingIntent stopIntent = PendingIntent.getService
                (context, 948767, new Intent(onIntent).setAction("STOP"), PendingIntent.FLAG_UPDATE_CURRENT);
        stopIntent.cancel();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(stopIntent);
    }

    /**
     * Opens the Seos session inside an AsyncTask so it does not run on the main thread, then
     * filters and acts on the result in onPostExecute on the main thread. mode picks the
     * scheduling status in the validity-code-2 branch. status matters only when no valid key
     * remains.
     */
    private void readEndpointData(final Context context, final int mode, final int status) {
        new AsyncTask<Void, Void, EndpointKeys>() {
            @Override
            protected EndpointKeys doInBackground(Void... params) {
                SeosSession seosSession = null;
                try {
                    log.addLogEntry(BleBroadcastReceiver.this.getClass(), "Open Seos session");
                    seosSession = getMobileKeysApi(context).openSeosSession();

                    List<MobileKey> keys = new ArrayList<>();
                    // Keys are copied into a list created here before the session is closed in the
                    // finally block.
                    keys.addAll(seosSession.listMobileKeys());
                    log.addLogEntry(BleBroadcastReceiver.this.getClass(), "Keys listed from Seos: " + keys.size());

                    EndpointInfo endpointInfo = seosSession.getEndpointInfo();
                    log.addLogEntry(BleBroadcastReceiver.this.getClass(), "Endpoint id read from Seos: "
                            + endpointInfo.getEndpointId());

                    return new EndpointKeys(keys, endpointInfo);

                } catch (MobileKeysException e) {
                    log.addLogEntry(BleBroadcastReceiver.this.getClass(), "Failed to read data from endpoint: "
                            + e.getErrorCode());
                } finally {
                    log.addLogEntry(BleBroadcastReceiver.this.getClass(), "Close Seos session");
                    if (seosSession != null) {
                        seosSession.close();
                    }
                }

                // On failure, an EndpointKeys with null keys and null info is returned.
                // onPostExecute treats this as no keys and broadcasts availableKeys 0.
                return new EndpointKeys(null, null);
            }

            @Override
            protected void onPostExecute(EndpointKeys result) {
                List<MobileKey> validKeys = new ArrayList<>();

                if(result != null) {
                    if (result.getEndpointInfo() != null) {}

                    if (result.getKeys() != null) {
                        for (MobileKey mobileKey : result.getKeys()) {
                            // A key counts as removed when its label splits into at least two
                            // parts and the first part equals VISIONLINE_ROOM_REMOVE_PREFIX,
                            // ignoring case.
                            String[] labels = HottelUtil.getKeyLabel(mobileKey.getLabel());

                            boolean isInValidKey = false;
                            if(labels != null && labels.length > 1) {
                                if(labels[0].equalsIgnoreCase(HottelUtil.VISIONLINE_ROOM_REMOVE_PREFIX)) {
                                    isInValidKey = true;
                                }
                            }

                            if(HottelUtil.getPreference()  == null){ HottelUtil.createPreference(context); }

                            Calendar dateToday = HottelUtil.getToday();

                            // A key is dropped once getToday is after its end date; a key ending
                            // at exactly that moment is still kept.
                            Calendar endDate = mobileKey.getEndDate();
                            log.addLogEntry(BleBroadcastReceiver.this.getClass(), "readEndpointData endDate " + endDate.getTime());

                            // Keep activated keys that are not removed and not yet expired
                            if (mobileKey.isActivated() && !isInValidKey) {
                                if (dateToday.after(endDate)) {} else {
                                    validKeys.add(mobileKey);
                                }
                            }
                        }
                    }
                }

                log.addLogEntry(BleBroadcastReceiver.this.getClass(), "readEndpointData Key size : " + validKeys.size());

                // validKeys holds only activated, unexpired, unremoved keys, and only its first
                // entry drives the steps below.
                if(!validKeys.isEmpty()) {
                    MobileKey mobileKey = null;
                    mobileKey = validKeys.get(0);

                    if(!mobileKey.isActivated()) {
                        Intent onIntent = new Intent(context, BleScanServiceImpl.class);
                        context.stopService(onIntent);
                    } else {
                        String[] labels = HottelUtil.getKeyLabel(mobileKey.getLabel());
                        // When the card number ends with VISIONLINE_UUID_PREFIX, the prefix is
                        // removed and the rest trimmed; the result is then stored as an Integer.
                        String uuid = mobileKey.getCardNumber();

                        if(uuid != null && uuid.endsWith(HottelUtil.VISIONLINE_UUID_PREFIX)) {
                            uuid = uuid.replace(HottelUtil.VISIONLINE_UUID_PREFIX, "").trim();
                        }
                        // labels[0] becomes the stored room number that startSeosScan and
                        // requestKeyStatus read later.
                        if(labels != null) {
                            HottelUtil.getPreference().setPreferences("preference_seos_key_room_number", labels[0]);
                        }
                        if(uuid != null) {
                            HottelUtil.getPreference().setPreferences("preference_seos_key_uuid", Integer.valueOf(uuid));
                        }

                        // With validity code 1, alarms are always scheduled with status 2. With 2,
                        // the status depends on mode. With 0 or 3, the scan service stops, and any
                        // other value does nothing here. Scheduling goes through requestUserInfo,
                        // so alarms are set only after its server reply or error.
                        int isValidKey = HottelUtil.isMobileKeyValid(context, mobileKey);
                        switch (isValidKey) {
                            case 1:
                                scheduleKeyAlarmsFromList(context, validKeys, 2);
                                break;
                            case 2:
                                if (mode == restoreSource || mode == bleOnSource) {
                                    scheduleKeyAlarmsFromList(context, validKeys, 2);
                                } else if (mode == bleOffSource) {
                                    // BLE-off with a code-2 key buzzes twice before scheduling
                                    // with status 6: wait 500 ms, on 500, off 500, on 500, with -1
                                    // meaning no repeat.
                                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                    vibrator.vibrate(new long[]{500, 500, 500, 500}, -1);
                                    scheduleKeyAlarmsFromList(context, validKeys, 6);
                                } else if (mode == checkoutSource) {
                                    scheduleKeyAlarmsFromList(context, validKeys, 5);
                                }
                                break;
                            case 0:
                            case 3:
                                Intent onIntent = new Intent(context, BleScanServiceImpl.class);
                                context.stopService(onIntent);
                                break;
                            default:
                                break;
                        }
                    }

                    log.addLogEntry(BleBroadcastReceiver.this.getClass(), "ACTION_SEOS_MOBILE_KEY_LOCAL_RECEIVE");
                    // Local listeners learn how many valid keys remain. This is sent for every
                    // non-empty result, whatever the validity code did.
                    Intent rocketIntent = new Intent(HottelUtil.ACTION_SEOS_MOBILE_KEY_LOCAL_RECEIVE);
                    rocketIntent.putExtra("availableKeys", validKeys.size());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(rocketIntent);

                } else {
                    // onReceive's direct calls always pass 0, so 300 can only arrive through
                    // updateEndpoint, from the issued-key intent's purchase_rocket_status extra.
                    // Any other status leaves existing alarms in place.
                    if(status == 300) {
                        cancelSeosAlarms(context);
                    }

                    Intent rocketIntent = new Intent(HottelUtil.ACTION_SEOS_MOBILE_KEY_LOCAL_RECEIVE);
                    rocketIntent.putExtra("availableKeys", 0);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(rocketIntent);
                }
            }
        }.execute();
    }

    /**
     * Fetches the user's reservations to find this key's check-in time and stores it in
     * preference_rocket_today_checkin, which scheduleKeyAlarms then reads. An empty reservation
     * list cancels all alarms instead. A network error still schedules, using whatever check-in is
     * already stored. A JSON parse error does neither.
     */
    private void requestUserInfo(final Context context, final MobileKey mobileKey, final int keyStatus) {
        // This fallback check-in, the key's own begin date, is stored whenever no reservation
        // matches.
        long checkIn = mobileKey.getBeginDate().getTimeInMillis();

        String[] labels = HottelUtil.getKeyLabel(mobileKey.getLabel());

        String userKey = HottelUtil.getPreference().getStringPreferences("user_key", "");
        HashMap<String, String> params = new HashMap<>();
        params.put("user_key", userKey);

        JsonObjectRequest myReq = new JsonObjectRequest(
                Request.Method.POST,
                HottelServerApi.getUrlUserInformation(),
                HottelUtil.checkHashMapParams(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        try {
                            HomeData homeData = HottelServerApi.getGson().fromJson(jsonObj.toString(), HomeData.class);
                            ArrayList<ReservationInfo> infos = homeData.getRocketTodayList();
                            if(infos != null && !infos.isEmpty()){
                                String pKey = "";

                                // The second part of the key label is the purchase id, matched
                                // against each reservation's getPurId while ignoring case.
                                if(labels != null && labels.length > 1) {
                                    pKey = labels[1];
                                }

                                // Use the check-in time of the reservation matching the key's purchase id
                                if(!pKey.isEmpty()) {
                                    HottelUtil.getPreference().setPreferences("preference_rocket_today_checkin", checkIn);
                                    for (ReservationInfo reservationInfo : infos) {
                                        if (reservationInfo.getPurId().equalsIgnoreCase(pKey)) {
                                            log.addLogEntry(BleBroadcastReceiver.this.getClass(), "requestUserInfoVolley RocketToday pkey " + pKey);

                                            // The first element of getCheckinout_TS is taken as
                                            // the check-in time. It overwrites the fallback
                                            // written just before the loop, and the loop stops at
                                            // the first match.
                                            long reservationCheckin = reservationInfo.getCheckinout_TS().get(0);
                                            HottelUtil.getPreference().setPreferences("preference_rocket_today_checkin", reservationCheckin);
                                            break;
                                        }
                                    }
                                } else {
                                    HottelUtil.getPreference().setPreferences("preference_rocket_today_checkin", checkIn);
                                }

                                scheduleKeyAlarms(context, mobileKey, keyStatus);
                            } else {
                                // No reservations for today, so the scan service and every alarm
                                // are removed.
                                cancelSeosAlarms(context);
                            }
                        } catch (JsonSyntaxException e) {}
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        log.addLogEntry(BleBroadcastReceiver.this.getClass(), "userInfoRequest VolleyError " + error.toString());
                        // On error the alarms are still scheduled, using the previously stored
                        // check-in or else the key's begin date.
                        scheduleKeyAlarms(context, mobileKey, keyStatus);
                    }
                }
        );

        // The same retry policy as requestKeyStatus: 2500 ms, then doubling, over at most three
        // attempts.
        myReq.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1f));
        GlobalApplication.getInstance().addToRequestQueue(myReq, HottelServerApi.getTagUserInfo());
    }

    /**
     * Starts scanning at once with status 3 and one available key. The hotel name comes from the
     * issued-key handler and the room number from readEndpointData, and each defaults to an empty
     * string.
     */
    private void startSeosScan(final Context context) {
        String hotelName = HottelUtil.getPreference().getStringPreferences("preference_seos_key_hotel_name", "");
        String roomNumber = HottelUtil.getPreference().getStringPreferences("preference_seos_key_room_number", "");

        Intent onIntent = new Intent(context, BleScanServiceImpl.class);
        onIntent.putExtra("availableKeys", 1);
        onIntent.putExtra("status", 3);
        onIntent.putExtra("hotel_name", hotelName);
        onIntent.putExtra("room_number", roomNumber);
        context.startService(onIntent);
    }

    /**
     * Plays the default notification sound, then buzzes twice. Any exception, such as a null
     * ringtone, is caught and printed, so it cannot abort the issued-key handling that calls this.
     */
    private void alertUser(final Context context) {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(new long[]{500, 500, 500, 500}, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * System actions are compared exactly and app actions with equalsIgnoreCase; a null action
     * does nothing. Most key paths require HottelUtil.checkSEOSUsable first. Boot, setup complete,
     * setup restart, payment finish and the three status reports run without that check.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if(action != null) {
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                log.addLogEntry(this.getClass(), "BOOT_COMPLETED");

                // Alarms set through AlarmManager do not survive a reboot, so keys are re-read in
                // restore mode, which schedules them again.
                Intent intentRgCr = new Intent(context, CustomRecoIntelligenceService.class);
                context.startService(intentRgCr);
                readEndpointData(context, restoreSource, 0);
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // When Bluetooth turns off, local listeners are told first and keys are then
                // re-read in BLE-off mode. Intermediate states such as turning on or turning off
                // are ignored.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    if(HottelUtil.checkSEOSUsable(context)) {
                        Intent rocketIntent = new Intent(HottelUtil.ACTION_SEOS_BLE_OFF_LOCAL_RECEIVE);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(rocketIntent);
                        readEndpointData(context, bleOffSource, 0);
                    }
                } else if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    if(HottelUtil.checkSEOSUsable(context)) {
                        readEndpointData(context, bleOnSource, 0);
                    }
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Only a lost connection triggers a re-read, and a connected network does nothing.
                // getActiveNetworkInfo returns null when no network is active, and that case is
                // handled the same as a disconnected one.
                if(HottelUtil.checkSEOSUsable(context)) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo == null) {
                        readEndpointData(context, networkLostSource, 0);
                    } else if (!networkInfo.isConnected()) {
                        readEndpointData(context, networkLostSource, 0);
                    }
                }
            } else if (action.equalsIgnoreCase(HottelUtil.ACTION_SEOS_MOBILE_KEY_RECEIVE)) {
                if(HottelUtil.checkSEOSUsable(context)) {
                    // The purchase key is stored before the keys are read; the availableKeys extra
                    // is only logged.
                    String pKey = intent.getStringExtra("purchase_key");
                    HottelUtil.getPreference().setPreferences("preference_seos_key_purchase_key", pKey);

                    int availableKeys = intent.getIntExtra("availableKeys", 0);
                    log.addLogEntry(this.getClass(), "ACTION_SEOS_MOBILE_KEY_RECEIVE " + availableKeys);
                    readEndpointData(context, restoreSource, 0);
                }
            } else if (action.equalsIgnoreCase(HottelUtil.ACTION_SEOS_MOBILE_KEY_NONE_RECEIVE)) {
                if(HottelUtil.checkSEOSUsable(context)) {
                    log.addLogEntry(this.getClass(), " ACTION_SEOS_MOBILE_KEY_NONE_RECEIVE");

                    Intent rocketIntent = new Intent(HottelUtil.ACTION_SEOS_MOBILE_KEY_LOCAL_RECEIVE);
                    rocketIntent.putExtra("availableKeys", 0);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(rocketIntent);
                }
            } else if (action.equalsIgnoreCase(HottelUtil.ACTION_SEOS_MOBILE_KEY_ISSUED_RECEIVE)) {
                if(HottelUtil.checkSEOSUsable(context)) {
                    log.addLogEntry(this.getClass(), " ACTION_SEOS_MOBILE_KEY_ISSUED_RECEIVE");
                    // Hotel name and purchase key are stored before the endpoint update, so later
                    // scheduling and startSeosScan can read them. keyStatus travels through
                    // updateEndpoint into readEndpointData as its status.
                    String hotelName = intent.getStringExtra("hotel_name");
                    String pKey = intent.getStringExtra("purchase_key");
                    int keyStatus = intent.getIntExtra("purchase_rocket_status", 0);

                    if (HottelUtil.getPreference() == null) {
                        HottelUtil.createPreference(context);
                    }

                    HottelUtil.getPreference().setPreferences("preference_seos_key_hotel_name", hotelName);
                    HottelUtil.getPreference().setPreferences("preference_seos_key_purchase_key", pKey);

                    updateEndpoint(context, restoreSource, keyStatus);
                    alertUser(context);
                }
            } else if (action.equalsIgnoreCase(HottelUtil.ACTION_SEOS_SETUP_COMPLETE_RECEIVE)) {
                log.addLogEntry(this.getClass(), "ACTION_SEOS_SETUP_COMPLETE_RECEIVE");

                Intent rocketIntent = new Intent(HottelUtil.ACTION_SEOS_SETUP_COMPLETE_LOCAL_RECEIVE);
                LocalBroadcastManager.getInstance(context).sendBroadcast(rocketIntent);
            } else if (action.equalsIgnoreCase(HottelUtil.ACTION_SEOS_SETUP_RESTART_RECEIVE)) {
                log.addLogEntry(this.getClass(), "ACTION_SEOS_SETUP_RESTART_RECEIVE");
                // SeosService is stopped, then started again three seconds later on a Handler
                // bound to the thread running onReceive.
                context.stopService(new Intent(context, SeosService.class));
                // Restart the Seos service after three seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent1 = new Intent(context, SeosService.class);
                        context.startService(intent1);
                    }
                }, 3000);
            } else if (action.equalsIgnoreCase(HottelUtil.ACTION_ROCKET_PAY_FINISH_RECEIVE)) {
                log.addLogEntry(this.getClass(), "ACTION_ROCKET_PAY_FINISH_RECEIVE");

                // Zero defaults stand for a missing extra. Both times must be positive and the
                // checkout not yet past before the loading alarm is set.
                long checkinDate = intent.getLongExtra("payment_checkin", 0);
                long checkoutDate = intent.getLongExtra("payment_checkout", 0);

                if(HottelUtil.getPreference()  == null){ HottelUtil.createPreference(context); }

                Calendar dateToday = HottelUtil.getToday();
                Calendar endDate = Calendar.getInstance();
                endDate.setTimeInMillis(checkoutDate);

                // For example, a missing checkout extra gives 0 and is only logged. A check-in and
                // checkout both set, with checkout tomorrow, schedules with key status 0.
                if (checkinDate > 0 && checkoutDate > 0 && !dateToday.after(endDate)) {
                    scheduleLoadingAlarm(context, checkinDate, checkoutDate, 0);
                } else {
                    log.addLogEntry(this.getClass(), "ACTION_ROCKET_PAY_FINISH_RECEIVE ERROR CEHCKINOUT TIME");
                }
            } else if (action.equalsIgnoreCase(HottelUtil.ACTION_SEOS_STATUS_BEACON_SCAN_RECEIVE)) {
                // Beacon location and hotel id are optional; either may be null and is then left
                // out of the payload.
                String bLoc = intent.getStringExtra(HottelUtil.EXTRA_BEACON_SCAN_LOC);
                String hId = intent.getStringExtra(HottelUtil.EXTRA_BEACON_SCAN_HOTEL_ID);

                log.addLogEntry(this.getClass(), "ACTION_SEOS_STATUS_BEACON_SCAN_RECEIVE " + bLoc);
                requestKeyStatus(context, 210, context.getString(R.string.seos_key_beacon_scan), bLoc, hId);
            } else if (action.equalsIgnoreCase(HottelUtil.ACTION_SEOS_STATUS_DOOR_OPEN_RECEIVE)) {
                log.addLogEntry(this.getClass(), "ACTION_SEOS_STATUS_DOOR_OPEN_RECEIVE");
                requestKeyStatus(context, 220, context.getString(R.string.seos_key_door_open), null, null);
            } else if (action.equalsIgnoreCase(HottelUtil.ACTION_SEOS_STATUS_CHECKOUT_RECEIVE)) {
                log.addLogEntry(this.getClass(), "ACTION_SEOS_STATUS_CHECKOUT_RECEIVE");
                // Checkout reports status 230, then re-reads keys in checkout mode, so a code-2
                // key is scheduled with status 5.
                requestKeyStatus(context, 230, context.getString(R.string.seos_key_checkout), null, null);
                readEndpointData(context, checkoutSource, 0);
            }
        }
    }

    /**
     * Carries mode and status from updateEndpoint to readEndpointData, since the API's callback
     * methods have no such parameters. A failed transaction is only logged and never retried.
     */
    private class EndpointUpdateCallback implements MobileKeysCallback {

        private Context context;
        private int mode;
        private int status;

        public EndpointUpdateCallback(Context context, int mode, int status){
            this.context = context;
            this.mode = mode;
            this.status = status;
        }
        @Override
        public void handleMobileKeysTransactionCompleted() {
            log.addLogEntry(BleBroadcastReceiver.this.getClass(), "Endpoint update completed");

            MobileKeys mobileKeys = getMobileKeysApi(context);
            try {
                // Keys are read only once setup is complete; when it is not complete, nothing more
                // happens for this update.
                if (mobileKeys.isEndpointSetupComplete()){
                    readEndpointData(context, mode, status);
                }
            } catch (MobileKeysException e) {
                log.addLogEntry(BleBroadcastReceiver.this.getClass(), "Failed to check endpoint setup state: " + e.getErrorCode());
            }
        }

        @Override
        public void handleMobileKeysTransactionFailed(MobileKeysException e) {
            log.addLogEntry(BleBroadcastReceiver.this.getClass(), "Endpoint update failed, error code: " + e.getErrorCode());
        }
    }
}
