package com.elterio.me.hottel.activity;
import android.content.Intent;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.bumptech.glide.Glide;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.network.ErrorResult;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.MessageHandler;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.WeakHandler;
import com.elterio.me.hottel.adapter.HotelListAdapter2;
import com.elterio.me.hottel.callback.DataErrorListener;
import com.elterio.me.hottel.callback.GroupLocateItemListener;
import com.elterio.me.hottel.callback.MapButtonListener;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.server.ReservationInfo;
import com.elterio.me.hottel.service.SeosService;
import com.elterio.me.hottel.widget.CustomSwipeToRefresh;
import com.elterio.me.hottel.widget.LoadingDialog;
import com.elterio.me.hottel.widget.ObservableListView;
import com.elterio.me.hottel.widget.ScrollCallbacks;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import me.elterio.textviewcustom.EditTextCustom;

public class MainActivity extends BaseActivity implements MessageHandler, DataErrorListener, GroupLocateItemListener, MapButtonListener, ScrollCallbacks {

    private static final LogHub logger = LogHub.INSTANCE;
    private static final String EVENT_POPUP_FRAGMENT_TAG = "eventPopupFragment";

    private ObservableListView listView;
    private View headerView;
    private boolean headerExpanded;
    private View contentView;
    private Toolbar toolbar;
    private TextView titleText;
    private View checkinView;
    private View hotelSectionView;
    private View dimView;
    private View menuView;
    private EditTextCustom searchEditText;
    private CustomSwipeToRefresh swipeRefresh;
    private TabLayout tabLayout;
    private CoordinatorLayout coordinatorLayout;
    private View expandedOverlay;
    private View expandedHeader;
    private View btnCheckoutSeos;
    private ProgressBar loadingProgress;

    private WeakHandler handler;
    private View bottomSheet;
    private View mobileKeyInfoButton;
    private View popupView;
    private View cardCircleView;
    private View dialogView;
    private ImageView bottomSheetArrow;

    private boolean bleRequired;

    private SessionCallback sessionCallback;
    private LoadingDialog customWidget;
    private HotelManager hotelData;
    private HotelListAdapter2 hotelAdapter = null;
    private int columnCount = 2;
    private final boolean isFirstLaunch = false;
    private int popupState;
    private ArrayList<MobileKey> mobileKeys;

    private View.OnClickListener clickListener;
    Runnable deepLinkHotelRunnable;

    private class SessionCallback implements ISessionCallback {
        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            if (exception != null) {
                Logger.e(exception);
            }
            // The callback removes itself after the first result, so a later session change does
            // not send a second message.
            Session.getCurrentSession().removeCallback(sessionCallback);
            handler.sendEmptyMessage(4002);
        }

