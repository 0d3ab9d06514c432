package com.elterio.me.hottel.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.a.u;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.network.ErrorResult;
import com.kakao.util.exception.KakaoException;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.MessageHandler;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.HotdealAdapter;
import com.elterio.me.hottel.bluetooth.BleScanServiceImpl;
import com.elterio.me.hottel.callback.DataErrorListener;
import com.elterio.me.hottel.callback.GroupLocateItemListener;
import com.elterio.me.hottel.callback.MapButtonListener;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.server.HomeData;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.server.JsonObjectRequest;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.PurchaseItem;
import com.elterio.me.hottel.server.ReservationInfo;
import com.elterio.me.hottel.widget.ScrollCallbacks;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import me.elterio.textviewcustom.EditTextCustom;
import org.json.JSONObject;

/**
 * Home screen that loads hotel and user data, drives the bottom sheet for today's reservations and
 * the BLE prompts, and receives scroll, map and error callbacks.
 */
public class MainActivity extends BaseActivity implements MessageHandler, DataErrorListener, GroupLocateItemListener, MapButtonListener, ScrollCallbacks {

    private final static LogHub logger = LogHub.INSTANCE;
    /**
     * Handler message codes for the two outcomes of the Kakao session callback.
     */
    private static final int MSG_KAKAOTALK_INVITATION_RESULT = 4001;
    private static final int MSG_KAKAOTALK_TOKEN_REFRESH = 4002;
    /**
     * Button ids passed to showDialog that tell the location permission prompt from the Bluetooth
     * prompt.
     */
    private final static int DIALOG_BUTTON_GPS_PERM = 2004;
    private final static int DIALOG_BUTTON_BLUETOOTH = 2001;

    private CoordinatorLayout coordinatorLayout;
    private View bottomSheet;
    private ViewPager viewPager2;
    private TabLayout tabLayout;
    private EditTextCustom searchEditText;


    private View hotdealLayout;
    private HotelManager hotelData;
    private ArrayList<Hotel2> hotelList = new ArrayList<>();
    private boolean waitingForData;
    private ArrayList<Hotel2> categoryItems2 = new ArrayList<>();
    private String deepLinkCheckin;
    private View.OnClickListener clickListener;
    private boolean isRefreshing;

    private View dialogView;
    private boolean bottomSheetShown;
    private boolean bleRequired;
    private int bubbleOrder;

