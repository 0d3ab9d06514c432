package com.elterio.me.hottel.activity;
import android.content.Intent;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.network.ErrorResult;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.callback.DataErrorListener;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.SearchAdapter;
import com.elterio.me.hottel.adapter.HotelListAdapter2;
import com.elterio.me.hottel.callback.GroupLocateItemListener;
import com.elterio.me.hottel.callback.MapButtonListener;
import com.elterio.me.hottel.MessageHandler;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.manager.HotelDataManager;
import com.elterio.me.hottel.server.Hotel;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.server.PromoLink;
import com.elterio.me.hottel.widget.ScrollCallbacks;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MainActivity extends BaseActivity
        implements DataErrorListener, MessageHandler, GroupLocateItemListener, MapButtonListener,
        ScrollCallbacks {

    private final static LogHub logger = LogHub.INSTANCE;

    private final boolean isFirstLaunch = false;


    private ArrayList<Hotel> hotelItems;

    private CoordinatorLayout coordinatorLayout;


    private ViewPager viewPager;
    private SearchAdapter hotelAdapter2;
    private View bottomSheet;
    private boolean bottomSheetShown = false;


    private HotelDataManager hotelData;

    private boolean bleRequired;

    private boolean isEnabled = true;

    private boolean isPaused = true;
    private long lastBackPressTime = 0;

    private final String API_BASE_URL = "eventPopupFragment";
    private final int BUBBLE_ANIM_TIME = 700;
    private final int CONTENT_ITEM_SIZE = 300;
    private final int SIDE_ITEM_SPACING = 20;
    private final int WEB_HEADER_HEIGHT = 100;
    private final float WEB_PANEL_HEIGHT_RATIO = 1.5f;

    private final int LIMIT_DISCOUNT_PERCENT_DEFAULT = 9999;

    private final int CONTENT_PADDING_TOP = 3001;
    private final int CONTENT_PADDING_BOTTOM = 3002;
    private final int HEADER_ANIMATION_DURATION = 3003;

    private final int REQUEST_COUNT_MAX = 0;


    private final int POPUP_SHOW_STATE = 2;
    /**
     * 0 means no popup is shown; POPUP_SHOW_STATE (2) means the event popup is fully shown.
     */
    private int popupState = 0;

    private final int PAGE_ITEM_COUNT = 2001;
    private final int MAX_RETRY_COUNT = 2002;
    private final int BLE_PUSH_COUNT = 2003;
    private final int REQUEST_CACHE_COUNT = 2004;
    private final int IMPRESSION_BASE_COUNT = 2005;
    private final int IMPRESSION_REQUEST_COUNT = 2006;
    private final int DISCOUNT_PRICE_MIN_LENGTH = 2007;
    private final int STAY_MATERIAL_SIZE = 2009;


    private final int MARGIN_MIN_SIZE = 1;
    private final int MARGIN_MAX_SIZE = 2;

    private final int ALPHA_DIM_ANIM_TIME = 3;

    private final int GRAVITY_MAX_COLOR = 1;
    private final int GRAVITY_DEFAULT_COLOR = 2;
    private final int GRAVITY_STROKE_COLOR = 3;

    private enum MainTab {
        HOTEL,
        CATEGORY,
        MENU
    }

    /**
     * Every outcome other than success sends the user back to login. Subclasses only need to
     * supply the success handler.
     */
    private abstract class KakaoStoryCallback<T> extends StoryResponseCallback<T> {
        @Override
        public void onNotSignedUp() {
            requestLogin();
        }

        @Override
        public void onSessionClosed(ErrorResult result) {
            requestLogin();
        }


        @Override
        public void onFailure(ErrorResult result) {
            requestLogin();
        }

        @Override
        public void onNotKakaoStoryUser() {
            requestLogin();
        }

    }

    /**
     * Listens for the Kakao session result. It unregisters itself on either outcome so a later
     * session change cannot call it again, then posts 4001 (opened) or 4002 (failed) so the
     * follow-up work runs through the handler's message loop instead of inside the SDK callback.
     */
    private class SessionCallback implements ISessionCallback {

        //Session 연결 요청 성공시 호출
        @Override
        public void onSessionOpened() {
            logger.addLogEntry(MainActivity.this.getClass(), "kakao onSessionOpened");
            if (sessionCallback != null) Session.getCurrentSession().removeCallback(sessionCallback);
            handler.sendEmptyMessage(4001);

        }

        //Session 연결 요청 실패시 호출
        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            if (exception != null) {
                Logger.e(exception);
            }
            // Unlike the success path, there is no null check on sessionCallback here.
            Session.getCurrentSession().removeCallback(sessionCallback);

            handler.sendEmptyMessage(4002);
        }
    }

    private ArrayList<Hotel2> categoryItems2 = new ArrayList<>();
    private HotelListAdapter2 hotelAdapter = null;
    private View headerView;
    private View bannerLayout;



    private boolean inviteFriend;


    private String deepLinkHotelId;
    private String deepLinkCheckin;
    private String checkOutDate2;

    private String deepLinkCouponCode;
    private String deepLinkWebTitle;
    private String deepLinkWebUrl;

    private ArrayList<MobileKey> mobileKeys = new ArrayList<MobileKey>();
    private AtomicLong keyCounter = new AtomicLong(0);
    private AtomicLong lastRequestTime = new AtomicLong(0);
    private int requestCode = 0;
    private HashMap<String, String> impressionParams = new HashMap<>();

    /**
     * Handles taps on the recommended-hotel list. When a header view is attached, it sits at list
     * position 0, so adapter rows start at 1.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            logger.addLogEntry(MainActivity.this.getClass(), "mOnHotelClickListener " + position);
            String checkin = null;
            String checkout = null;

            // 공간만 클릭 인 경우
            if (headerView != null && position == 0) {
                // 클릭될 만한 이벤트가 없음

            } else {

                if (headerView != null) {
                    // Maps the list position to the adapter index when a header exists. For
                    // example, list position 3 becomes adapter item 2. Without this step, every
                    // tap would open the hotel one row below the one tapped.
                    position -= 1;
                }

                Hotel2 hotelItem = hotelAdapter.getItem(position);
                // Rows without an id cannot be opened, so the tap is dropped.
                if (hotelItem.getId() != null) {
                    checkin = HottelUtil.getReservationFormat(checkInDate);
                    checkout = HottelUtil.getReservationFormat(checkOutDate);
                    String tag = "추천호텔";
                    openHotelDetail(hotelItem.getId(), checkin, checkout, tag);
                }

            }
        }
    };

    /**
     * One listener serves many views and dispatches on the view id. Several cases cast v.getTag(),
     * so each of those views must carry the tag type its case expects.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;

            switch (v.getId()) {
                case R.id.edittext_search:
                    setSearchView(true);

                    break;

                case R.id.layout_popup_background:
                    // A popupState of 0 means no popup is showing. Otherwise, the tap closes it
                    // through the back-press handling.
                    if (popupState != 0) {
                        onBackPressed();
                    }
                    break;

                case R.id.btn_checkout_seos:
                    // 체크아웃 확인은 바텀시트가 펼쳐진 상태에서만 띄운다.
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    if (behavior != null && behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        showConfirmDialog(R.string.dialog_title_rocket_checkout, R.string.dialog_desc_rocket_checkout,
                                android.R.string.ok, 2003, false);
                    }
                    break;


                case R.id.button_eventpopup:

                    // The event popup button only acts while the popup is fully shown.
                    if (popupState == POPUP_SHOW_STATE) {
                        onBackPressed();
                    }

                    break;

                case R.id.layout_message:
                    logger.addLogEntry(MainActivity.this.getClass(), "layout_message Clicked " + v.getTag());
                    break;

                case R.id.button_concierge:
                    // 모바일 컨시에지 작동
                    if (!HottelUtil.showChatHead(MainActivity.this, getString(R.string.ga_home))) {
                        intent = new Intent(MainActivity.this, DialogImage.class);
                        intent.putExtra("title", getResources().getString(R.string.dialog_permission_overlay_title));
                        intent.putExtra("desc", getResources().getString(R.string.dialog_permission_overlay_desc));
                        intent.putExtra("img_res", R.drawable.img_popup_start);
                        startActivityForResult(intent, CONTENT_PADDING_TOP);
                    }

                    break;

                case R.id.layout_guide:
                    showGuideBubble(false, false);
                    break;

                case R.id.layer_user:
                case R.id.layout_btn_nearby:
                case R.id.btn_choose_nearby_map:
                    showGuideBubble(false, true);

                    boolean location = isLocationEnabled();

                    // The location-services state is passed along, so the nearby screen receives
                    // it together with the current search dates.
                    intent = new Intent(MainActivity.this, NearbyActivity.class);
                    intent.putExtra("location", location);
                    intent.putExtra("search_checkin_date", HottelUtil.getReservationFormat(checkInDate));
                    intent.putExtra("search_checkout_date", HottelUtil.getReservationFormat(checkOutDate));
                    intent.putExtra("search_stay", stayNights);
                    intent.putExtra("payment_coin_amount", hotelData.getHotel().getCoinAmount());
                    startActivity(intent);

                    break;

                case R.id.btn_choose_search_map:
                    MapBtnListener(0);
                    break;

                case R.id.layout_banner_card:
                    // The tag must be a PromoLink. Cards without a link URL open nothing but are
                    // still logged.
                    PromoLink eventItem = (PromoLink) v.getTag();

                    if (eventItem.getLinkUrl() != null) {
                        intent = new Intent(MainActivity.this, WebViewActivity.class);

                        intent.putExtra("title", eventItem.getTitle());
                        intent.putExtra("url", eventItem.getLinkUrl());

                        intent.putExtra("search_checkin_date", HottelUtil.getReservationFormat(checkInDate));
                        intent.putExtra("search_checkout_date", HottelUtil.getReservationFormat(checkOutDate));
                        intent.putExtra("ga_from_type", true);

                        intent.putExtra("search_stay", stayNights);
                        intent.putExtra("payment_coin_amount", hotelData.getHotel().getCoinAmount());
                        startActivity(intent);
                    }

                    logger.addLogEntry(MainActivity.this.getClass(), "layout_banner_card Clicked " + eventItem.getLinkUrl());

                    break;

                case R.id.btn_domestic:
                    viewPager.setCurrentItem(0);
                    break;

                case R.id.btn_foreign:
                    viewPager.setCurrentItem(1);
                    break;


                case R.id.layout_rocket_card:
                    Hotel2 rocketItem = (Hotel2) v.getTag();
                    String rocketTag = "로켓배너";

                    openHotelDetail(rocketItem.getId(), HottelUtil.getReservationFormat(checkInDate),
                            HottelUtil.getReservationFormat(checkOutDate), rocketTag);

                    break;


                case R.id.textview_message:
                    // The tag is the index into the search keyword data. The shared hotelItems
                    // list is replaced by this single hotel before the search starts.
                    int index = (Integer) v.getTag();
                    Hotel hotelItem = hotelAdapter2.getSearchKeywordData(index);

                    hotelItems.clear();
                    hotelItems.add(hotelItem);

                    startSearch(hotelItems, hotelItem.getName());
                    break;


                case R.id.layout_hotdeal_card:
                    Hotel2 hotDealItem = (Hotel2) v.getTag();
                    String hotDealTag = "핫딜";

                    openHotelDetail(hotDealItem.getId(), HottelUtil.getReservationFormat(checkInDate),
                            HottelUtil.getReservationFormat(checkOutDate), hotDealTag);

                    break;

                case R.id.layout_contents:


                    logger.addLogEntry(MainActivity.this.getClass(), "layout_contents Clicked " + v.getTag());

                    // This tag is used directly as the adapter index, with no header offset,
                    // unlike the list item listener above.
                    int position = (Integer) v.getTag();
                    Hotel2 hotelItem2 = hotelAdapter.getItem(position);

                    String checkin = null;
                    String checkout = null;

                    checkin = HottelUtil.getReservationFormat(checkInDate);
                    checkout = HottelUtil.getReservationFormat(checkOutDate);

                    String title = "추천호텔";

                    openHotelDetail(hotelItem2.getId(), checkin, checkout, title);

                    break;


                case R.id.btn_mobilekey_info:
                    intent = new Intent(MainActivity.this, RocketGuideActivity.class);
                    startActivityForResult(intent, CONTENT_PADDING_BOTTOM);
                    break;

                case R.id.layer_btn_rocket_detail:
                    intent = new Intent(MainActivity.this, RocketDealResultActivity.class);
                    intent.putExtra("search_checkin_date", HottelUtil.getReservationFormat(checkInDate));
                    intent.putExtra("search_checkout_date", HottelUtil.getReservationFormat(checkOutDate));
                    intent.putExtra("search_stay", stayNights);
                    intent.putExtra("payment_coin_amount", hotelData.getHotel().getCoinAmount());
                    startActivity(intent);
                    break;

                case R.id.layout_checkindate:
                    showGuideBubble(false, true);

                    intent = new Intent(MainActivity.this, CalendarV2Activity.class);
                    // The calendar opens with a one-night stay, and its result returns under
                    // request code 3003.
                    intent.putExtra("calendar_stay", 1);
                    startActivityForResult(intent, 3003);
                    break;


                case R.id.testBtn_seos:
                    readEndpointData(3);

                    break;

                case R.id.bottom_sheet:
                    // The toggle is posted so that it runs after any pending layout of the sheet.
                    // Only the collapsed and expanded states are toggled; while the sheet is
                    // dragging or settling, a tap does nothing.
                    bottomSheet.post(new Runnable() {
                        @Override
                        public void run() {
                            // BottomSheetBehavior 를 얻는다.
                            BottomSheetBehavior mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                            if (mBottomSheetBehavior != null) {
                                if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                                } else if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                }
                            }
                        }
                    });

                    break;

            }

        }
    };

    /**
     * The menu dispatches on the string resource id stored as the tag of layout_item, not on the
     * row position. This lets menu rows be reordered without changing this switch. Every row must
     * set that tag to an Integer.
     */
    private AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            int resourceId = (Integer) view.findViewById(R.id.layout_item).getTag();

            Intent intent = null;

            switch (resourceId) {

                case R.string.acitivity_title_rocketcheckin:
                    intent = new Intent(MainActivity.this, RocketVideoActivity.class);
                    startActivity(intent);
                    break;

                case R.string.menu_magazine:
                    AnalyticsTracker.GA_screenTracker(MainActivity.this, getString(R.string.ga_menu_magazine));

                    intent = new Intent(MainActivity.this, WebViewActivity.class);
                    intent.putExtra("title", getString(R.string.menu_magazine));
                    intent.putExtra("url", "http://stay.example/magazine?remove_close=1");
                    intent.putExtra("magazine", true);
                    MainActivity.this.startActivity(intent);

                    break;

                case R.string.menu_event:
                    AnalyticsTracker.GA_screenTracker(MainActivity.this, getString(R.string.ga_menu_event));
                    // The time the user viewed events is saved only when there are events, so the
                    // unread marker can be cleared.
                    if (hotelData.hasEvents()) {
                        HottelUtil.getPreference().setPreferences("event_check", Calendar.getInstance().getTimeInMillis());
                        hotelData.updateEventCheck();
                    }
                    intent = new Intent(MainActivity.this, WebViewActivity.class);
                    intent.putExtra("title", getString(R.string.menu_event));
                    intent.putExtra("url", "http://stay.example/view3/event?remove_close=1&version=3008");
                    intent.putExtra("history", true);
                    MainActivity.this.startActivity(intent);
                    break;

                case R.string.menu_freecoupon:
                    AnalyticsTracker.GA_screenTracker(MainActivity.this, getString(R.string.ga_menu_free_stay));
                    intent = new Intent(MainActivity.this, WebViewActivity.class);
                    intent.putExtra("title", getString(R.string.menu_freecoupon));
                    intent.putExtra("url", "http://stay.example/free_event?remove_close=1");
                    MainActivity.this.startActivity(intent);
                    break;

                case R.string.menu_reservation:
                    AnalyticsTracker.GA_screenTracker(MainActivity.this, getString(R.string.ga_reservation));
                    openReservationList();
                    break;

                case R.string.menu_notice:
                    AnalyticsTracker.GA_screenTracker(MainActivity.this, getString(R.string.ga_menu_notice));

                    // The time the user viewed notices is saved only when there are notices.
                    if (hotelData.hasNotices()) {
                        HottelUtil.getPreference().setPreferences("notice_check", Calendar.getInstance().getTimeInMillis());
                        hotelData.updateNoticeCheck();
                    }
                    intent = new Intent(MainActivity.this, WebViewActivity.class);
                    intent.putExtra("title", getString(R.string.menu_notice));
                    intent.putExtra("url", "http://stay.example/view3/notice");
                    MainActivity.this.startActivity(intent);
                    break;

                case R.string.menu_settings:
                    AnalyticsTracker.GA_screenTracker(MainActivity.this, getString(R.string.ga_menu_more));
                    intent = new Intent(MainActivity.this, SettingActivity.class);
                    intent.putExtra("title", getString(R.string.menu_settings));
                    MainActivity.this.startActivity(intent);
                    break;

                case R.string.menu_coin:
                    AnalyticsTracker.GA_screenTracker(MainActivity.this, getString(R.string.ga_menu_coin));
                    intent = new Intent(MainActivity.this, CoinManageActivity.class);
                    intent.putExtra("title", getString(R.string.menu_coin));
                    intent.putExtra("url", "http://stay.example/view3/user_coin?version=3008");

                    intent.putExtra("user_key", HottelUtil.getPreference().getStringPreferences("user_key", ""));
                    // The coin screen returns its result under request code 8001.
                    startActivityForResult(intent, 8001);
                    break;

                case R.string.menu_creditcard:
                    AnalyticsTracker.GA_screenTracker(MainActivity.this, getString(R.string.ga_menu_creditcard));

                    intent = new Intent(MainActivity.this, CreditcardManageActivity.class);
                    intent.putExtra("isRocket", bleRequired);
                    startActivity(intent);
                    break;

                case R.string.menu_invite:
                    AnalyticsTracker.GA_screenTracker(MainActivity.this, getString(R.string.ga_menu_invite));
                    if (hotelData.getUserInformation() != null) {
                        hotelData.getUserInformation().getInviteCount();
                    }

                    openInvitePage();
                    break;

                case R.string.menu_reco:

                    // Sends a beacon-scan broadcast with a fixed location and hotel id to whatever
                    // receiver listens for this action.
                    Intent intent2 = new Intent(HottelUtil.ACTION_SEOS_STATUS_BEACON_SCAN_RECEIVE);
                    intent2.putExtra(HottelUtil.EXTRA_BEACON_SCAN_LOC, "호텔 입구");
                    intent2.putExtra(HottelUtil.EXTRA_BEACON_SCAN_HOTEL_ID, "5344e597adee228a35d5a16e");
                    sendBroadcast(intent2);
                    break;

            }

        }
    };

    /**
     * Opens the stored deep-link web page once. Title and URL are nulled afterwards, so a repeated
     * post of this runnable would open a page with no URL.
     */
    Runnable deepLinkWebRunnable = new Runnable() {
        @Override
        public void run() {
            logger.addLogEntry(MainActivity.this.getClass(), "mDeepLinkWebRunnable progress hide ");
            hideProgress();

            Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
            intent.putExtra("title", deepLinkWebTitle);
            intent.putExtra("url", deepLinkWebUrl);
            startActivity(intent);

            deepLinkWebTitle = null;
            deepLinkWebUrl = null;
        }
    };

    /**
     * Opens the hotel named by a stored deep link, after adjusting its dates to be bookable.
     */
    Runnable deepLinkHotelRunnable = new Runnable() {
        @Override
        public void run() {
            logger.addLogEntry(MainActivity.this.getClass(), "mDeepLinkHotelRunnable progress hide ");
            hideProgress();

            Date checkinDate = HottelUtil.getReservationDate(deepLinkCheckin);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(checkinDate);

            Calendar today = HottelUtil.getToday();

            // A check-in date in the past is replaced by today, and check-out becomes the next
            // day; any supplied check-out is discarded. For example, if today is the 10th and the
            // link says the 8th, the stay becomes the 10th to the 11th.
            if (calendar.before(today)) {
                deepLinkCheckin = HottelUtil.getReservationFormat(today.getTime());
                today.add(Calendar.DAY_OF_MONTH, 1);
                checkOutDate2 = HottelUtil.getReservationFormat(today.getTime());
            } else {
                // A valid check-in with no check-out defaults to a one-night stay. For example, a
                // check-in on the 20th gives a check-out on the 21st.
                if (checkOutDate2 == null || checkOutDate2.isEmpty()) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    checkOutDate2 = HottelUtil.getReservationFormat(calendar.getTime());
                }
            }

            openHotelDetail(deepLinkHotelId, deepLinkCheckin, checkOutDate2, "딥링크");


            // The stored deep-link values and fields are cleared after use, so the same link is
            // not opened again on a later run.
            HottelUtil.getPreference().setPreferences("chathead_deeplink_hotel_id", null);
            HottelUtil.getPreference().setPreferences("chathead_deeplink_hotel_checkin", null);

            deepLinkHotelId = null;
            deepLinkCheckin = null;
            checkOutDate2 = null;
        }
    };
}
