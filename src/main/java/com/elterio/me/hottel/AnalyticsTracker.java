/*
 * Sends Google Analytics hits through the APP_TRACKER that GlobalApplication supplies, using only
 * static members. Each sending method casts the caller's application to GlobalApplication and
 * fetches the tracker into the shared static mTracker. It may then set the screen name or
 * tracker-wide fields such as &uid or &cu, builds one event or screen-view hit, attaches custom
 * dimensions read from HottelUtil's preferences, and sends it. Values set on the tracker persist
 * onto later hits from any method here, while builder values apply to one hit only. Two static
 * timestamps back a separate pair of elapsed-time helpers.
 */
package com.elterio.me.hottel;

import android.app.Activity;
import android.app.Service;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.analytics.ecommerce.Promotion;
import com.elterio.me.hottel.logging.LogHub;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no instance state, so callers use the static methods directly, and every method shares
 * mTracker and the two timestamps.
 */
public class AnalyticsTracker {

	/**
	 * Custom dimension slot indexes passed to setCustomDimension. The stored user-profile block
	 * repeated in several methods fills slots 1 to 4, and slots 5 and 7 carry hotel or tag values
	 * only in the methods that set them. Changing a number sends that value to a different slot.
	 */
	public static final int GA_DIM_PUR_COUNT = 1;		// 구매수
	public static final int GA_DIM_LEAD_TIME = 3;		// 리드타임
	public static final int GA_DIM_ACCOUNT_TYPE = 2;		// 계정유형
	public static final int GA_DIM_INVITE_COUNT = 4;		// 초대수량
	public static final int GA_DIM_PUR_FUNNEL = 5;

	public static final int GA_DIM_HOTEL_TYPE = 7;		// 호텔타입

	/**
	 * Account-type dimension values chosen from the stored login_type: 1 selects the Facebook
	 * label, 3 the phone label, 4 the email label, and any other stored number selects the Kakao
	 * label.
	 */
	public static final String GA_LABAL_FACEBOOK = "페이스북";
	public static final String GA_LABAL_KAKAO = "카카오";

	public static final String GA_LABAL_ACCOUNTKET_EMAIL = "어카운트킷_이메일";
	public static final String GA_LABAL_ACCOUNTKET_PHONE = "어카운트킷_휴대폰";

	/**
	 * Category, action and label strings that callers pass into the event methods; the methods
	 * forward them unchanged and skip any that are null.
	 */
	public static final String GA_CATEGORY_LAUNCH = "앱실행";
	public static final String GA_CATEGORY_BEACON = "비콘";
	public static final String GA_CATEGORY_NEARBY = "주변호텔";
	public static final String GA_CATEGORY_SEARCH = "검색";
	public static final String GA_CATEGORY_COIN_CODE = "적립코인";
	public static final String GA_CATEGORY_MANAGE_CREDITCARD = "신용카드관리";
	public static final String GA_CATEGORY_LOGIN = "로그인";
	public static final String GA_CATEGORY_BANNER = "홈배너";
	public static final String GA_CATEGORY_REVIEW = "리뷰";
	public static final String GA_CATEGORY_HOTEL_PAY = "결제완료";
	public static final String GA_CATEGORY_MAP_SEARCH = "지역명검색";
	public static final String GA_CATEGORY_SHARE = "공유";
	public static final String GA_CATEGORY_CONCIERGE = "컨시어지";

	public static final String GA_ACTION_ENTER_PRICE = "진입 (가격)";
	public static final String GA_ACTION_ENTER_DISCOUNT = "진입 (할인율)";

	public static final String GA_ACTION_CONCIERGE_CALLED = "호출";

	public static final String GA_ACTION_BANNER_CLICK = "클릭";
	public static final String GA_ACTION_BANNER_DURATION = "체류시간";

	public static final String GA_ACTION_COIN_CODE = "쿠폰코드입력";
	public static final String GA_ACTION_REVIEW_REG = "등록";

	public static final String GA_ACTION_LOGIN_TYPE = "로그인수단";
	public static final String GA_ACTION_NEARBY_HOTEL_COUNT = "주변호텔_호텔갯수";
	public static final String GA_ACTION_LAUNCH_LOADING = "메인로딩";
	public static final String GA_ACTION_PAY_SUCCESS = "성공";
	public static final String GA_ACTION_PAY_FAIL = "실패";
	public static final String GA_ACTION_REG_CREDITCARD_PATH = "카드등록_경로";
	public static final String GA_ACTION_CONCERGE_MSG_VERSION = "대화보냄_버전";
	public static final String GA_ACTION_CONCERGE_MSG_SCREEN = "대화보냄_스크린";

	public static final String GA_ACTION_SHARE_LINK = "링크복사";
	public static final String GA_ACTION_SHARE_KAKAO = "카카오톡";

	public static final String GA_LABEL_PATH_FROM_MENU = "메뉴에서";
	public static final String GA_LABEL_PATH_FROM_PAY = "결제에서";

	public static final String GA_LABE_REVIEW_REG_POPUP = "팝업에서";
	public static final String GA_LABE_REVIEW_REG_RESERVE_RESULT = "나의예약에서";
	public static final String GA_LABE_REVIEW_REG_RESERVE_DETAIL = "예약상세에서";

	public static final String GA_PATH_FROM_BANNER = "배너";
	public static final String GA_PATH_FROM_MAP_SEARCH = "지역명검색";
	public static final String GA_PATH_FROM_DEEPLINK = "딥링크";
	public static final String GA_PATH_FROM_HOTDEAL = "핫딜";

	public static final String GA_PATH_FROM_ROCKET_BANNER = "로켓배너";
	public static final String GA_PATH_FROM_ROCKET_RESULT = "로켓리스트";

	public static final String GA_PATH_FROM_HOME = "추천호텔";
	public static final String GA_PATH_FROM_NEARBY = "주변호텔";

	public static final String GA_PATH_FROM_SEARCH = "검색_";

	public static final String GA_PATH_FROM_LOCATE_RESULT = "지역상세_";

	public static final String GA_LABEL_PRICE_RANGE_1 = "5만원 미만";
	public static final String GA_LABEL_PRICE_RANGE_2 = "5만원 ~ 10만원";
	public static final String GA_LABEL_PRICE_RANGE_3 = "10만원 ~ 15만원";
	public static final String GA_LABEL_PRICE_RANGE_4 = "15만원 ~ 20만원";
	public static final String GA_LABEL_PRICE_RANGE_5 = "20만원 ~ 25만원";
	public static final String GA_LABEL_PRICE_RANGE_6 = "25만원 ~ 30만원";
	public static final String GA_LABEL_PRICE_RANGE_7 = "30만원 ~ 35만원";
	public static final String GA_LABEL_PRICE_RANGE_8 = "35만원 ~ 40만원";
	public static final String GA_LABEL_PRICE_RANGE_9 = "40만원 이상";