    private void setupHotdeal(View mainLayout) {
        hotdealLayout = mainLayout.findViewById(R.id.layout_hotdeal);
        RecyclerView hotdealRecyclerView = (RecyclerView) mainLayout.findViewById(R.id.hotdeal_recycler_view);
        // The hot deal strip is shown only when compareDate accepts the check-in date against
        // today. Otherwise it is hidden and nothing is loaded.
        boolean checkDate = HottelUtil.compareDate(checkInDate, HottelUtil.getToday().getTime());
        if(!checkDate){
            hotdealLayout.setVisibility(View.GONE);
            return;
        }

        ArrayList<String> hotdealHotelList = hotelData.getHotel().getHotdealList();
        if(hotdealHotelList != null && hotdealHotelList.size() > 0){

            ArrayList<Hotel2> tempList = new ArrayList<>();
            // Ids that do not resolve to a hotel are dropped. The strip is still shown even if
            // none of them resolve.
            for(String id : hotdealHotelList){
                Hotel2 hotel2 = hotelData.getHotel().findHotelSimple(id);
                if(hotel2 != null)
                    tempList.add(hotel2);
            }
            hotdealLayout.setVisibility(View.VISIBLE);
            LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this);
            horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            hotdealRecyclerView.setLayoutManager(horizontalLayoutManager);
            hotdealRecyclerView.setAdapter(new HotdealAdapter(this, tempList, clickListener));
            // Disabling nested scrolling keeps this horizontal list from passing its scroll to the
            // enclosing layout.
            hotdealRecyclerView.setNestedScrollingEnabled(false);
        } else {
            hotdealLayout.setVisibility(View.GONE);
        }
    }

    private void reloadData(final boolean errorExists) {
        logger.addLogEntry(getClass(), "reloadData " + errorExists);
        logger.addLogEntry(getClass(), "reloadData progress show " + errorExists);
        HottelUtil.createPreference(this);
        requestHotelList(errorExists);

    }

    /**
     * Fetches user info. first marks the initial load, which enables the prompts and analytics.
     * reload makes every outcome end with loadData(first).
     */
    private void requestUserInfo(final boolean first, final boolean reload) {
        logger.addLogEntry(getClass(), "requestUserInfoVolley first " + first + ", reload " + reload);
        // An absent user key is sent as an empty string.
        String key = HottelUtil.getPreference().getStringPreferences("user_key", "");
        HashMap<String, String> params = new HashMap<>();
        params.put("user_key", key);

        String url = HottelServerApi.getUrlUserInformation();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, HottelUtil.checkHashMapParams(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response == null) {
                            logger.addLogEntry(MainActivity.this.getClass(), "user info null");
                            handlePendingAction();
                            if(reload)
                                loadData(first);
                        } else {
                            try {
                                HomeData room = HottelServerApi.getGson().fromJson(response.toString(), HomeData.class);
                                if(room == null){
                                    handlePendingAction();
                                    if(reload)
                                        loadData(first);
                                    return;
                                }
                                HotelManager instance = HotelManager.getInstance();
                                if(instance == null){
                                    // Without a HotelManager, the hotel list is requested instead
                                    // and none of the user info is applied.
                                    requestHotelList(first);
                                    return;
                                }
                                // The review popup is skipped when a deep link check-in is
                                // pending, and only the first item of the list is ever considered.
                                if(deepLinkCheckin == null && room.getReviewPopupList() != null && room.getReviewPopupList().size() > 0){
                                    PurchaseItem purchaseItem = (PurchaseItem) room.getReviewPopupList().get(0);
                                    if(purchaseItem.getHotelId() != null && purchaseItem.getpKey() != null && purchaseItem.getHotelName() != null) {
                                        String tryFromMain = HottelUtil.getPreference().getStringPreferences("review_try_from_main", null);
                                        // A purchase whose pKey equals the stored
                                        // review_try_from_main value, ignoring case, is not
                                        // offered again from here.
                                        if (tryFromMain == null || !tryFromMain.equalsIgnoreCase(purchaseItem.getpKey())) {
                                            if (purchaseItem.getCheckout_TS() > 0) {
                                                Calendar checkOutCalendar = Calendar.getInstance();
                                                checkOutCalendar.setTimeInMillis(purchaseItem.getCheckout_TS());
                                                Calendar today = HottelUtil.getToday();
                                                // The review is offered only after the check-out
                                                // moment has passed. A check-out timestamp of 0 or
                                                // less never triggers it.
                                                if (today.after(checkOutCalendar)) {
                                                    Intent intent = new Intent(MainActivity.this, DialogReView.class);
                                                    intent.putExtra("hotel_id", purchaseItem.getHotelId());
                                                    intent.putExtra("hotel_name", purchaseItem.getHotelName());
                                                    intent.putExtra("ga_from_type", "팝업에서");
                                                    intent.putExtra("purchase_key", purchaseItem.getpKey());
                                                    intent.putExtra("review_try_from_main", true);
                                                    startActivityForResult(intent, 2007);
                                                }
                                            }
                                        }
                                    }
                                }
                                instance.setUserInformation(room.getUserInformation());
                                instance.setRocketToday(room.getRocketTodayList());
                                instance.setHasHotel(room.hasHotelRoom());
                                // Purchase and invite counts are saved only when user information
                                // is present.
                                if(instance.getUserInformation() != null) {
                                    int purchaseCount = instance.getUserInformation().getPurchaseCount();
                                    int lastInviteCount = instance.getUserInformation().getInviteCount();
                                    HottelUtil.getPreference()
                                            .setPreferences("preference_purchase_count", purchaseCount);
                                    HottelUtil.getPreference()
                                            .setPreferences("preference_invite_count", lastInviteCount);
                                }

                                String userCreatedTime = room.getUserInformation().getTimeCreated();
                                String lastPurchase = room.getUserInformation().getLastPurchase();
                                long createdMillisec = 0;
                                long lastPurchaseMillisec = 0;
                                Calendar userCreatedCalendar = Calendar.getInstance();
                                // Both dates are read as yyyy-MM-dd in the device time zone. A
                                // missing, empty or unparsable value leaves 0, and that 0 is still
                                // written to the preferences below.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                if(userCreatedTime != null && !userCreatedTime.isEmpty()) {
                                    try {
                                        Date date = simpleDateFormat.parse(userCreatedTime);
                                        userCreatedCalendar.setTime(date);
                                        createdMillisec = userCreatedCalendar.getTimeInMillis();
                                        Logger2.e(Logger2.LogLevel.PAYMENT, "request user : created " + date);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if(lastPurchase != null && !lastPurchase.isEmpty()) {
                                    try {
                                        Date date = simpleDateFormat.parse(lastPurchase);
                                        // The same calendar is reused, and setTime replaces the
                                        // creation date, which was already copied into
                                        // createdMillisec.
                                        userCreatedCalendar.setTime(date);
                                        lastPurchaseMillisec = userCreatedCalendar.getTimeInMillis();
                                        Logger2.e(Logger2.LogLevel.PAYMENT, "request user : lastPur " + date);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                HottelUtil.getPreference().setPreferences("preference_user_created", createdMillisec);
                                HottelUtil.getPreference().setPreferences("preference_last_purchase", lastPurchaseMillisec);

                                // This is reset on every response, so once no stay qualifies the
                                // flag drops and later permission checks prompt nothing.
                                bleRequired = false;
                                ArrayList<ReservationInfo> rocketTodayList = room.getRocketTodayList();
                                if (rocketTodayList != null && !rocketTodayList.isEmpty()) {
                                    //work with ble service
                                    ArrayList<Long> array1 = new ArrayList<>();
                                    for (ReservationInfo rocketEntity : rocketTodayList) {
                                        int status = rocketEntity.getRocketStatus();
                                        logger.addLogEntry(MainActivity.this.getClass(), "requestUserInfoVolley RocketToday status " + status);
                                        Calendar today = HottelUtil.getToday();
                                        Calendar checkout = Calendar.getInstance();
                                        checkout.setTimeInMillis(rocketEntity.getCheckinout_TS().get(1));
                                        // A reservation needs BLE while its status is below 300
                                        // and not 230, and today is not past its check-out, which
                                        // is index 1 of getCheckinout_TS. One such reservation is
                                        // enough.
                                        if (status < 300 && status != 230 && !today.after(checkout)) {
                                            bleRequired = true;
                                        }
                                        // Only reservations at status 101 or lower add their
                                        // timestamps, so array1 holds check-in/check-out pairs in
                                        // list order. For example, two such reservations give four
                                        // entries.
                                        if (status <= 101 && !today.after(checkout)) {
                                            array1.addAll(rocketEntity.getCheckinout_TS());
                                        }
                                    }
                                    if (bleRequired) {
                                        // Permission and Bluetooth prompts appear only on the
                                        // first load, so reloads do not repeat the dialogs.
                                        if (first)
                                            checkBlePermissions();
                                        showBottomSheet();
                                        // The sheet is pushed open only after the first response
                                        // that needs BLE. Later responses leave it as the user set
                                        // it.
                                        if (!bottomSheetShown)
                                            bottomSheet.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // This runs 200 ms later and only acts if the sheet
                                                    // is still collapsed, so a sheet the user already
                                                    // moved is left alone.
                                                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                                                    if (behavior != null) {
                                                        if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                                                            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                                                    }
                                                }
                                            }, 200);
                                        bottomSheetShown = true;
                                        // Only the first pair is broadcast: index 0 as check-in
                                        // and index 1 as check-out of the first reservation that
                                        // qualified.
                                        if (array1.size() > 1) {
                                            logger.addLogEntry(MainActivity.this.getClass(), "ACTION_ROCKET_PAY_FINISH_RECEIVE from userinfo1 ");
                                            Intent intent1 = new Intent(HottelUtil.ACTION_ROCKET_PAY_FINISH_RECEIVE);
                                            intent1.putExtra("payment_checkin", (Serializable) array1.get(0));
                                            intent1.putExtra("payment_checkout", (Serializable) array1.get(1));
                                            sendBroadcast(intent1);
                                        }
                                    } else
                                        hideBottomSheet(false);
                                } else {
                                    logger.addLogEntry(MainActivity.this.getClass(), "requestUserInfoVolley RocketToday EMPTY ");
                                    hideBottomSheet(false);
                                    // With no reservation for today, the scan service is stopped.
                                    // This branch only stops it and never starts it.
                                    Intent intent = new Intent(MainActivity.this, BleScanServiceImpl.class);
                                    stopService(intent);
                                }

                            }catch (u e){
                                // a malformed response is finished like any other below
                            }finally {
                                // runs on every path, also after the early returns above
                                handlePendingAction();

                                if(reload)
                                    loadData(first);

                                // Loading time is reported only on the first load with a recorded
                                // start. Milliseconds truncate to whole seconds, e.g. 3700 ms
                                // becomes 3, and the timer is reset afterwards so it is not
                                // reported twice.
                                if(first && AnalyticsTracker.LATEST_TIME_APP_LOADING != 0) {
                                    long APP_LOADING_GA = TimeUnit.MILLISECONDS.toSeconds(AnalyticsTracker.getDuration_GA_AppLoading());
                                    AnalyticsTracker.GA_eventTracker(MainActivity.this,
                                            getString(R.string.ga_home),
                                            "앱실행", "메인로딩", AnalyticsTracker.GA_STRING_EMPTY,
                                            APP_LOADING_GA);
                                    AnalyticsTracker.init_duration_GA_AppLoading();
                                }
                                // Guide bubbles keep appearing until show_guide_v040012 is set.
                                // The order resumes from the saved step and starts at 1.
                                if(!HottelUtil.getPreference().getBooleanPreferences("show_guide_v040012")) {
                                    bubbleOrder = HottelUtil.getPreference().getIntPreferences("show_guide_bubble_order", 1);
                                    showGuideBubble(true, false);
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        logger.addLogEntry(MainActivity.this.getClass(), "userInfoRequest VolleyError " + error.toString());
                        Toast.makeText(MainActivity.this,
                                getString(R.string.error_network) + System.getProperty("line.separator") + error.toString(), Toast.LENGTH_SHORT).show();
                        // A failed request ends the same way as a successful one: the pending
                        // action is handled, and data is loaded when reload was asked for.
                        handlePendingAction();
                        if(reload)
                            loadData(first);
                    }
                });
        // Each attempt waits 2500 ms and the 1.0 multiplier keeps that fixed, so with 2 retries
        // there are at most 3 attempts, about 7.5 s, before the error listener runs.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                2500,
                2,
                1.0f));
        // Adding request to request queue
        GlobalApplication.getInstance().addToRequestQueue(jsonObjectRequest, HottelServerApi.getTagUserInfo());
    }

    private void checkBlePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            // From Android M, location is a runtime permission that BLE scanning needs, so it is
            // asked for first. Bluetooth is only asked about once location is granted.
            if (locationPermission != PackageManager.PERMISSION_GRANTED && bleRequired)
                showDialog(R.string.dialog_title_gps_perm, R.string.dialog_desc_gps_perm, android.R.string.ok, DIALOG_BUTTON_GPS_PERM, true);
            else if(locationPermission == PackageManager.PERMISSION_GRANTED && bleRequired && !HottelUtil.checkBluetoothOn())
                showDialog(R.string.dialog_title_bluetooth, R.string.dialog_desc_bluetooth, R.string.dialog_btn_bluetooth, DIALOG_BUTTON_BLUETOOTH, false);
        } else if(bleRequired && !HottelUtil.checkBluetoothOn()) {
            showDialog(R.string.dialog_title_bluetooth, R.string.dialog_desc_bluetooth, R.string.dialog_btn_bluetooth, DIALOG_BUTTON_BLUETOOTH, false);
        }
    }

    /**
     * The callback removes itself on either outcome, so it fires once. It hands the result to the
     * handler: an opened session sends the invitation result, a failure sends a token refresh.
     */
    private class SessionCallback implements ISessionCallback {

        @Override
        public void onSessionOpened() {
            logger.addLogEntry(MainActivity.this.getClass(), "kakao onSessionOpened");
            if(sessionCallback != null) {
                Session currentSession = Session.getCurrentSession();
                currentSession.removeCallback(sessionCallback);
            }
            handler.sendEmptyMessage(MSG_KAKAOTALK_INVITATION_RESULT);
        }

        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            if(exception != null)
                com.kakao.util.helper.log.Logger.e(exception);
            Session currentSession = Session.getCurrentSession();
            currentSession.removeCallback(sessionCallback);
            handler.sendEmptyMessage(MSG_KAKAOTALK_TOKEN_REFRESH);
        }
    }

    private enum MainTab {
        HOTEL,
        CATEGORY,
        MENU
    }

    /**
     * Every failure of a story request, including a closed session or a user without the service,
     * leads to requestLogin. Subclasses only handle success.
     */
    private abstract class KakaoStoryCallback<T> extends StoryResponseCallback<T> {

        @Override
        public void onFailure(ErrorResult errorResult) {
            requestLogin();
        }

        @Override
        public void onNotSignedUp() {
            requestLogin();
        }

        @Override
        public void onSessionClosed(ErrorResult errorResult) {
            requestLogin();
        }

        @Override
        public void onNotKakaoStoryUser() {
            requestLogin();
        }
    }

}
