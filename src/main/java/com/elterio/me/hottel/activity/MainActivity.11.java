package com.elterio.me.hottel.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.facebook.AccessTokenTracker;
import com.facebook.ProfileTracker;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.kakaostory.KakaoStoryService;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.kakaostory.response.ProfileResponse;
import com.kakao.kakaotalk.callback.TalkResponseCallback;
import com.kakao.network.ErrorResult;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.FacebookPurchaseLogger;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.MessageHandler;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.WeakHandler;
import com.elterio.me.hottel.callback.DataErrorListener;
import com.elterio.me.hottel.callback.GroupLocateItemListener;
import com.elterio.me.hottel.callback.MapButtonListener;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.util.PermissionHelper;
import com.elterio.me.hottel.widget.LoadingDialog;
import com.elterio.me.hottel.widget.ScrollCallbacks;
import com.elterio.me.hottel.widget.ScrollDirection;
import com.vellatra.recointelligence.RECOIntelligence;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import me.elterio.textviewcustom.EditTextCustom;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen. It gates on login, collects invite, deep-link and push data from the launching
 * intent, checks connectivity on resume and collapses the toolbar on scroll. Kakao login results
 * come back through WeakHandler messages.
 */
public class MainActivity extends BaseActivity implements MessageHandler, DataErrorListener, GroupLocateItemListener, MapButtonListener, ScrollCallbacks {
    private static final LogHub logger = LogHub.INSTANCE;

    private static final int WHAT_MOVE_MAIN = 1001;
    private static final int WHAT_FACEBOOK_LOGIN = 4001;
    private static final int WHAT_LOGIN_FAIL = 4002;

    private static final int DIALOG_SETTINGS_BLUETOOTH = 2001;
    private static final int DIALOG_SETTINGS_NETWORK = 2002;
    private static final int DIALOG_SETTINGS_GPS_PERMISSION = 2005;

    private static final int REQUEST_ENABLE_INTRODUCE = 9999;

    private enum MainTab {
        HOTEL,
        CATEGORY,
        MENU,
    }

    private int columnCount = 2;
    private MainTab currentTab, currentTab2;
    private boolean headerExpanded;

    private CoordinatorLayout coordinatorLayout;
    private View dimView, checkinView, contentView, bannerView, hotelSectionView;

    private View layoutCategory, btnForeign, btnDomestic;
    private ViewPager viewPager;
    private View menuView;
    private Toolbar toolbar;
    private EditTextCustom searchEditText;
    private View progressView;
    private TextView titleText;
    private View expandedOverlay, expandedHeader, btnCheckoutSeos;
    private View guideOverlay, guideBubble;
    private TextView countText;
    private ImageView guideArrow;

    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;

    private SessionCallback sessionCallback;
    private LoadingDialog customWidget;

    private WeakHandler handler;
    private boolean isRefreshing;
    private boolean isPaused;
    private HashMap<String, String> impressionParams;
    private AtomicLong lastRequestTime;
    private View.OnClickListener clickListener;