	public static final String GA_LABEL_DISCOUNT_RANGE_1 = "10% 미만";
	public static final String GA_LABEL_DISCOUNT_RANGE_2 = "10% ~ 20%";
	public static final String GA_LABEL_DISCOUNT_RANGE_3 = "20% ~ 30%";
	public static final String GA_LABEL_DISCOUNT_RANGE_4 = "30% ~ 40%";
	public static final String GA_LABEL_DISCOUNT_RANGE_5 = "40% ~ 50%";
	public static final String GA_LABEL_DISCOUNT_RANGE_6 = "50% ~ 60%";
	public static final String GA_LABEL_DISCOUNT_RANGE_7 = "60% ~ 70%";
	public static final String GA_LABEL_DISCOUNT_RANGE_8 = "70% ~ 80%";
	public static final String GA_LABEL_DISCOUNT_RANGE_9 = "80% 이상";

	// Ecommerce 용 상수값
	public static final String GA_FROM_TYPE = "ga_from_type";
	public static final String GA_IMPRESSION_TYPE = "ga_from_locate_detail";
	public static final String GA_PURCHASE_DETAIL = "ga_purchage_detail";
	public static final String GA_SEARCH_TAG = "ga_search_tag";

	/**
	 * Percentages are applied as charge / 100 * percent, and the vbank amount is a flat fee.
	 * measureTransaction reads WCARD_COMMISSION_PERCENT for wcard, billing and instant_billing
	 * alike, so editing BILLING_ or INSTANT_BILLING_ alone leaves its result unchanged.
	 */
	public static final double INSTANT_BILLING_COMMISSION_PERCENT = 2.475;		// 수수료 2.475%
	public static final int VBANK_COMMISSION_FIXED = 500;		// VBank 수수료 500원, 정액
	public static final double MOBILE_COMMISSION_PERCENT = 3.7;	// 모바일 결제 수수료 3.7%
	public static final double WCARD_COMMISSION_PERCENT = 2.475;		// 웹카드 수수료 2.475%
	public static final double BILLING_COMMISSION_PERCENT = 2.475;		// 호텔페이 수수료 2.475%

	/**
	 * Null sentinel: passing it as category, action or label makes the event methods skip that
	 * setter, because each one checks for null first.
	 */
	public static final String GA_STRING_EMPTY = null;
	/**
	 * Sentinel compared against the value argument; a value equal to -1 is never attached to the
	 * hit, so a real value of -1 cannot be reported.
	 */
	public static final int GA_VALUE_EMPTY = -1;

	/**
	 * Reference instants in epoch milliseconds for the two duration helpers. They start at 0, so
	 * the first read without a prior call returns the full current epoch time.
	 */
	public static long LATEST_TIME_APP_LOADING;
	public static long LATEST_TIME_NEW;

	/**
	 * Shared logger that measureTransaction uses to record the product and payment figures it
	 * sends.
	 */
	private static final LogHub logger = LogHub.INSTANCE;

	/**
	 * Selector handed to GlobalApplication.getTracker; every method in this class requests
	 * APP_TRACKER.
	 */
	public enum TrackerType {
		APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
	}

	/**
	 * Overwritten with a freshly fetched tracker at the start of every sending method, so it holds
	 * whichever tracker was fetched last; each method reads it only after its own assignment.
	 */
	public static Tracker mTracker;

	/**
	 * Sends one event hit carrying the four profile dimensions. Control returns silently if the
	 * application or the tracker is null, and category, action, label and value are each attached
	 * only when present.
	 */
	public static void GA_eventTracker(Activity activity, String path, String category, String action, String label, long value) {

		// The caller's application must be a GlobalApplication, because the cast happens before
		// any null check.
		GlobalApplication application = (GlobalApplication)activity.getApplication();

		if ( application == null ) {
			return;
		}

		mTracker = application.getTracker(TrackerType.APP_TRACKER);

		if ( mTracker == null ) {
			return;
		}

		// The screen name is stored on the tracker, so it applies to this hit and to every later
		// hit until another call changes it.
		mTracker.setScreenName(path);

		EventBuilder event = new HitBuilders.EventBuilder();

		if ( category != null ) {
			event.setCategory(category);
		}

		if ( action != null ) {
			event.setAction(action);
		}

		if ( label != null ) {
			event.setLabel(label);
		}

		// value is attached only when it differs from GA_VALUE_EMPTY, so callers pass -1 to send
		// an event with no value.
		if ( value != GA_VALUE_EMPTY ) {
			event.setValue(value);
		}

		// Preferences are created on demand from this context, so the reads below always have a
		// store to query.
		if ( HottelUtil.getPreference() == null ) {
			HottelUtil.createPreference(activity);
		}

		// Maps the stored login number onto a label. For example, 3 gives the phone label, while 2
		// or any unknown number falls through to the Kakao label.
		int nLoginType = HottelUtil.getPreference().getIntPreferences("login_type");
        String loginType;
        if ( nLoginType == 1 )
            loginType = GA_LABAL_FACEBOOK;
        else if ( nLoginType == 3 ) {
            loginType = GA_LABAL_ACCOUNTKET_PHONE;
        } else if ( nLoginType == 4 ) {
            loginType = GA_LABAL_ACCOUNTKET_EMAIL;
        } else {
            loginType = GA_LABAL_KAKAO;
        }

		// Counts default to 0, and the two timestamps default to 0L when never stored.
		int purchaseCount = HottelUtil.getPreference().getIntPreferences("preference_purchase_count", 0);
		int inviteCount = HottelUtil.getPreference().getIntPreferences("preference_invite_count", 0);
		long userCreated = HottelUtil.getPreference().getLongPreferences("preference_user_created", 0L);
		long lastPurchase = HottelUtil.getPreference().getLongPreferences("preference_last_purchase", 0L);

		// Lead time counts from the last purchase when one is stored (greater than 0), otherwise
		// from account creation. With both unset, the start falls back to the epoch instant, so
		// the dimension becomes the daysBetween result from the epoch to today.
		Calendar cal = HottelUtil.getToday();
		int nDuration = 0;
		if ( lastPurchase > 0 ) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(lastPurchase);
			nDuration = HottelUtil.daysBetween(c.getTime(), cal.getTime());
		}
		else {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(userCreated);
			nDuration = HottelUtil.daysBetween(c.getTime(), cal.getTime());
		}
		
