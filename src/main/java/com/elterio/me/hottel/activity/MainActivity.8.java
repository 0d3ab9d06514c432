package com.elterio.me.hottel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.kakaotalk.KakaoTalkService;
import com.kakao.kakaotalk.response.KakaoTalkProfile;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.MessageHandler;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.SearchAdapter;
import com.elterio.me.hottel.callback.DataErrorListener;
import com.elterio.me.hottel.callback.GroupLocateItemListener;
import com.elterio.me.hottel.callback.MapButtonListener;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.server.GsonRequest;
import com.elterio.me.hottel.server.HotelSearchIndex;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.ReservationInfo;
import com.elterio.me.hottel.widget.CustomSwipeToRefresh;
import com.elterio.me.hottel.widget.LoadingDialog;
import com.elterio.me.hottel.widget.ScrollCallbacks;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

public class MainActivity extends BaseActivity implements MessageHandler, DataErrorListener, GroupLocateItemListener, MapButtonListener, ScrollCallbacks {

    private static final LogHub logger = LogHub.INSTANCE;

    private final int colorDivider;

    private AtomicLong keyCounter;

    private TextView titleText;

    private CustomSwipeToRefresh swipeRefresh;

    private String deepLinkHotelId;

    private String pendingActionJson;

    private View btnCheckoutSeos;

    private View contentView;

    private HotelManager hotelData;

    private View dimView;

    // Hotel Tab Container View
    private View hotelSectionView;

    private View menuView;

    private boolean emptyStateShown;

    private TabLayout tabLayout;

    private boolean isRefreshing;

    private MainTab currentTab;

    private MainTab currentTab2;

    private SearchAdapter hotelAdapter2;

    private HotelSearchIndex listAdapter;

    private BroadcastReceiver seosReceiver;

    private LoadingDialog customWidget;

    private View cardCircleView;

    private View dialogView;

    private ProgressBar loadingProgress;

    private boolean bleRequired;

    private CoordinatorLayout coordinatorLayout;

    private ImageView bottomSheetArrow;

    private View bottomSheet;

    private View expandedHeader;

    private View expandedOverlay;

    private boolean inviteFriend;

    Runnable pendingRunnable;

    Runnable delayedRunnable;

    private void requestSearchKeyword(boolean isRefresh) {
        logger.addLogEntry(getClass(), "requestSearchKeywordVolley " + isRefresh);
        GsonRequest<HotelSearchIndex> request = new GsonRequest<HotelSearchIndex>(
                Request.Method.GET,
                HottelServerApi.getUrlGetSearchKeyword(),
                HotelSearchIndex.class,
                null,
                null,
                null,
                new Response.Listener<HotelSearchIndex>() {
                    @Override
                    public void onResponse(HotelSearchIndex response) {

                        logger.addLogEntry(MainActivity.this.getClass(), "requestSearchKeywordVolley progress hide ");
                        // The progress indicator is hidden on both success and error so it never
                        // stays on screen after the request ends.
                        hideLoadingProgress();

                        // Volley 통신을 통해 받은 데이터 처리
                        listAdapter = response;
                        listAdapter.getKeyword();
                        listAdapter.getRecommend();
                        // Only the recommend list is bound to the adapter. The keyword list is
                        // read but not bound.
                        hotelAdapter2.setKeywordListBinderData(listAdapter.getRecommend());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        logger.addLogEntry(MainActivity.this.getClass(), "requestSearchKeywordVolley1 progress hide ");
                        hideLoadingProgress();
                        // Volley leaves networkResponse null when no HTTP response arrived, for
                        // example on a timeout or a lost connection.
                        if(error.networkResponse != null)
                        {
                            logger.addLogEntry(MainActivity.this.getClass(), "searchKeywordRequest VolleyError " + error.networkResponse.statusCode);
                        }
                    }
                });

        // Volley 요청 큐에 담기
        GlobalApplication.getInstance().addToRequestQueue(request, HottelServerApi.getTagGetSearchKeyword());
    }


    private void resetDateRange()
    {
        // The date text is refreshed before the list reloads, so the title matches the new range.
        updateStayDateText();
        setupListView(true);
    }