    private String inviteUserId;
    private boolean bleRequired;
    private com.elterio.me.hottel.data.HotelManager hotelData;
    private boolean emptyStateShown;
    private boolean inviteFriend;
    private String pendingActionJson;
    private RECOIntelligence recoIntelligence;
    private String deepLinkWebUrl, deepLinkWebTitle, deepLinkHotelId, deepLinkCheckin, checkOutDate2, deepLinkCouponCode;
    private BroadcastReceiver seosReceiver;

    Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new WeakHandler(this);
        HottelUtil.createPreference(this);
        // A restored instance skips the login check and reloads at once. A fresh start without
        // "login_already" goes to login instead.
        if (savedInstanceState != null) {
            FacebookPurchaseLogger.createInstance(this);

            // Every reload path in this class clears checkInDate right before reloadData(true).
            checkInDate = null;
            reloadData(true);
        } else {
            if (!HottelUtil.getPreference().getBooleanPreferences("login_already", false)) {
                logger.addLogEntry(getClass(), "WHAT_MOVE_LOGIN");
                goToLogin();
                // Returning here skips setContentView and every view lookup below, so no view
                // field is set for this instance.
                return;
            }
        }
        overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);

        setContentView(R.layout.activity_main);

        AnalyticsTracker.init_duration_GA_AppLoading();
        AnalyticsTracker.getDuration_GA_AppLoading();

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        hotelSectionView = findViewById(R.id.layout_toolbar_search);
        searchEditText = (EditTextCustom) findViewById(R.id.edittext_search);
        menuView = findViewById(R.id.imageview_logo);
        dimView = findViewById(R.id.layer_user);
        dimView.setOnClickListener(clickListener);
        findViewById(R.id.layer_test).setOnClickListener(clickListener);

        checkinView = findViewById(R.id.layout_checkin);

        findViewById(R.id.layout_checkindate).setOnClickListener(clickListener);
        titleText = (TextView) findViewById(R.id.checkin_text);
        // Default stay: today until tomorrow, one night
        Calendar calendar = HottelUtil.getToday();
        String text = HottelUtil.getDateCheckinDetailFormat(calendar.getTime());
        text += " - ";
        // Calendar.add normalises across month ends, so 31 January plus one day gives 1 February.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        text += HottelUtil.getDateCheckinDetailFormat(calendar.getTime());
        text += " / ";
        text += String.format(getString(R.string.calendar_info_stay_text), 1);
        titleText.setText(text);

        layoutCategory = findViewById(R.id.layout_category);

        viewPager = (ViewPager) findViewById(R.id.pager_category);

        btnDomestic = findViewById(R.id.btn_domestic);
        btnForeign = findViewById(R.id.btn_foreign);
        // The "new" badge on the foreign button stays visible until the "show_guide_foreign"
        // preference is true.
        if (!HottelUtil.getPreference().getBooleanPreferences("show_guide_foreign")) {
            findViewById(R.id.badge_new_foreign).setVisibility(View.VISIBLE);
        }

        initBottomSheet();

        FacebookPurchaseLogger.createInstance(this);

        // This flag is cleared here and again in onDestroy, so a waiting state never carries over
        // to another instance.
        HottelUtil.getPreference().setPreferences("preference_seos_setup_wait", false);
        if (getIntent() != null) {
            String action = getIntent().getDataString();
            // The invite user id is everything after the fixed prefix. startsWith is
            // case-sensitive, and a link ending right after "user_id=" gives an empty id.
            if (action != null && action.startsWith("kakaoYOUR_KAKAO_APP_KEY://kakaolink?action=invite&user_id=")) {
                inviteUserId = action.substring("kakaoYOUR_KAKAO_APP_KEY://kakaolink?action=invite&user_id=".length());
            }
            deepLinkWebUrl = getIntent().getStringExtra("deep_link_webview_url");
            deepLinkWebTitle = getIntent().getStringExtra("deep_link_webview_title");

            String intentAction = getIntent().getAction();

            // A "deepLink" action, matched case-insensitively, takes hotel id, check-in and
            // check-out from the chathead preferences. Any other action reads them from extras,
            // and only that path reads a coupon code.
            if (intentAction != null && intentAction.equalsIgnoreCase("deepLink")) {
                deepLinkHotelId = HottelUtil.getPreference().getStringPreferences("chathead_deeplink_hotel_id", null);
                deepLinkCheckin = HottelUtil.getPreference().getStringPreferences("chathead_deeplink_hotel_checkin", null);
                checkOutDate2 = HottelUtil.getPreference().getStringPreferences("chathead_deeplink_hotel_checkout", null);
            } else {
                deepLinkHotelId = getIntent().getStringExtra("deep_link_hotel_id");
                deepLinkCheckin = getIntent().getStringExtra("deep_link_hotel_checkin");
                checkOutDate2 = getIntent().getStringExtra("deep_link_hotel_checkout");
                deepLinkCouponCode = getIntent().getStringExtra("deep_link_coupone_code");
            }
            logger.addLogEntry(getClass(), "onCreate mDeepLinkHotelId " + deepLinkHotelId);
            // Precedence runs invite_friend, then purchase_list, then a complete web link (URL and
            // title). "mp_data" is read only when none of these applies and the hotel link lacks
            // an id or check-in.
            if (getIntent().getBooleanExtra("invite_friend", false)) {
                inviteFriend = true;
            } else if (getIntent().getBooleanExtra("purchase_list", false)) {
                isRefreshing = true;
            } else if (!(deepLinkWebUrl != null && deepLinkWebTitle != null)) {
                if (!(deepLinkHotelId != null && deepLinkCheckin != null)) {
                    if (getIntent().getExtras() != null) {
                        pendingActionJson = getIntent().getExtras().getString("mp_data");
                    }
                }
            }
        }

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.layout_main);

        progressView = findViewById(R.id.layout_popup_background);
        progressView.setOnClickListener(clickListener);

        expandedOverlay = findViewById(R.id.layout_mobilekey_background);
        expandedHeader = findViewById(R.id.layout_mobilekey_background_bottom);
        btnCheckoutSeos = findViewById(R.id.btn_checkout_seos);

        guideOverlay = findViewById(R.id.layout_guide);
        guideBubble = findViewById(R.id.layout_bubble);
        countText = (TextView) findViewById(R.id.text_bubble);
        guideArrow = (ImageView) findViewById(R.id.icon_bubble);

        // The header starts expanded, matching the untranslated toolbar, so the first upward
        // scroll hides it.
        headerExpanded = true;

        // Both tab fields start at HOTEL; scroll handling checks currentTab2.
        currentTab = currentTab2 = MainTab.HOTEL;
        contentView = findViewById(R.id.shadow_line);
        bannerView = findViewById(R.id.layout_tab);

        setupTabs();
        initBubble();
        initRecoIntelligence();

        AnalyticsTracker.GA_screenTracker(this, getString(R.string.ga_home));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
        }
        if (profileTracker != null) {
            profileTracker.stopTracking();
        }
        if (sessionCallback != null) {
            Session.getCurrentSession().removeCallback(sessionCallback);
        }
        HottelUtil.getPreference().setPreferences("preference_seos_setup_wait", false);
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollDirection scrollDirection) {
        if (scrollDirection == ScrollDirection.UP) {
            if (headerExpanded && currentTab2 == MainTab.HOTEL) {
                hideToolbarOffscreen();

                headerExpanded = false;
            }
        } else if (scrollDirection == ScrollDirection.DOWN) {
            if (!headerExpanded && currentTab2 == MainTab.HOTEL) {
                resetToolbarTranslation();
                headerExpanded = true;
            }
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            inviteFriend = intent.getBooleanExtra("invite_friend", false);
            isRefreshing = intent.getBooleanExtra("purchase_list", false);
            pendingActionJson = getIntent().getStringExtra("push_action");
            String action = intent.getAction();
            logger.addLogEntry(getClass(), "onNewIntent getAction " + action);
            if (action != null && action.equalsIgnoreCase("deepLink")) {
                deepLinkHotelId = HottelUtil.getPreference().getStringPreferences("chathead_deeplink_hotel_id", null);
                deepLinkCheckin = HottelUtil.getPreference().getStringPreferences("chathead_deeplink_hotel_checkin", null);
                checkOutDate2 = HottelUtil.getPreference().getStringPreferences("chathead_deeplink_hotel_checkout", null);
            }
            logger.addLogEntry(getClass(), "onNewIntent mDeepLinkHotelId " + deepLinkHotelId);
            // Push data counts only when non-empty, and a hotel link needs both id and check-in.
            if (inviteFriend || isRefreshing ||
                    (pendingActionJson != null && pendingActionJson.length() > 0) ||
                    (deepLinkHotelId != null && deepLinkCheckin != null) ||
                    deepLinkCouponCode != null) {
                handlePendingAction();
            }
            // The intent is replaced after handling. From here on, onResume's getIntent() calls,
            // such as Branch data and RECO checkInfo, see this intent.
            setIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        if (recoIntelligence != null) {
            recoIntelligence.pause();
        }
        // The receiver is unregistered only when SEOS is usable and a receiver exists. The catch
        // keeps onPause running through to super.onPause.
        if (HottelUtil.checkSEOSUsable(this) && seosReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(seosReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        impressionParams.clear();
        // super.onPause runs last, after RECO is paused and the receiver is removed.
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Only the location request is handled. If granted, the Bluetooth dialog appears when BLE
        // is required and Bluetooth is off. If denied, the settings dialog appears only when BLE
        // is required. Otherwise nothing is shown.
        switch (requestCode) {
            case REQUEST_ENABLE_INTRODUCE: {
                if (PermissionHelper.isPermissionGranted(
                        permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (bleRequired && !HottelUtil.checkBluetoothOn()) {
                        showDialog(R.string.dialog_title_bluetooth,
                                R.string.dialog_desc_bluetooth, R.string.dialog_btn_bluetooth,
                                DIALOG_SETTINGS_BLUETOOTH, false);
                    }
                } else {
                    if (bleRequired) {
                        showDialog(R.string.dialog_title_gps_perm_rocket_setting,
                                R.string.dialog_desc_gps_perm_rocekt_setting, R.string.dialog_btn_gps_perm_rocket_setting,
                                DIALOG_SETTINGS_GPS_PERMISSION, true);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (customWidget == null) {
            customWidget = new LoadingDialog(MainActivity.this);
        }

        // A missing network and a disconnected one show the same dialog and skip all the work
        // below, including the timestamp update.
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            showDialog(R.string.dialog_title_network, R.string.dialog_desc_network, R.string.dialog_btn2_setupid, DIALOG_SETTINGS_NETWORK, true);
        } else {
            if (!activeNetwork.isConnected()) {
                showDialog(R.string.dialog_title_network, R.string.dialog_desc_network, R.string.dialog_btn2_setupid, DIALOG_SETTINGS_NETWORK, true);
            } else {
                impressionParams.clear();

                // Ignore resumes that follow the previous one within two seconds
                if (lastRequestTime.get() > 0) {
                    long duration = System.currentTimeMillis() - lastRequestTime.get();
                    logger.addLogEntry(getClass(), "onResume duration " + duration);
                    if (duration < 2000) return;
                }
                // The timestamp is set before the Branch call and the reload, so a resume during
                // that work is dropped.
                lastRequestTime.set(System.currentTimeMillis());

                logger.addLogEntry(getClass(), "onResume");
                if (HottelUtil.getPreference() == null) {
                    HottelUtil.createPreference(this);
                }

                HottelUtil.getPreference().setPreferences("chathead_funnel_screen", getString(R.string.ga_home));
                HottelUtil.getPreference().setPreferences("chathead_funnel_hotel", (String) null);

                if (recoIntelligence != null) {
                    recoIntelligence.resume();

                    recoIntelligence.checkInfo(getIntent());
                }

                // The Branch callback fills the deep-link fields later, not before the code below.
                // Only a clicked link counts. A hotel link needs both hotel_id and checkin, with
                // coupon_code optional. A coupon alone needs app_name as well.
                Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
                    @Override
                    public void onInitFinished(JSONObject referringParams, BranchError error) {
                        if (error == null && referringParams != null) {
                            logger.addLogEntry(MainActivity.this.getClass(), "deep link data: " + referringParams.toString());
                            if (referringParams.has("+clicked_branch_link")) {
                                try {
                                    if (referringParams.getBoolean("+clicked_branch_link")) {
                                        Branch.getInstance().userCompletedAction("initSession_referrringParams", referringParams);

                                        if (referringParams.has("hotel_id") && referringParams.has("checkin")) {
                                            deepLinkHotelId = referringParams.getString("hotel_id");
                                            deepLinkCheckin = referringParams.getString("checkin");

                                            if (referringParams.has("coupon_code")) {
                                                deepLinkCouponCode = referringParams.getString("coupon_code");
                                            }
                                        } else if (referringParams.has("app_name") && referringParams.has("coupon_code")) {
                                            deepLinkCouponCode = referringParams.getString("coupon_code");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                }, getIntent().getData(), this);

                registerSeosReceiver();
                restartSeosService();

                // A paused return posts WHAT_MOVE_MAIN. Otherwise the screen reloads when no hotel
                // data exists, or refreshes user info and reloads on an early-morning sync.
                if (isPaused) {
                    logger.addLogEntry(getClass(), "WHAT_MOVE_MAIN");

                    handler.sendEmptyMessage(WHAT_MOVE_MAIN);
                } else {
                    logger.addLogEntry(getClass(), "onlu requestUserInfo");
                    if (hotelData == null) {
                        checkInDate = null;
                        reloadData(true);
                    } else {
                        requestUserInfo(isPaused, false);

                        // Reload when the last sync happened between 2 and 8 o'clock
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(HottelUtil.getCurrentSyncTime());
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        // For example, a sync at 03:15 gives hour 3 and reloads, while 08:00 or
                        // 01:59 does not. The hour uses the device's default time zone.
                        boolean isDayChanged = hour >= 2 && hour < 8;
                        // No reload happens while the empty state is shown.
                        if ((emptyStateShown == false) && isDayChanged) {
                            checkInDate = null;
                            reloadData(true);
                        }
                    }
                }
                // Cleared only on the connected, non-throttled path. A throttled resume keeps the
                // previous value.
                isPaused = false;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // Analytics hears about the start before the superclass does, and about the stop likewise
        // before super.onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * Public entry for a full reload, with the same checkInDate reset as the other reload paths.
     */
    public void requestRefresh() {
        checkInDate = null;
        reloadData(true);
    }

    /**
     * Every Story failure, including a non-Story user, ends in requestLogin.
     */
    private abstract class KakaoStoryCallback<T> extends StoryResponseCallback<T> {
        @Override
        public void onSessionClosed(final ErrorResult errorResult) {
            requestLogin();
        }

        @Override
        public void onNotSignedUp() {
            requestLogin();
        }

        @Override
        public void onFailure(ErrorResult errorResult) {
            requestLogin();
        }

        @Override
        public void onNotKakaoStoryUser() {
            requestLogin();
        }
    }

    /**
     * Every failure ends in requestLogin. A non-Talk user falls back to the Story profile, stores
     * it, and then also calls requestLogin.
     */
    public abstract class TalkCallback<T> extends TalkResponseCallback<T> {
        @Override
        public void onSessionClosed(final ErrorResult errorResult) {
            requestLogin();
        }

        @Override
        public void onNotSignedUp() {
            requestLogin();
        }

        @Override
        public void onFailure(ErrorResult errorResult) {
            requestLogin();
        }

        @Override
        public void onNotKakaoTalkUser() {
            KakaoStoryService.requestProfile(new KakaoStoryCallback<ProfileResponse>() {
                @Override
                public void onSuccess(ProfileResponse result) {
                    String nickName = result.getNickName();
                    String profileImageUrl = result.getProfileImageURL();
                    String thumbnailUrl = result.getThumbnailURL();

                    HottelUtil.getPreference().setPreferences("user_name", nickName);
                    HottelUtil.getPreference().setPreferences("user_image", profileImageUrl);
                    HottelUtil.getPreference().setPreferences("user_thumbnail", thumbnailUrl);

                    Calendar calendar = Calendar.getInstance();
                    Date date = calendar.getTime();
                    // The update time is stored in reservation format so it can be compared later
                    // as text.
                    HottelUtil.getPreference().setPreferences("user_profile_update", HottelUtil.getReservationFormat(date));
                    requestLogin();
                }
            });
        }

        @Override
        public void onDidStart() {
        }

        @Override
        public void onDidEnd() {
        }
    }

    /**
     * Relays the Kakao session result to the handler. On success it removes itself so later
     * session events do not post again. onDestroy also removes it if it is still registered.
     */
    private class SessionCallback implements ISessionCallback {
        @Override
        public void onSessionOpened() {
            logger.addLogEntry(MainActivity.this.getClass(), "kakao onSessionOpened");
            if (sessionCallback != null) {
                Session.getCurrentSession().removeCallback(sessionCallback);
            }
            handler.sendEmptyMessage(WHAT_FACEBOOK_LOGIN);
        }

        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            if (exception != null) {
                Logger.e(exception);
            }
            Session.getCurrentSession().removeCallback(sessionCallback);
            handler.sendEmptyMessage(WHAT_LOGIN_FAIL);
        }
    }

}