        @Override
        public void onSessionOpened() {
            logger.addLogEntry(MainActivity.this.getClass(), "kakao onSessionOpened");
            if (sessionCallback != null)
                Session.getCurrentSession().removeCallback(sessionCallback);
            handler.sendEmptyMessage(4001);
        }
    }

    /**
     * Every non-success outcome sends the user back to login. Subclasses only supply the success
     * handling.
     */
    private abstract class KakaoStoryCallback<T> extends StoryResponseCallback<T> {
        @Override
        public void onSessionClosed(ErrorResult errorResult) {
            requestLogin();
        }

        @Override
        public void onNotKakaoStoryUser() {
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
    }

    private enum MainTab {
        HOTEL, CATEGORY, MENU
    }

    /***************************** Kakao 로그인 ********************************/
    private void initKakaoSession()
    {
        sessionCallback = new SessionCallback();
        Session.getCurrentSession().addCallback(sessionCallback);
        // When no implicit open is possible, the handler is sent the same message as a failed
        // open.
        if (!Session.getCurrentSession().checkAndImplicitOpen()) {
            handler.sendEmptyMessage(4002);
        }
    }

    private void checkKakaoProfileUpdate()
    {
        String userId = HottelUtil.getPreference().getStringPreferences("user_id", "");
        String lastCheckDate = HottelUtil.getPreference().getStringPreferences("user_profile_update", null);
        // A stored check date younger than 7 days skips the profile refresh. With no stored date,
        // the flow is the same as the 7-days-or-more branch.
        if (lastCheckDate != null) {
            // Today is cut to midnight so the day count ignores the time of day.
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            int days = HottelUtil.daysBetween(HottelUtil.getReservationDate(lastCheckDate), today.getTime());
            if (days < 7)
            {
                logger.addLogEntry(getClass(), "needRequestKakaoProfile No need to update " + days);
                if(userId.isEmpty()){
                    requestUserProfile(false);
                }else
                {
                    requestLogin();
                }
            }
            else
            {
                logger.addLogEntry(getClass(), "needRequestKakaoProfile Need to update " + days);
                if(userId.isEmpty()) {
                    requestUserProfile(false);
                }
                else
                {
                    requestUserProfile(true);
                }
            }
        }
        else
        {
            if(userId.isEmpty()){
                requestUserProfile(false);
            }
            else
            {
                requestUserProfile(true);
            }
        }

    }
    /******************************************************************/

    private void clearLoginState()
    {
        HottelUtil.getPreference().setPreferences("login_already", false);
        HottelUtil.getPreference().setPreferences("login_type", 0);
    }

    private void goToLogin()
    {
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void showEventPopup()
    {
        FragmentManager fm = getSupportFragmentManager();
        switch(popupState)
        {
            // Only popup state 2 shows anything. The tag lets hideEventPopup find the fragment
            // again.
            case 2:
                hotelData.getHotel().getEventPopup().setShow();
                fm = getSupportFragmentManager();
                EventPopupFragment eventPopupFragment = new EventPopupFragment();
                eventPopupFragment.set(clickListener, hotelData.getHotel().getEventPopup().getEventLink());
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.layout_wait, eventPopupFragment, EVENT_POPUP_FRAGMENT_TAG);
                fragmentTransaction.commit();
                break;
        }
    }

    private void hideEventPopup()
    {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        switch(popupState)
        {
            case 2:
                Fragment fragment = fm.findFragmentByTag(EVENT_POPUP_FRAGMENT_TAG);
                // popupState is only reset when the tagged fragment is found. Otherwise it stays
                // at 2.
                if(fragment != null) {
                    fragmentTransaction.remove(fragment);
                    fragmentTransaction.commit();
                    popupState = 0;
                }
                break;
        }
    }

    private void resetToolbarTranslation() {
        animateToolbarTranslation(0);
    }

    private void hideToolbarOffscreen() {
        // A negative translation equal to the toolbar height moves it fully above the screen.
        animateToolbarY((float) -toolbar.getHeight());
    }

    /**
     * The check-in view sits one toolbar height down, less its own height. A toolbar pushed above
     * zero is snapped back so both views line up.
     */
    private void positionCheckinView() {
        com.d.c.a_2.setTranslationY(checkinView, getResources().getDimensionPixelSize(R.dimen.height_toolbar) - getResources().getDimensionPixelSize(R.dimen.height_toolbar_checkinview));

        if (com.d.c.a_2.getTranslationY(toolbar) < 0) {
            com.d.c.a_2.setTranslationY(toolbar, 0);
        }
    }

    /**
     * Slides the toolbar and check-in view back to zero together over 300 ms, both taking the same
     * animated value. If the toolbar is already at zero but the check-in view is still above it,
     * the check-in view is snapped back without animation.
     */
    private void animateToolbarUp() {
        if (com.d.c.a_2.getTranslationY(toolbar) < 0) {
            com.d.a.j animator = com.d.a.j.ofFloat(com.d.c.a_2.getTranslationY(toolbar), 0).setDuration(300);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.addUpdateListener(new com.d.a.j.b_2() {
                @Override
                public void onAnimationUpdate(com.d.a.j animation) {
                    float value = (Float) animation.getAnimatedValue();
                    com.d.c.a_2.setTranslationY(toolbar, value);
                    com.d.c.a_2.setTranslationY(checkinView, value);
                }
            });
            animator.start();
        } else if(com.d.c.a_2.getTranslationY(checkinView) < 0){
            com.d.c.a_2.setTranslationY(checkinView, 0);
        }
    }

    private void restartSeosService() {
        if (HottelUtil.checkSEOSUsable(this)) {
            // While the setup-wait preference is true the service is left running. Otherwise it is
            // stopped and started again.
            if (HottelUtil.getPreference().getBooleanPreferences("preference_seos_setup_wait", false))
                logger.addLogEntry(getClass(), "setupSeos SeosServiceRunning");
            else {
                stopService(new Intent(this, SeosService.class));
                // The start is posted 1000 ms after the stop on a Handler bound to the calling
                // thread's looper, so it does not run in the same pass as the stop.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent startSeosServiceIntent = new Intent(MainActivity.this, SeosService.class);
                        startService(startSeosServiceIntent);
                    }
                }, 1000L);
            }
        }
    }

    private MobileKeys getMobileKeysApi() {
        return ((GlobalApplication) getApplication()).getMobileKeysApiFacade().getApiInstance();
    }

    private void initBottomSheet() {

        this.bottomSheet = findViewById(R.id.bottom_sheet);


        int deviceHeight = getScreenHeight();
        int menuTabHeight = getResources().getDimensionPixelSize(R.dimen.height_menutab_bottom);

        int bottomSheetHeight;
        // Screens shorter than 1920 px get the small card sizes, and the sheet height is taken
        // from the small dimension so the margin below matches.
        if (deviceHeight < 1920) {
            //화면 높이가 작으므로 bottom sheet의 높이를 조정해 비율을 유지시킨다.

            LinearLayout cardLayoutAll = (LinearLayout) findViewById(R.id.layout_rocket_card);
            ViewGroup.LayoutParams params = cardLayoutAll.getLayoutParams();
            params.width = getResources().getDimensionPixelSize(R.dimen.bottomsheet_width);
            params.height = getResources().getDimensionPixelSize(R.dimen.bottomsheet_small_height);
            cardLayoutAll.setLayoutParams(params);

            RelativeLayout cardLayoutCenter = (RelativeLayout) findViewById(R.id.layout_rocket_card_center);
            cardLayoutCenter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.bottomsheet_small_center_height)));

            RelativeLayout cardLayoutCircleDetail = (RelativeLayout) findViewById(R.id.layout_card_circle_detail);
            RelativeLayout.LayoutParams loadingParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            loadingParam.topMargin = getResources().getDimensionPixelSize(R.dimen.bottomsheet_small_center_detail_margin_top);
            loadingParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            cardLayoutCircleDetail.setLayoutParams(loadingParam);

            bottomSheetHeight = getResources().getDimensionPixelSize(R.dimen.bottomsheet_small_height);
        } else {
            bottomSheetHeight = getResources().getDimensionPixelSize(R.dimen.bottomsheet_height);
        }

        float modifyScale = 1.5f;
        // The sheet keeps the remaining screen height, shrunk by the scale, as its bottom margin.
        // For example, (1800 - 600 - 150) / 1.5 = 700 px. The cast truncates, and a screen shorter
        // than the sheet plus the tab gives a negative margin.
        int bottomMargin = (int) ((deviceHeight - bottomSheetHeight - menuTabHeight) / modifyScale);
        CoordinatorLayout.LayoutParams bottomSheetLayoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        bottomSheetLayoutParams.bottomMargin = bottomMargin;
        // The behaviour is attached in code. Because it is not hideable, the sheet can collapse no
        // lower than the peek height.
        BottomSheetBehavior bottomSheetBehavior = new BottomSheetBehavior<>();
        bottomSheetBehavior.setPeekHeight(getResources().getDimensionPixelSize(R.dimen.bottomsheet_peak));
        bottomSheetBehavior.setHideable(false);
        bottomSheetLayoutParams.setBehavior(bottomSheetBehavior);
        bottomSheet.setLayoutParams(bottomSheetLayoutParams);

        mobileKeyInfoButton = findViewById(R.id.btn_mobilekey_info);
        popupView = findViewById(R.id.layout_rocket_date_info);
        cardCircleView = findViewById(R.id.layout_card_circle);
        dialogView = findViewById(R.id.layout_rocket_loading);
        loadingProgress = (ProgressBar) findViewById(R.id.progress_rocket_loading);
        bottomSheetArrow = (ImageView) findViewById(R.id.mobilekey_card_arrow);

        bottomSheet.setOnClickListener(clickListener);
        mobileKeyInfoButton.setOnClickListener(clickListener);

        // The sheet starts hidden and is only shown by showBottomSheet when bleRequired is set.
        bottomSheet.setVisibility(View.GONE);
    }

    private void showBottomSheet() {

        if (bleRequired) {
            logger.addLogEntry(getClass(), "showBottomSheet");

            bottomSheet.setVisibility(View.VISIBLE);

            // Each call installs a new callback in place of the previous one.
            BottomSheetBehavior.from(bottomSheet).setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, final int newState) {

                    // Collapsing hides the expanded overlay, header and checkout button and
                    // returns the sheet to 0.85 alpha. The same four ids are passed to
                    // setEnabledByIds here and on expand, with the flag reversed.
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED) {

                        expandedOverlay.setVisibility(View.GONE);
                        expandedHeader.setVisibility(View.GONE);
                        btnCheckoutSeos.setVisibility(View.GONE);
                        logger.addLogEntry(MainActivity.this.getClass(), "STATE_COLLAPSED mMobileKeyCheckOutView GONE");

                        ArrayList<Integer> saveList = new ArrayList<Integer>();
                        saveList.add(R.id.bottom_sheet);
                        saveList.add(R.id.testBtn_seos);
                        saveList.add(R.id.btn_checkout_seos);
                        saveList.add(R.id.btn_mobilekey_info);
                        setEnabledByIds(coordinatorLayout, true, saveList);

                        bottomSheetArrow.setRotation(0);
                        loadingProgress.setIndeterminate(false);
                        MainActivity.this.bottomSheet.setAlpha(0.85f);
                    } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {

                        logger.addLogEntry(MainActivity.this.getClass(), "onStateChanged STATE_EXPANDED");

                        expandedOverlay.setVisibility(View.VISIBLE);
                        expandedHeader.setVisibility(View.VISIBLE);
                        updateRocketCheckoutButton();

                        ArrayList<Integer> saveList = new ArrayList<Integer>();
                        saveList.add(R.id.bottom_sheet);
                        saveList.add(R.id.testBtn_seos);
                        saveList.add(R.id.btn_checkout_seos);
                        saveList.add(R.id.btn_mobilekey_info);
                        setEnabledByIds(coordinatorLayout, false, saveList);

                        bottomSheetArrow.setRotation(180);
                        loadingProgress.setIndeterminate(true);
                    } else {
                        expandedOverlay.setVisibility(View.VISIBLE);
                        expandedHeader.setVisibility(View.VISIBLE);
                        updateRocketCheckoutButton();

                        loadingProgress.setIndeterminate(false);
                    }
                }

                @Override
                public void onSlide(View bottomSheet, final float slideOffset) {
                    expandedOverlay.setAlpha(slideOffset);
                    expandedHeader.setAlpha(slideOffset);
                    btnCheckoutSeos.setAlpha(slideOffset);
                    // Sheet alpha only follows the slide from 0.85 up, so dragging never makes it
                    // fainter than the collapsed value.
                    if(slideOffset >= 0.85f)
                        MainActivity.this.bottomSheet.setAlpha(slideOffset);

                }
            });
            // Runs at once when already on the UI thread, otherwise it is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMobileKeyInfo();
                }
            });
        }
    }

    private void updateMobileKeyInfo() {

        if(bleRequired) {
            ReservationInfo reservationInfo = null;

            if (mobileKeys != null && !mobileKeys.isEmpty()) {
                // Only the first key is shown. labelValues[0] is used as the room number and
                // labelValues[1] as the purchase id.
                MobileKey thisKey = mobileKeys.get(0);
                if (thisKey != null) {
                    String label = thisKey.getLabel();
                    String[] labelValues = HottelUtil.getKeyLabel(label);
                    // Keys whose room part equals the Visionline prefix get the loading card, not
                    // the key details.
                    if (labelValues[0].equalsIgnoreCase(HottelUtil.VISIONLINE_ROOM_REMOVE_PREFIX)) //비전라인 호텔 예외처리
                    {
                        showRocketCardLoading(false);
                    } else {
                        String keyCheckoutPurcahseId = HottelUtil.getPreference().getStringPreferences("preference_seos_key_checkout_purchase_key", "");
                        // A key whose purchase id matches the stored checkout purchase id gets the
                        // loading card instead of the key details.
                        if (keyCheckoutPurcahseId != null && !keyCheckoutPurcahseId.isEmpty() && labelValues[1].equalsIgnoreCase(keyCheckoutPurcahseId)) {
                            logger.addLogEntry(getClass(), "updateMobileKeyInfo key was checkout");
                            showRocketCardLoading(true);
                        } else {
                            cardCircleView.setVisibility(View.VISIBLE);
                            popupView.setVisibility(View.VISIBLE);
                            dialogView.setVisibility(View.GONE);
                            loadingProgress.setIndeterminate(false);

                            View roomTextLoadingView = (View) findViewById(R.id.keyItemLabel_room_loading);
                            roomTextLoadingView.setVisibility(View.GONE);
                            View roomTextView = (View) findViewById(R.id.keyItemLabel_room);
                            roomTextView.setVisibility(View.VISIBLE);
                            View roomPrefixTextView = (View) findViewById(R.id.keyItemLabel_prefix);
                            roomPrefixTextView.setVisibility(View.VISIBLE);
                            TextView rocketRoomText = (TextView) findViewById(R.id.keyItemLabel_room);

                            String roomno = labelValues[0];
                            rocketRoomText.setText(roomno);
                            logger.addLogEntry(getClass(), "updateMobileKeyInfo room " + roomno);

                            ImageView hotelLogoImageView = (ImageView) findViewById(R.id.img_hotel_logo);
                            hotelLogoImageView.setVisibility(View.VISIBLE);
                            TextView rocketInfo = (TextView) findViewById(R.id.text_rocket_info);

                            btnCheckoutSeos.setOnClickListener(clickListener);
                            btnCheckoutSeos.setVisibility(View.VISIBLE);
                            logger.addLogEntry(getClass(), "updateMobileKeyInfo mMobileKeyCheckOutView VISIBLE");

                            Calendar endDate = null;
                            Calendar today = HottelUtil.getToday();
                            long endTimeMiilis = thisKey.getEndDate().getTimeInMillis();
                            Calendar endTimeMiilisCal = Calendar.getInstance();
                            endTimeMiilisCal.setTimeInMillis(endTimeMiilis);
                            // The end date is moved to 04:00 on the key's last day. For example, a
                            // key ending at 11:00 on the 10th gives 04:00 on the 10th, and once
                            // today is after that the checkout text is shown.
                            endTimeMiilisCal.set(Calendar.HOUR_OF_DAY, 4);
                            endTimeMiilisCal.set(Calendar.MINUTE, 0);
                            endTimeMiilisCal.set(Calendar.SECOND, 0);
                            endTimeMiilisCal.set(Calendar.MILLISECOND, 0);
                            endDate = endTimeMiilisCal;

                            // endDate is the same Calendar object as endTimeMiilisCal. This
                            // comparison must happen before that calendar is reused below for the
                            // start date, or it would test against the check-in time.
                            if (today.after(endDate)) {
                                rocketInfo.setText(R.string.seos_mobilekey_ready_checkout);
                                rocketInfo.setVisibility(View.VISIBLE);
                            } else {
                                rocketInfo.setText(R.string.seos_mobilekey_ready);
                                rocketInfo.setVisibility(View.VISIBLE);
                            }

                            Date dateStart;
                            Date dateEnd;

                            boolean foundKey = false;
                            TextView arriveDate = (TextView) findViewById(R.id.beginDate_seos); //체크인 날짜
                            TextView leaveDate = (TextView) findViewById(R.id.endDate_seos); //체크아웃 날짜

                            if (hotelData != null) {
                                ArrayList<ReservationInfo> rocketTodayList = hotelData.getRocketTodayList();
                                if (rocketTodayList != null && !rocketTodayList.isEmpty()) {
                                    // The first reservation whose purchase id matches the key
                                    // label, ignoring case, is used.
                                    for (ReservationInfo reservation : rocketTodayList) {
                                        if (reservation.getPurId().equalsIgnoreCase(labelValues[1])) {
                                            reservationInfo = reservation;
                                            foundKey = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (foundKey) {
                                // The first entry of the check-in/out timestamps is taken as the
                                // start time. This reuses the calendar built for the end date,
                                // which has already been compared above.
                                Long valueStartSyncDate = (Long) reservationInfo.getCheckinout_TS().get(0);
                                endTimeMiilisCal.setTimeInMillis(valueStartSyncDate);


                                int logoSizeW = getResources().getDimensionPixelSize(R.dimen.rocket_card_logo_width);
                                int logoSizeH = getResources().getDimensionPixelSize(R.dimen.rocket_card_logo_height);
                                Glide.with(this)
                                        .load("http://img.app-images.example/uploads/" + reservationInfo.getRocketLogo())
                                        .placeholder(R.drawable.img_logo_hotel_default)
                                        .override(logoSizeW, logoSizeH)
                                        .crossFade()
                                        .centerCrop()
                                        .into(hotelLogoImageView);


                                dateStart = endTimeMiilisCal.getTime();
                            } else {
                                // Without a matching reservation, the start date comes from the
                                // key itself and no hotel logo is loaded.
                                dateStart = thisKey.getBeginDate().getTime();
                            }

                            if (arriveDate != null)
                                arriveDate.setText(HottelUtil.getDateHourCheckinFormat(dateStart));

                            dateEnd = thisKey.getEndDate().getTime();
                            logger.addLogEntry(getClass(), "updateMobileKeyInfo endDate " + dateEnd);
                            if (leaveDate != null)
                                leaveDate.setText(HottelUtil.getDateHourCheckinFormat(dateEnd));

                            View TestBtn_seos = (View) findViewById(R.id.testBtn_seos);
                            TestBtn_seos.setOnClickListener(clickListener);
                        }
                    }
                } else {
                    showRocketCardLoading(false);
                }
            } else {
                showRocketCardLoading(false);
            }
        }
    }


}