		// The numbers are sent as decimal strings; for example, purchaseCount 2 becomes "2" in
		// slot 1.
		event.setCustomDimension(GA_DIM_PUR_COUNT, String.valueOf(purchaseCount));
		event.setCustomDimension(GA_DIM_INVITE_COUNT, String.valueOf(inviteCount));
		event.setCustomDimension(GA_DIM_ACCOUNT_TYPE, loginType);
		event.setCustomDimension(GA_DIM_LEAD_TIME, String.valueOf(nDuration));

		mTracker.send(event.build());
		
	}

	/**
	 * Service counterpart of the activity event method with identical dimensions. It never sets a
	 * screen name, so the hit carries whatever name the tracker last received.
	 */
	public static void GA_eventTracker(Service service, String category, String action, String label, long value) {

		GlobalApplication application = (GlobalApplication)service.getApplication();

		if ( application == null ) {
			return;
		}

		mTracker = application.getTracker(TrackerType.APP_TRACKER);

		if ( mTracker == null ) {
			return;
		}

		EventBuilder event = new HitBuilders.EventBuilder();

		if ( category != null ) {
			event.setCategory(category);
		}

		if ( action != null ) {
			event.setAction(action);
		}

		if ( label != null ) {
			event.setLabel(label);
		}

		if ( value != GA_VALUE_EMPTY ) {
			event.setValue(value);
		}

		// Preferences are created from the service context when absent, which keeps this usable
		// without any activity.
		if ( HottelUtil.getPreference() == null ) {
			HottelUtil.createPreference(service);
		}

		int nLoginType = HottelUtil.getPreference().getIntPreferences("login_type");
        String loginType;
        if ( nLoginType == 1 )
            loginType = GA_LABAL_FACEBOOK;
        else if ( nLoginType == 3 ) {
            loginType = GA_LABAL_ACCOUNTKET_PHONE;
        } else if ( nLoginType == 4 ) {
            loginType = GA_LABAL_ACCOUNTKET_EMAIL;
        } else {
            loginType = GA_LABAL_KAKAO;
        }

		int purchaseCount = HottelUtil.getPreference().getIntPreferences("preference_purchase_count", 0);
		int inviteCount = HottelUtil.getPreference().getIntPreferences("preference_invite_count", 0);
		long userCreated = HottelUtil.getPreference().getLongPreferences("preference_user_created", 0L);
		long lastPurchase = HottelUtil.getPreference().getLongPreferences("preference_last_purchase", 0L);

		Calendar cal = HottelUtil.getToday();
		int nDuration = 0;
		if ( lastPurchase > 0 ) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(lastPurchase);
			nDuration = HottelUtil.daysBetween(c.getTime(), cal.getTime());
		}
		else {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(userCreated);
			nDuration = HottelUtil.daysBetween(c.getTime(), cal.getTime());
		}
		
		event.setCustomDimension(GA_DIM_PUR_COUNT, String.valueOf(purchaseCount));
		event.setCustomDimension(GA_DIM_INVITE_COUNT, String.valueOf(inviteCount));
		event.setCustomDimension(GA_DIM_ACCOUNT_TYPE, loginType);
		event.setCustomDimension(GA_DIM_LEAD_TIME, String.valueOf(nDuration));

		mTracker.send(event.build());
	}


	/**
	 * Sends an event like GA_eventTracker but attaches only the account-type dimension, so
	 * purchase count, invite count and lead time are not read and are not sent.
	 */
	public static void GA_eventTracker_default(Activity activity, String path, String category, String action, String label, long value) {

		GlobalApplication application = (GlobalApplication)activity.getApplication();

		if ( application == null ) {
			return;
		}

		mTracker = application.getTracker(TrackerType.APP_TRACKER);

		if ( mTracker == null ) {
			return;
		}

		mTracker.setScreenName(path);

		EventBuilder event = new HitBuilders.EventBuilder();

		if ( category != null ) {
			event.setCategory(category);
		}

		if ( action != null ) {
			event.setAction(action);
		}

		if ( label != null ) {
			event.setLabel(label);
		}

		if ( value != GA_VALUE_EMPTY ) {
			event.setValue(value);
		}

		if ( HottelUtil.getPreference() == null ) {
			HottelUtil.createPreference(activity);
		}

		int nLoginType = HottelUtil.getPreference().getIntPreferences("login_type");
        String loginType;
        if ( nLoginType == 1 )
            loginType = GA_LABAL_FACEBOOK;
        else if ( nLoginType == 3 ) {
            loginType = GA_LABAL_ACCOUNTKET_PHONE;
        } else if ( nLoginType == 4 ) {
            loginType = GA_LABAL_ACCOUNTKET_EMAIL;
        } else {
            loginType = GA_LABAL_KAKAO;
        }

		event.setCustomDimension(GA_DIM_ACCOUNT_TYPE, loginType);

		mTracker.send(event.build());
	}

	/**
	 * Sets &uid on the tracker itself, so this user id stays attached to every later hit from any
	 * method until it is overwritten, then sends a category/action event with no label, value or
	 * dimensions.
	 */
	public static void GA_eventTracker_linkUser(Activity activity, String path, String category, String action, String userId) {

		GlobalApplication application = (GlobalApplication)activity.getApplication();

		if ( application == null ) {
			return;
		}

		mTracker = application.getTracker(TrackerType.APP_TRACKER);

		if ( mTracker == null ) {
			return;
		}

		mTracker.setScreenName(path);

		// A null userId is passed straight to the tracker; there is no check here.
		mTracker.set("&uid", userId);

		EventBuilder event = new HitBuilders.EventBuilder();

		if ( category != null ) {
			event.setCategory(category);
		}

		if ( action != null ) {
			event.setAction(action);
		}

		mTracker.send(event.build());
	}

	/**
	 * Payment-success event whose label is the hotel name and whose value is the room price. The
	 * hotel must be non-null because its getters run before any check.
	 */
	public static void GA_eventTracker_pay_succeed(Activity activity, String path, String category, String action, Hotel hotel) {

		GlobalApplication application = (GlobalApplication)activity.getApplication();

		if ( application == null ) {
			return;
		}

		mTracker = application.getTracker(TrackerType.APP_TRACKER);

		if ( mTracker == null ) {
			return;
		}

		mTracker.setScreenName(path);

		EventBuilder event = new HitBuilders.EventBuilder();

		String label = hotel.getName();
		// A room price equal to GA_VALUE_EMPTY (-1) is dropped by the value check below.
		long value = hotel.getRoomPrice();
		hotel.getSearchTag();
		String hotelCategory = hotel.getHotelCategory();
		String hotelType = hotel.getType();

		if ( category != null ) {
			event.setCategory(category);
		}

		if ( action != null ) {
			event.setAction(action);
		}

		if ( label != null ) {
			event.setLabel(label);
		}

		if ( value != GA_VALUE_EMPTY ) {
			event.setValue(value);
		}

		if ( HottelUtil.getPreference() == null ) {
			HottelUtil.createPreference(activity);
		}

		int nLoginType = HottelUtil.getPreference().getIntPreferences("login_type");
        String loginType;
        if ( nLoginType == 1 )
            loginType = GA_LABAL_FACEBOOK;
        else if ( nLoginType == 3 ) {
            loginType = GA_LABAL_ACCOUNTKET_PHONE;
        } else if ( nLoginType == 4 ) {
            loginType = GA_LABAL_ACCOUNTKET_EMAIL;
        } else {
            loginType = GA_LABAL_KAKAO;
        }

		int purchaseCount = HottelUtil.getPreference().getIntPreferences("preference_purchase_count", 0);
		int inviteCount = HottelUtil.getPreference().getIntPreferences("preference_invite_count", 0);
		long userCreated = HottelUtil.getPreference().getLongPreferences("preference_user_created", 0L);
		long lastPurchase = HottelUtil.getPreference().getLongPreferences("preference_last_purchase", 0L);

		Calendar cal = HottelUtil.getToday();
		int nDuration = 0;
		if ( lastPurchase > 0 ) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(lastPurchase);
			nDuration = HottelUtil.daysBetween(c.getTime(), cal.getTime());
		}
		else {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(userCreated);
			nDuration = HottelUtil.daysBetween(c.getTime(), cal.getTime());
		}
		
		event.setCustomDimension(GA_DIM_PUR_COUNT, String.valueOf(purchaseCount));
		event.setCustomDimension(GA_DIM_INVITE_COUNT, String.valueOf(inviteCount));
		event.setCustomDimension(GA_DIM_ACCOUNT_TYPE, loginType);
		event.setCustomDimension(GA_DIM_LEAD_TIME, String.valueOf(nDuration));

		// Here getType fills slot 5 and getHotelCategory fills slot 7, and each is added only when
		// non-empty.
		if ( hotelType != null && !hotelType.isEmpty() ) {
			event.setCustomDimension(GA_DIM_PUR_FUNNEL, hotelType);
		}

		if ( hotelCategory != null && !hotelCategory.isEmpty() ) {
			event.setCustomDimension(GA_DIM_HOTEL_TYPE, hotelCategory);
		}
		
		mTracker.send(event.build());
	}
	
	/**
	 * Screen-view hit for path carrying the four profile dimensions; the path is set on the
	 * tracker before sending, so the hit is recorded under it.
	 */
	public static void GA_screenTracker(Activity activity, String path) {

		GlobalApplication application = (GlobalApplication)activity.getApplication();

		if ( application == null ) {
			return;
		}

		mTracker = application.getTracker(TrackerType.APP_TRACKER);

		if ( mTracker == null ) {
			return;
		}

		mTracker.setScreenName(path);

		ScreenViewBuilder event = new HitBuilders.ScreenViewBuilder();		

		if ( HottelUtil.getPreference() == null ) {
			HottelUtil.createPreference(activity);
		}

		int nLoginType = HottelUtil.getPreference().getIntPreferences("login_type");
        String loginType;
        if ( nLoginType == 1 )
            loginType = GA_LABAL_FACEBOOK;
        else if ( nLoginType == 3 ) {
            loginType = GA_LABAL_ACCOUNTKET_PHONE;
        } else if ( nLoginType == 4 ) {
            loginType = GA_LABAL_ACCOUNTKET_EMAIL;
        } else {
            loginType = GA_LABAL_KAKAO;
        }

		int purchaseCount = HottelUtil.getPreference().getIntPreferences("preference_purchase_count", 0);
		int inviteCount = HottelUtil.getPreference().getIntPreferences("preference_invite_count", 0);
		long userCreated = HottelUtil.getPreference().getLongPreferences("preference_user_created", 0L);
		long lastPurchase = HottelUtil.getPreference().getLongPreferences("preference_last_purchase", 0L);

		Calendar cal = HottelUtil.getToday();
		int nDuration = 0;
		if ( lastPurchase > 0 ) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(lastPurchase);
			nDuration = HottelUtil.daysBetween(c.getTime(), cal.getTime());
		}
		else {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(userCreated);
			nDuration = HottelUtil.daysBetween(c.getTime(), cal.getTime());
		}
		
		event.setCustomDimension(GA_DIM_PUR_COUNT, String.valueOf(purchaseCount));
		event.setCustomDimension(GA_DIM_INVITE_COUNT, String.valueOf(inviteCount));
		event.setCustomDimension(GA_DIM_ACCOUNT_TYPE, loginType);
		event.setCustomDimension(GA_DIM_LEAD_TIME, String.valueOf(nDuration));

		mTracker.send(event.build());
	}

	/**
	 * Screen-view hit with no custom dimensions and no preference access, so it works before
	 * preferences are created.
	 */
	public static void GA_screenTracker_default(Activity activity, String path) {

		GlobalApplication application = (GlobalApplication)activity.getApplication();

		if ( application == null ) {
			return;
		}

		mTracker = application.getTracker(TrackerType.APP_TRACKER);

		if ( mTracker == null ) {
			return;
		}

		mTracker.setScreenName(path);

		ScreenViewBuilder event = new HitBuilders.ScreenViewBuilder();		

		mTracker.send(event.build());
	}

	/**
	 * Screen-view hit with the profile dimensions plus the tag in slot 5 and hotelType in slot 7.
	 */
	public static void GA_screenTracker_tag(Activity activity, String path, String tag, String hotelType) {

		GlobalApplication application = (GlobalApplication)activity.getApplication();

		if ( application == null ) {
			return;
		}

		mTracker = application.getTracker(TrackerType.APP_TRACKER);

		if ( mTracker == null ) {
			return;
		}

		mTracker.setScreenName(path);

		ScreenViewBuilder event = new HitBuilders.ScreenViewBuilder();		

		if ( HottelUtil.getPreference() == null ) {
			HottelUtil.createPreference(activity);
		}

		int nLoginType = HottelUtil.getPreference().getIntPreferences("login_type");
        String loginType;
        if ( nLoginType == 1 )
            loginType = GA_LABAL_FACEBOOK;
        else if ( nLoginType == 3 ) {
            loginType = GA_LABAL_ACCOUNTKET_PHONE;
        } else if ( nLoginType == 4 ) {
            loginType = GA_LABAL_ACCOUNTKET_EMAIL;
        } else {
            loginType = GA_LABAL_KAKAO;
        }

		int purchaseCount = HottelUtil.getPreference().getIntPreferences("preference_purchase_count", 0);
		int inviteCount = HottelUtil.getPreference().getIntPreferences("preference_invite_count", 0);
		long userCreated = HottelUtil.getPreference().getLongPreferences("preference_user_created", 0L);
		long lastPurchase = HottelUtil.getPreference().getLongPreferences("preference_last_purchase", 0L);

		Calendar cal = HottelUtil.getToday();
		int nDuration = 0;
		if ( lastPurchase > 0 ) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(lastPurchase);
			nDuration = HottelUtil.daysBetween(c.getTime(), cal.getTime());
		}
		else {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(userCreated);
			nDuration = HottelUtil.daysBetween(c.getTime(), cal.getTime());
		}
		
		event.setCustomDimension(GA_DIM_PUR_COUNT, String.valueOf(purchaseCount));
		event.setCustomDimension(GA_DIM_INVITE_COUNT, String.valueOf(inviteCount));
		event.setCustomDimension(GA_DIM_ACCOUNT_TYPE, loginType);
		event.setCustomDimension(GA_DIM_LEAD_TIME, String.valueOf(nDuration));

		// The tag goes into slot 5 with no null or empty check, unlike hotelType below.
		event.setCustomDimension(GA_DIM_PUR_FUNNEL, tag);

		// In this method the hotelType argument fills slot 7, while pay_succeed and measureAction
		// put hotel.getType() into slot 5.
		if ( hotelType != null && !hotelType.isEmpty() ) {
			event.setCustomDimension(GA_DIM_HOTEL_TYPE, hotelType);
		}

		mTracker.send(event.build());
	}

	// 마지막 호출 이후 경과 시간(ms)을 반환하고 기준 시각을 갱신한다.
	public static long getDuration_GA_AppLoading() {
		// Example: with LATEST_TIME_APP_LOADING at 1000 and now at 4500, the method returns 3500
		// and stores 4500, so consecutive calls measure back-to-back intervals.
		long now = System.currentTimeMillis();
		long duration = now - LATEST_TIME_APP_LOADING;
		LATEST_TIME_APP_LOADING = now;
		return duration;
	}

	// 마지막 호출 이후 경과 시간(ms)을 반환하고 기준 시각을 갱신한다.
	public static long getDuration_GA_New() {
		// Same interval logic as the app-loading timer, kept on its own timestamp so the two
		// measurements do not disturb each other.
		long now = System.currentTimeMillis();
		long duration = now - LATEST_TIME_NEW;
		LATEST_TIME_NEW = now;
		return duration;
	}

	/**
	 * Resetting to 0 makes the next getDuration_GA_AppLoading call return the raw current epoch
	 * milliseconds, not an interval.
	 */
	public static void init_duration_GA_AppLoading() {
		LATEST_TIME_APP_LOADING = 0L;
	}

	/**
	 * Resetting to 0 makes the next getDuration_GA_New call return the raw current epoch
	 * milliseconds.
	 */
	public static void init_duration_GA_New() {
		LATEST_TIME_NEW = 0L;
	}

	// Ecommerce Tracking..!!
	public static void measureAction(Activity activity, String productAction, Hotel hotel, String path) {
		// Enhanced-ecommerce screen view for one hotel under the given product action. The product
		// and action are built before the tracker is fetched, so a null tracker discards them
		// without sending.
		GlobalApplication application = (GlobalApplication) activity.getApplication();
		if (application != null) {

			Product product = new Product();
			product.setId(hotel.getId());
			product.setName(hotel.getName());
			product.setCategory(hotel.getHotelCategory());
			product.setQuantity(1);

			// A price is attached only when positive, so 0 or negative room prices leave the
			// product without a price.
			if ( hotel.getRoomPrice() > 0 ) {
				product.setPrice(hotel.getRoomPrice());
			}

			ScreenViewBuilder event = new ScreenViewBuilder();
			// The action string is passed to ProductAction unchecked, and it must be non-null
			// because equalsIgnoreCase is called on it below.
			ProductAction action = new ProductAction(productAction);

			event.addProduct(product);

			// Only a click action (any letter case) carries the hotel's impression list name,
			// which links the click to the list the hotel was shown in.
			if (productAction.equalsIgnoreCase("click")) {
				action.setProductActionList(hotel.getImpression());
			}

			event.setProductAction(action);

			mTracker = application.getTracker(TrackerType.APP_TRACKER);

			if (mTracker != null) {

				if ( HottelUtil.getPreference() == null ) {
					HottelUtil.createPreference(activity);
				}

				int nLoginType = HottelUtil.getPreference().getIntPreferences("login_type");
                String loginType;
                if ( nLoginType == 1 )
                    loginType = GA_LABAL_FACEBOOK;
                else if ( nLoginType == 3 ) {
                    loginType = GA_LABAL_ACCOUNTKET_PHONE;
                } else if ( nLoginType == 4 ) {
                    loginType = GA_LABAL_ACCOUNTKET_EMAIL;
                } else {
                    loginType = GA_LABAL_KAKAO;
                }

				int purchaseCount = HottelUtil.getPreference().getIntPreferences("preference_purchase_count", 0);
				int inviteCount = HottelUtil.getPreference().getIntPreferences("preference_invite_count", 0);
				long userCreated = HottelUtil.getPreference().getLongPreferences("preference_user_created", 0L);
				long lastPurchase = HottelUtil.getPreference().getLongPreferences("preference_last_purchase", 0L);

				Calendar cal = HottelUtil.getToday();
				int nDuration = 0;
				if ( lastPurchase > 0 ) {
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(lastPurchase);
					nDuration = HottelUtil.daysBetween(c.getTime(), cal.getTime());
				}
				else {
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(userCreated);
					nDuration = HottelUtil.daysBetween(c.getTime(), cal.getTime());
				}
				
				event.setCustomDimension(GA_DIM_PUR_COUNT, String.valueOf(purchaseCount));
				event.setCustomDimension(GA_DIM_INVITE_COUNT, String.valueOf(inviteCount));
				event.setCustomDimension(GA_DIM_ACCOUNT_TYPE, loginType);
				event.setCustomDimension(GA_DIM_LEAD_TIME, String.valueOf(nDuration));

				// Hotel type goes into slot 5 only when non-empty, matching pay_succeed.
				String hotelType = hotel.getType();
				
				if ( hotelType != null && !hotelType.isEmpty() ) {
					event.setCustomDimension(GA_DIM_PUR_FUNNEL, hotelType);
				}
				
				mTracker.setScreenName(path);
				// Sets the currency on the tracker, so KRW also applies to later hits that set no
				// currency of their own.
				mTracker.set("&cu", "KRW");
				mTracker.send(event.build());
			}
		}
	}

	/**
	 * Sends a checkout_options event fixed at step 1 with a literal option text and literal
	 * category and action. It sets no screen name and no dimensions.
	 */
	public static void measureCheckoutOption(Activity activity) {

		GlobalApplication application = (GlobalApplication)activity.getApplication();

		if (application != null) {
			ProductAction productAction = new ProductAction(
					"checkout_options")
					.setCheckoutStep(1).setCheckoutOptions("FedEx");

			EventBuilder event = new HitBuilders.EventBuilder().setProductAction(productAction)
					.setCategory("Checkout").setAction("Option");

			mTracker = application.getTracker(TrackerType.APP_TRACKER);

			if (mTracker != null) {
				mTracker.send(event.build());
			}
		}
	}

	/**
	 * Sends a checkout screen view built from literal product fields at step 1, under the screen
	 * name checkoutStep1; no caller data enters the hit.
	 */
	public static void measureCheckoutStep(Activity activity) {

		GlobalApplication application = (GlobalApplication)activity.getApplication();

		if (application != null) {
			Product product = new Product()
					.setId("P12345")
					.setName("Android Warhol T-Shirt")
					.setCategory("Apparel/T-Shirts")
					.setBrand("Google")
					.setVariant("black")
					.setPrice(29.20)
					.setQuantity(1);

			ProductAction productAction = new ProductAction(ProductAction.ACTION_CHECKOUT).setCheckoutStep(1)
					.setCheckoutOptions("Visa");

			ScreenViewBuilder event = new HitBuilders.ScreenViewBuilder().addProduct(product)
					.setProductAction(productAction);

			mTracker = application.getTracker(TrackerType.APP_TRACKER);

			if (mTracker != null) {
				mTracker.setScreenName("checkoutStep1");
				mTracker.send(event.build());
			}
		}
	}


	/**
	 * Screen view that records each map entry as one impression with the entry key as product id,
	 * the entry value as product name and quantity 1, all under listName.
	 */
	public static void measureImpression(Activity activity, HashMap<String, String> productList, String listName) {

		GlobalApplication application = (GlobalApplication) activity.getApplication();
		if (application != null) {

			// 1. Impressions간 product를 생성한다 (Product 구조 정의)
			ScreenViewBuilder event = new HitBuilders.ScreenViewBuilder();

			// HashMap iteration order is unspecified, so the order of impressions in the hit can
			// differ between runs. Keys are unique, so no id appears twice, and an empty map still
			// sends a screen view with no impressions.
			for (Map.Entry<String, String> entry : productList.entrySet()) {
				String id = entry.getKey();
				String name = entry.getValue();

				Product product = new Product()
						.setId(id)
						.setName(name)
						.setQuantity(1);

				// 2. product를 impression을 추가한다. (Impressions간 List 설정 가능)
				event.addImpression(product, listName);
			}

			// The hit is sent only when a tracker is available, and the profile dimensions are
			// added only inside this branch.
			mTracker = application.getTracker(TrackerType.APP_TRACKER);

			if (mTracker != null) {

				mTracker = application.getTracker(TrackerType.APP_TRACKER);

				if (mTracker != null) {

					if ( HottelUtil.getPreference() == null ) {
						HottelUtil.createPreference(activity);
					}

					int nLoginType = HottelUtil.getPreference().getIntPreferences("login_type");
                    String loginType;
                    if ( nLoginType == 1 )
                        loginType = GA_LABAL_FACEBOOK;
                    else if ( nLoginType == 3 ) {
                        loginType = GA_LABAL_ACCOUNTKET_PHONE;
                    } else if ( nLoginType == 4 ) {
                        loginType = GA_LABAL_ACCOUNTKET_EMAIL;
                    } else {
                        loginType = GA_LABAL_KAKAO;
                    }

					int purchaseCount = HottelUtil.getPreference().getIntPreferences("preference_purchase_count", 0);
					int inviteCount = HottelUtil.getPreference().getIntPreferences("preference_invite_count", 0);
					long userCreated = HottelUtil.getPreference().getLongPreferences("preference_user_created", 0L);
					long lastPurchase = HottelUtil.getPreference().getLongPreferences("preference_last_purchase", 0L);

					Calendar cal = HottelUtil.getToday();
					int nDuration = 0;
					if ( lastPurchase > 0 ) {
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(lastPurchase);
						nDuration = HottelUtil.daysBetween(c.getTime(), cal.getTime());
					}
					else {
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(userCreated);
						nDuration = HottelUtil.daysBetween(c.getTime(), cal.getTime());
					}
					
					event.setCustomDimension(GA_DIM_PUR_COUNT, String.valueOf(purchaseCount));
					event.setCustomDimension(GA_DIM_INVITE_COUNT, String.valueOf(inviteCount));
					event.setCustomDimension(GA_DIM_ACCOUNT_TYPE, loginType);
					event.setCustomDimension(GA_DIM_LEAD_TIME, String.valueOf(nDuration));

					// 4. tracking이 실행될 screen을 지정한다.
					mTracker.setScreenName(listName);

					// 5. 실행할 동작 구분을 설정하고 전송한다.
					mTracker.send(event.build());
				}
			}
		}
	}

	/**
	 * Sends a detail-action screen view built from literal product fields with one related-product
	 * impression, under path with KRW currency. The productAction and hotel arguments do not enter
	 * the hit.
	 */
	public static void measureImpressionAndAction(Activity activity, String productAction, Hotel hotel, String path) {

		GlobalApplication application = (GlobalApplication)activity.getApplication();

		if ( application != null ) {
			Product related_product = new Product()
					.setId("P12346")
					.setName("Android Warhol T-Shirt")
					.setCategory("Apparel/T-Shirts")
					.setBrand("Google")
					.setVariant("White")
					.setPosition(1);

			Product product = new Product()
					.setId("P12345")
					.setName("Android Warhol T-Shirt")
					.setCategory("Apparel/T-Shirts")
					.setBrand("Google")
					.setVariant("Black")
					.setPosition(1);

			// ACTION_DETAIL marks the product as viewed, and the impression is listed under
			// "Related Products" on the same hit.
			ProductAction event = new ProductAction(ProductAction.ACTION_DETAIL);

			ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
					.addImpression(related_product, "Related Products")
					.addProduct(product)
					.setProductAction(event);

			mTracker = application.getTracker(TrackerType.APP_TRACKER);

			if ( mTracker != null ) {
				mTracker.setScreenName(path);
				// Currency is set on the tracker, so it persists for later hits as in
				// measureAction.
				mTracker.set("&cu", "KRW");
				mTracker.send(builder.build());
			}
		}
	}

	/**
	 * Sends an event hit that records a click on a promotion whose id, name, creative and slot are
	 * literals; no screen name is set, so the tracker's last one applies.
	 */
	public static void measurePromotionClick(Activity activity) {

		GlobalApplication application = (GlobalApplication)activity.getApplication();

		if ( application != null ) {

			// 1. 실행할 Promotion 객체를 생성한다.
			Promotion promotion = new Promotion()
					.setId("PROMO_1234")
					.setName("Summer Sale")
					.setCreative("summer_banner2")
					.setPosition("banner_slot1");

			// 2. ProductAction을 click으로 설정한다.
			ProductAction event = new ProductAction(ProductAction.ACTION_CLICK);

			// 3. eventBuilder를 생성한다.
			EventBuilder builder = new HitBuilders.EventBuilder()
					.addPromotion(promotion)		// promotion 추가
					.setProductAction(event)		// click 추가
					.setCategory("Internal Promotions")
					.setAction(ProductAction.ACTION_CLICK)
					.setLabel("Summer Sale");

			// The promotion and builder are built first; a null tracker discards them without
			// sending.
			mTracker = application.getTracker(TrackerType.APP_TRACKER);

			if ( mTracker != null ) {
				mTracker.send(builder.build());
			}
		}
	}

	/**
	 * Screen view that records a promotion impression with literal fields under the screen name
	 * promotions.
	 */
	public static void measurePromotionImpression(Activity activity) {

		GlobalApplication application = (GlobalApplication)activity.getApplication();

		if ( application != null ) {
			// 1. 실행할 Promotion 객체를 생성한다.
			Promotion promotion = new Promotion()
					.setId("PROMO_1234")
					.setName("Summer Sale")
					.setCreative("summer_banner2")
					.setPosition("banner_slot1");

			// 2. eventBuilder를 생성한다.
			ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
					.addPromotion(promotion);

			mTracker = application.getTracker(TrackerType.APP_TRACKER);

			if ( mTracker != null ) {
				mTracker.setScreenName("promotions");
				mTracker.send(builder.build());
			}
		}
	}

	/**
	 * Sends a refund event for a literal transaction id. It is marked non-interaction, so by
	 * Analytics rules it does not count as user engagement for the session.
	 */
	public static void measureRefundNonInteraction(Activity activity) {

		GlobalApplication application = (GlobalApplication)activity.getApplication();

		if ( application != null ) {
			// Set transaction ID
			ProductAction productAction = new ProductAction(ProductAction.ACTION_REFUND)
					.setTransactionId("T12345");

			EventBuilder builder = new HitBuilders.EventBuilder()
					.setProductAction(productAction)
					.setNonInteraction(true)
					.setCategory("Ecommerce")
					.setAction("Refund");

			mTracker = application.getTracker(TrackerType.APP_TRACKER);

			if ( mTracker != null ) {
				mTracker.send(builder.build());
			}
		}
	}

	/**
	 * Refund screen view that names one product with quantity 1 under a literal transaction id,
	 * which reports a partial refund of that product only.
	 */
	public static void measureRefundProduct(Activity activity) {

		GlobalApplication application = (GlobalApplication)activity.getApplication();

		if ( application != null ) {
			// Set Product ID
			Product product = new Product()
					.setId("P12345")
					.setQuantity(1);

			// Set transaction ID
			ProductAction productAction = new ProductAction(ProductAction.ACTION_REFUND)
					.setTransactionId("T12345");

			ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
					.addProduct(product)
					.setProductAction(productAction);

			mTracker = application.getTracker(TrackerType.APP_TRACKER);

			if ( mTracker != null ) {
				mTracker.setScreenName("refundProduct");
				mTracker.send(builder.build());
			}
		}
	}

	/**
	 * Refund screen view that names only a literal transaction id; a refund with no products
	 * reports the whole transaction as refunded.
	 */
	public static void measureRefundTransaction(Activity activity) {

		GlobalApplication application = (GlobalApplication)activity.getApplication();

		if ( application != null ) {
			// Set transaction ID
			ProductAction productAction = new ProductAction(ProductAction.ACTION_REFUND)
					.setTransactionId("T12345");

			ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
					.setProductAction(productAction);

			mTracker = application.getTracker(TrackerType.APP_TRACKER);

			if ( mTracker != null ) {
				mTracker.setScreenName("refund");
				mTracker.send(builder.build());
			}
		}
	}

	/**
	 * Purchase screen view for one hotel booking. It derives a commission from the payment method,
	 * a payment label from string resources, and a coin amount, then sends them with the profile
	 * dimensions under path in KRW.
	 */
	public static void measureTransaction(Activity activity, Hotel hotel, String path) {

		GlobalApplication application = (GlobalApplication)activity.getApplication();

		if ( application != null ) {
			// 1. 판매할 product를 생성한다.
			Product product = new Product();
			product.setId(hotel.getId());
			product.setName(hotel.getName());
			product.setCategory(hotel.getHotelCategory());
			product.setQuantity(1);

			// As in measureAction, the price is attached only when positive.
			if ( hotel.getRoomPrice() > 0 ) {
				product.setPrice(hotel.getRoomPrice());
			}

			// Logs the product fields before sending so the values sent can be compared with the
			// log.
			logger.addLogEntry(activity.getClass(), "measureTransaction ID " + hotel.getId());
			logger.addLogEntry(activity.getClass(), "measureTransaction Name " + hotel.getName());
			logger.addLogEntry(activity.getClass(), "measureTransaction Category " + hotel.getHotelCategory());
			logger.addLogEntry(activity.getClass(), "measureTransaction RoomPrice " + hotel.getRoomPrice());

			// Commission starts at 0, so null, free, omise and any unlisted method contribute no
			// commission.
			double commissionCharge = 0.0d;

			if ( hotel.getMethod() == null ) {
				// No stored method: the commission stays 0.
			} else if ( hotel.getMethod().equalsIgnoreCase("vbank") ) {
				commissionCharge = VBANK_COMMISSION_FIXED;
			} else if ( hotel.getMethod().equalsIgnoreCase("wcard")
					|| hotel.getMethod().equalsIgnoreCase("billing")
					|| hotel.getMethod().equalsIgnoreCase("instant_billing") ) {
				// Example: a charge of 100000 gives 100000 / 100.0 * 2.475 = 2475.0. The 100.0d
				// literal forces floating division, so a charge of 33333 gives 824.99175 here, not
				// a truncated value.
				commissionCharge = (hotel.getCharge() / 100.0d) * WCARD_COMMISSION_PERCENT;
			} else if ( hotel.getMethod().equalsIgnoreCase("mobile") ) {
				// Example: a charge of 100000 gives 1000.0 * 3.7 = 3700.0.
				commissionCharge = (hotel.getCharge() / 100.0d) * MOBILE_COMMISSION_PERCENT;
			}

			// Defaults to an empty label, which an unlisted method keeps. wcard and omise both map
			// to the payment_credit resource.
			String paymentMethod = "";
			if ( hotel.getMethod() != null ) {
				if ( hotel.getMethod().equalsIgnoreCase("wcard") ) {
					paymentMethod = activity.getString(R.string.payment_credit);
				} else if ( hotel.getMethod().equalsIgnoreCase("vbank") ) {
					paymentMethod = activity.getString(R.string.payment_bank);
				} else if ( hotel.getMethod().equalsIgnoreCase("billing") ) {
					paymentMethod = activity.getString(R.string.payment_hottelpay);
				} else if ( hotel.getMethod().equalsIgnoreCase("instant_billing") ) {
					paymentMethod = activity.getString(R.string.payment_payapp);
				} else if ( hotel.getMethod().equalsIgnoreCase("mobile") ) {
					paymentMethod = activity.getString(R.string.payment_mobilepay);
				} else if ( hotel.getMethod().equalsIgnoreCase("free") ) {
					paymentMethod = activity.getString(R.string.payment_coin_free);
				} else if ( hotel.getMethod().equalsIgnoreCase("omise") ) {
					paymentMethod = activity.getString(R.string.payment_credit);
				}
			}

			logger.addLogEntry(activity.getClass(), "measureTransaction Charge " + hotel.getCharge());
			// Coin value is the coin count times its ratio; for example, 5 coins at ratio 1000 log
			// as 5000.
			logger.addLogEntry(activity.getClass(), "measureTransaction CoinUse " + (hotel.getCoin() * hotel.getCoin_Ratio()));
			logger.addLogEntry(activity.getClass(), "measureTransaction shipping " + commissionCharge);
			
			// Flooring drops fractional won, so 824.99175 becomes 824.0, and both the raw and the
			// floored commission are logged.
			double floorDouble = Math.floor(commissionCharge);

			logger.addLogEntry(activity.getClass(), "measureTransaction shipping " + floorDouble);
			
			// 2. 판매할 Transaction을 생성한다.
			ProductAction event = new ProductAction(ProductAction.ACTION_PURCHASE);

			// The transaction id comes from the hotel's PKey field, read directly rather than
			// through a getter.
			event.setTransactionId(hotel.PKey);
			// Revenue is the room price even when it is 0 or negative, although the product price
			// above is set only when positive.
			event.setTransactionRevenue(hotel.getRoomPrice());
			// The tax field carries the coin value (coin count times ratio).
			event.setTransactionTax(hotel.getCoin() * hotel.getCoin_Ratio());
			// The shipping field carries the floored commission.
			event.setTransactionShipping(floorDouble);
			// The checkout option carries the localized payment-method label, which is empty for
			// unlisted methods.
			event.setCheckoutOptions(paymentMethod);

			// 3. Transaction 정보를 탑재한다.
			ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
					.addProduct(product)
					.setProductAction(event);

			mTracker = application.getTracker(TrackerType.APP_TRACKER);

			if ( mTracker != null ) {

				mTracker = application.getTracker(TrackerType.APP_TRACKER);

				if (mTracker != null) {

					if ( HottelUtil.getPreference() == null ) {
						HottelUtil.createPreference(activity);
					}

					int nLoginType = HottelUtil.getPreference().getIntPreferences("login_type");
                    String loginType;
                    if ( nLoginType == 1 )
                        loginType = GA_LABAL_FACEBOOK;
                    else if ( nLoginType == 3 ) {
                        loginType = GA_LABAL_ACCOUNTKET_PHONE;
                    } else if ( nLoginType == 4 ) {
                        loginType = GA_LABAL_ACCOUNTKET_EMAIL;
                    } else {
                        loginType = GA_LABAL_KAKAO;
                    }

					int purchaseCount = HottelUtil.getPreference().getIntPreferences("preference_purchase_count", 0);
					int inviteCount = HottelUtil.getPreference().getIntPreferences("preference_invite_count", 0);
					long userCreated = HottelUtil.getPreference().getLongPreferences("preference_user_created", 0L);
					long lastPurchase = HottelUtil.getPreference().getLongPreferences("preference_last_purchase", 0L);

					Calendar cal = HottelUtil.getToday();
					int nDuration = 0;
					if ( lastPurchase > 0 ) {
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(lastPurchase);
						nDuration = HottelUtil.daysBetween(c.getTime(), cal.getTime());
					}
					else {
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(userCreated);
						nDuration = HottelUtil.daysBetween(c.getTime(), cal.getTime());
					}
					
					// Profile dimensions are set on the screen-view builder here, so they
					// accompany the purchase action and product in one hit.
					builder.setCustomDimension(GA_DIM_PUR_COUNT, String.valueOf(purchaseCount));
					builder.setCustomDimension(GA_DIM_INVITE_COUNT, String.valueOf(inviteCount));
					builder.setCustomDimension(GA_DIM_ACCOUNT_TYPE, loginType);
					builder.setCustomDimension(GA_DIM_LEAD_TIME, String.valueOf(nDuration));
					
					String hotelType = hotel.getType();
					
					// As in measureAction, hotel type fills slot 5 only when non-empty.
					if ( hotelType != null && !hotelType.isEmpty() ) {
						builder.setCustomDimension(GA_DIM_PUR_FUNNEL, hotelType);
					}

					// 4. tracking이 실행될 screen을 지정한다.
					mTracker.setScreenName(path);
					// The currency stays on the tracker after this call, so later hits without
					// their own currency inherit KRW.
					mTracker.set("&cu", "KRW");

					// 5. 실행할 동작 구분을 설정하고 전송한다.
					mTracker.send(builder.build());
				}
			}
		}
	}


}