    private void requestUserProfile(boolean isKaKaoTalk) {

        // Every path, success or failure, ends in requestLogin. The KakaoTalk path does not store
        // user_id.
        if (isKaKaoTalk) {
            // 카카오톡 프로필 정보 가져오기
            KakaoTalkService.requestProfile(new KakaoTalkCallback<KakaoTalkProfile>() {
                @Override
                public void onSuccess(KakaoTalkProfile talkProfile) {

                    String nickname = talkProfile.getNickName();
                    String profileImagePath = talkProfile.getProfileImageUrl();
                    String thumbnailImagePath = talkProfile.getThumbnailUrl();

                    HottelUtil.getPreference().setPreferences("user_name", nickname);
                    HottelUtil.getPreference().setPreferences("user_image", profileImagePath);
                    HottelUtil.getPreference().setPreferences("user_thumbnail", thumbnailImagePath);

                    Date presentTime = Calendar.getInstance().getTime();
                    // The profile update time is stored in the reservation date format.
                    HottelUtil.getPreference().setPreferences("user_profile_update", HottelUtil.getReservationFormat(presentTime));

                    requestLogin();
                }
            });
        } else {
            // 카카오 계정 프로필 정보 가져오기
            UserManagement.requestMe(new MeResponseCallback() {
                @Override
                public void onFailure(ErrorResult errorResult) {
                    requestLogin();
                }

                @Override
                public void onSessionClosed(ErrorResult errorResult) {
                    requestLogin();
                }

                @Override
                public void onNotSignedUp() {
                    requestLogin();
                }

                @Override
                public void onSuccess(UserProfile userProfile) {
                    // The numeric Kakao id is stored as a string preference.
                    String id = String.valueOf(userProfile.getId());
                    String nickname = userProfile.getNickname();
                    String profileImagePath = userProfile.getProfileImagePath();
                    String thumbnailImagePath = userProfile.getThumbnailImagePath();
                    HottelUtil.getPreference().setPreferences("user_id", id);
                    HottelUtil.getPreference().setPreferences("user_name", nickname);
                    HottelUtil.getPreference().setPreferences("user_image", profileImagePath);
                    HottelUtil.getPreference().setPreferences("user_thumbnail", thumbnailImagePath);

                    Date presentTime = Calendar.getInstance().getTime();
                    HottelUtil.getPreference().setPreferences("user_profile_update", HottelUtil.getReservationFormat(presentTime));

                    requestLogin();
                }
            });
        }
    }

    private void updateStayDateText() {

        if (checkInDate == null) {
            // Creates the preference store when it is still null, before today's date is read.
            if (HottelUtil.getPreference() == null) {
                HottelUtil.createPreference(this);
            }
            checkInDate = HottelUtil.getToday().getTime();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(checkInDate);

        String stayText = HottelUtil.getDateCheckinDetailFormat(checkInDate);

        // Check-out is always one calendar day after check-in and the stay is fixed at one night.
        // Calendar.add rolls the month and year, so the last day of a month gives the first day of
        // the next.
        cal.add(Calendar.DATE, 1);
        checkOutDate = cal.getTime();

        stayText += " - " + HottelUtil.getDateCheckinDetailFormat(checkOutDate);
        stayNights = 1;

        stayText += " / " + String.format(getString(R.string.calendar_info_stay_text), stayNights);

        titleText.setText(stayText);
    }

    private void hideBottomSheet(boolean isFrontHide) {

        boolean hidePromise = false;

        // Without a forced hide there are two cases. When BLE is required, the key info is
        // refreshed and the sheet stays. Otherwise the sheet stays while any reservation in
        // today's list has a rocket status below 230. A null or empty list hides it.
        if( !isFrontHide )
        {
            if( bleRequired )
            {
                updateMobileKeyInfo();
                return;
            }
            else {
                if( hotelData != null )
                {
                    ArrayList<ReservationInfo> todayList = hotelData.getRocketTodayList();
                    if( todayList != null && ! todayList.isEmpty() )
                    {
                        ReservationInfo rsInfo;
                        for( Iterator<ReservationInfo> iterator = todayList.iterator(); iterator.hasNext(); )
                        {
                            rsInfo = iterator.next();

                            if( rsInfo.getRocketStatus() < 230 ) {
                                return;
                            }
                        }
                    }
                }

                hidePromise = true;
            }
        }
        else {
            // A forced hide skips every status check, so it hides even while reservations are
            // pending.
            hidePromise = true;
        }

        if( !hidePromise )
            return;

        logger.addLogEntry(getClass(), "hideBottomSheet " + isFrontHide);

        // Behavior 객체를 생성해 상태값을 체크
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        // An expanded sheet is collapsed first and its views are hidden 500 ms later, so the
        // collapse is seen before the sheet goes GONE. Any other state hides everything at once.
        if( null != behavior && behavior.getState() == BottomSheetBehavior.STATE_EXPANDED ) {
            // Posted to the sheet so the state change runs on the UI thread after pending layout
            // work for the sheet.
            bottomSheet.post(new Runnable() {
                @Override
                public void run() {

                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            expandedOverlay.setVisibility(View.GONE);
                            expandedHeader.setVisibility(View.GONE);

                            btnCheckoutSeos.setVisibility(View.GONE);

                            logger.addLogEntry(MainActivity.this.getClass(), "hideBottomSheet mMobileKeyCheckOutView GONE");

                            // These ids are passed as the exception list to setEnabledByIds, while
                            // the rest of the coordinator layout is re-enabled. This list must
                            // match the one in the immediate branch below.
                            ArrayList<Integer> disableExceptionIds = new ArrayList<>();
                            disableExceptionIds.add(R.id.bottom_sheet);
                            disableExceptionIds.add(R.id.testBtn_seos);
                            disableExceptionIds.add(R.id.btn_checkout_seos);
                            disableExceptionIds.add(R.id.btn_mobilekey_info);
                            setEnabledByIds(coordinatorLayout, true, disableExceptionIds);

                            bottomSheetArrow.setRotation(0);

                            bottomSheet.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            });
        }
        else {
            expandedOverlay.setVisibility(View.GONE);
            expandedHeader.setVisibility(View.GONE);

            btnCheckoutSeos.setVisibility(View.GONE);

            logger.addLogEntry(getClass(), "hideBottomSheet mMobileKeyCheckOutView GONE");

            ArrayList<Integer> disableExceptionIds = new ArrayList<>();
            disableExceptionIds.add(R.id.bottom_sheet);
            disableExceptionIds.add(R.id.testBtn_seos);
            disableExceptionIds.add(R.id.btn_checkout_seos);
            disableExceptionIds.add(R.id.btn_mobilekey_info);
            setEnabledByIds(coordinatorLayout, true, disableExceptionIds);

            bottomSheetArrow.setRotation(0);

            bottomSheet.setVisibility(View.GONE);
        }
    }

    private void setupTabs() {
        tabLayout = (TabLayout) findViewById(R.id.tabs_Layout);
        // Tabs are cleared first so calling this again does not add duplicates. Their order must
        // stay home, locate, menu, because the listener maps positions 0, 1 and 2 to those tabs.
        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.string.tab_home, R.drawable.selector_tab_home)));
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.string.tab_locate, R.drawable.selector_tab_locate)));
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.string.tab_menu, R.drawable.selector_tab_menu)));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // With a zero-height indicator, the selected state shows only through the selector
        // drawables.
        tabLayout.setSelectedTabIndicatorHeight(0);
        // Positions 0 and 1 show the wait layout when the empty state is active, and position 2
        // hides it. Any position past 1 is treated as MENU.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showGuideBubble(false, false);

                if(tab.getPosition() == 0){
                    hotelSectionView.setVisibility(View.VISIBLE);
                    dimView.setVisibility(View.VISIBLE);
                    menuView.setVisibility(View.GONE);

                    AnalyticsTracker.GA_screenTracker(MainActivity.this, getString(R.string.ga_home));

                    if( emptyStateShown )
                    {
                        findViewById(R.id.layout_wait).setVisibility(View.VISIBLE);
                    }

                    // currentTab2 records the tab just selected. currentTab, set in
                    // onTabUnselected, records the tab being left.
                    currentTab2 = MainTab.HOTEL;
                    contentView.setVisibility(View.VISIBLE);
                    loadHotelData();
                }
                else if(tab.getPosition() == 1) {
                    hotelSectionView.setVisibility(View.GONE);
                    dimView.setVisibility(View.VISIBLE);
                    menuView.setVisibility(View.VISIBLE);

                    AnalyticsTracker.GA_screenTracker(MainActivity.this, getString(R.string.ga_locate));

                    if( emptyStateShown )
                    {
                        findViewById(R.id.layout_wait).setVisibility(View.VISIBLE);
                    }

                    currentTab2 = MainTab.CATEGORY;

                    setupListView(false);

                    contentView.setVisibility(View.VISIBLE);
                }
                else {
                    hotelSectionView.setVisibility(View.GONE);
                    dimView.setVisibility(View.GONE);
                    menuView.setVisibility(View.VISIBLE);

                    AnalyticsTracker.GA_screenTracker(MainActivity.this, getString(R.string.ga_menu));

                    if( emptyStateShown )
                    {
                        findViewById(R.id.layout_wait).setVisibility(View.GONE);
                    }

                    currentTab2 = MainTab.MENU;

                    setupListView(false);

                    contentView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Records the tab being left, so after a switch currentTab is the previous tab and
                // currentTab2 the new one.
                if(tab.getPosition() == 0)
                    currentTab = MainTab.HOTEL;
                else if(tab.getPosition() == 1)
                    currentTab = MainTab.CATEGORY;
                else
                    currentTab = MainTab.MENU;
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void showRocketCardLoading(boolean rocket_keep) {

        // Runs only when BLE is required and rocket_keep is false. It fills the card from the
        // first non-null reservation whose status is not 230 and whose check-out has not passed,
        // then stops at the break.
        if( bleRequired && !rocket_keep ) {

            logger.addLogEntry(getClass(), "showRocketCardLoading");

            TextView rocketInfoText = (TextView) findViewById(R.id.text_rocket_info);

            rocketInfoText.setText(R.string.seos_mobilekey_loading);
            rocketInfoText.setVisibility(View.VISIBLE);

            if (hotelData != null) {
                ArrayList<ReservationInfo> todayList = hotelData.getRocketTodayList();
                if (todayList != null && !todayList.isEmpty()) {
                    ReservationInfo rsInfo;
                    for (Iterator<ReservationInfo> iterator = todayList.iterator(); iterator.hasNext(); ) {

                        rsInfo = iterator.next();

                        if (rsInfo != null) {
                            int rocketStatus = rsInfo.getRocketStatus();
                            if (rocketStatus == 230) {
                                continue;
                            }

                            Calendar todayCal = HottelUtil.getToday();
                            Calendar checkOutCal = Calendar.getInstance();
                            // Index 0 of getCheckinout_TS is the check-in time and index 1 the
                            // check-out time, both boxed Long epoch milliseconds.
                            checkOutCal.setTimeInMillis((Long) rsInfo.getCheckinout_TS().get(1));

                            if (todayCal.after(checkOutCal)) {
                                continue;
                            }

                            if (rsInfo.getCheckinout_TS() != null && rsInfo.getCheckinout_TS().size() > 1) {
                                TextView tvBeginDate = (TextView) findViewById(R.id.beginDate_seos);
                                TextView tvEndDate = (TextView) findViewById(R.id.endDate_seos);
                                long begin = (Long) rsInfo.getCheckinout_TS().get(0);
                                long end = (Long) rsInfo.getCheckinout_TS().get(1);

                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(begin);
                                if (tvBeginDate != null) {
                                    tvBeginDate.setText(HottelUtil.getDateHourCheckinFormat(calendar.getTime()));
                                }

                                calendar.setTimeInMillis(end);
                                if (tvEndDate != null) {
                                    tvEndDate.setText(HottelUtil.getDateHourCheckinFormat(calendar.getTime()));
                                }
                            }

                            // A status of 101 or below shows the dialog with an indeterminate
                            // spinner and hides the checkout button. A higher status shows the
                            // card circle and the checkout button.
                            if (rocketStatus <= 101) {

                                cardCircleView.setVisibility(View.GONE);
                                dialogView.setVisibility(View.VISIBLE);
                                loadingProgress.setIndeterminate(true);

                                btnCheckoutSeos.setVisibility(View.GONE);
                                logger.addLogEntry(getClass(), "showRocketCardLoading mMobileKeyCheckOutView GONE");
                            } else {
                                cardCircleView.setVisibility(View.VISIBLE);
                                dialogView.setVisibility(View.GONE);
                                loadingProgress.setIndeterminate(false);

                                findViewById(R.id.keyItemLabel_room_loading).setVisibility(View.VISIBLE);

                                findViewById(R.id.keyItemLabel_room).setVisibility(View.GONE);
                                findViewById(R.id.keyItemLabel_prefix).setVisibility(View.GONE);

                                btnCheckoutSeos.setVisibility(View.VISIBLE);
                                logger.addLogEntry(getClass(), "showRocketCardLoading mMobileKeyCheckOutView VISIBLE");
                            }

                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the height in pixels is returned. It includes no density scaling.
     */
    private int getScreenHeight() {
        int width, height, density;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        width = dm.widthPixels;
        height = dm.heightPixels;
        density = dm.densityDpi;

        return height;
    }

    private void registerSeosReceiver() {

        final boolean seosMobileKeyUsable = HottelUtil.checkSEOSUsable(this);
        // The receiver is created and registered only when SEOS is usable. Otherwise seosReceiver
        // stays null.
        if (seosMobileKeyUsable) {
            seosReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action != null) {
                        if( action.equalsIgnoreCase(HottelUtil.ACTION_SEOS_MOBILE_KEY_LOCAL_RECEIVE) )
                        {
                            // Ignore repeated key broadcasts that arrive within two seconds
                            if( keyCounter.get() > 0 ) {
                                long duration = System.currentTimeMillis() - keyCounter.get();
                                logger.addLogEntry(MainActivity.this.getClass(), "setupSeosReceiver duration " + duration);
                                if( duration < 2000 ) {
                                    return;
                                }
                            }

                            // keyCounter holds the time of the last accepted broadcast, and 0
                            // means none yet. It is updated only when a broadcast is accepted, so
                            // broadcasts 1000 ms apart go accepted at 0, dropped at 1000, accepted
                            // at 2000 (2000 is not under 2000), dropped at 3000.
                            keyCounter.set(System.currentTimeMillis());
                            logger.addLogEntry(MainActivity.this.getClass(), "setupSeosReceiver first");

                            // The user info request and endpoint read run only for broadcasts that
                            // pass the two-second filter.
                            requestUserInfo(false, false);

                            // A missing extra counts as zero keys and is only logged. The endpoint
                            // read below still runs.
                            int availableKeys = intent.getIntExtra("availableKeys", 0);
                            if (availableKeys > 0) {
                                logger.addLogEntry(MainActivity.this.getClass(), "ACTION_SEOS_MOBILE_KEY_LOCAL_RECEIVE " + availableKeys);
                            } else {
                                logger.addLogEntry(MainActivity.this.getClass(), "ACTION_SEOS_MOBILE_KEY_LOCAL_RECEIVE 0");
                            }

                            readEndpointData(1);
                        }
                        else if( action.equalsIgnoreCase(HottelUtil.ACTION_SEOS_BLE_OFF_LOCAL_RECEIVE) ) {
                            // The Bluetooth dialog appears only when BLE is required and Bluetooth
                            // is off.
                            if( bleRequired )
                            {
                                if( !HottelUtil.checkBluetoothOn() )
                                {
                                    showDialog( R.string.dialog_title_bluetooth, R.string.dialog_desc_bluetooth, R.string.dialog_btn_bluetooth, 2001, false);
                                }
                            }
                        }
                        else if( action.equalsIgnoreCase(HottelUtil.ACTION_SEOS_EXPIRED_LOCAL_RECEIVE) ) {
                            // An expired key forces the hide, bypassing the reservation status
                            // checks.
                            hideBottomSheet(true);
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(HottelUtil.ACTION_SEOS_MOBILE_KEY_LOCAL_RECEIVE);
            filter.addAction(HottelUtil.ACTION_SEOS_BLE_OFF_LOCAL_RECEIVE);
            filter.addAction(HottelUtil.ACTION_SEOS_EXPIRED_LOCAL_RECEIVE);
            LocalBroadcastManager.getInstance(this).registerReceiver(seosReceiver, filter);
        }
    }

    private void openInvitePage() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", getString(R.string.menu_invite));
        intent.putExtra("url", "http://stay-service.example/view3/invite_friend");
        // user_key is sent as an empty string when it has not been stored.
        intent.putExtra("user_key", HottelUtil.getPreference().getStringPreferences("user_key", ""));
        startActivity(intent);
    }

    /**
     * Every KakaoStory failure path falls back to requestLogin, so subclasses only implement
     * success.
     */
    private abstract class KakaoStoryCallback<T> extends StoryResponseCallback<T> {
        @Override
        public void onNotKakaoStoryUser() {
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
        public void onFailure(ErrorResult errorResult) {
            requestLogin();
        }
    }

    private enum MainTab {
        HOTEL, CATEGORY, MENU
    }

    /**
     * After the session opens, the callback removes itself so it fires once, then signals the
     * handler with message 4001. On failure it signals with 4002.
     */
    private class SessionCallback implements ISessionCallback {
        @Override
        public void onSessionOpened() {
            logger.addLogEntry(MainActivity.this.getClass(), "kakao onSessionOpened");

            if( sessionCallback != null ) {
                Session.getCurrentSession().removeCallback(sessionCallback);
            }

            handler.sendEmptyMessage(4001);
        }

        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            if (exception != null) {
                Logger.e(exception);
            }

            // The callback is removed here without a null check, unlike the success path.
            Session.getCurrentSession().removeCallback(sessionCallback);

            handler.sendEmptyMessage(4002);
        }
    }


}
