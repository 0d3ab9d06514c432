/*
 * Runs the hotel app's home screen, taking the signed-in user through a chain of callbacks before
 * any content is shown. On a fresh resume, handleMessage starts the provider login for the stored
 * login type (Facebook, Kakao, or phone or email). On success it refreshes the profile, posts it
 * to the server with requestLogin, and then calls requestHotelList and requestUserInfo in turn.
 * When user info arrives, handlePendingAction runs one queued deep link, push action, invite or
 * coupon, and loadData fills a list with a header of banners, hot deals, a rocket deal and map
 * buttons under three tabs. Alongside this, mobile keys read from a Seos session and local
 * broadcasts drive a bottom-sheet key card. The shared state that ties these steps together is
 * checkInDate, checkOutDate, stayNights, hotelData and bleRequired.
 */
package com.elterio.me.hottel.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.assaabloy.mobilekeys.api.CardTechnology;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.session.SeosSession;
import com.bumptech.glide.Glide;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.FacebookPurchaseLogger;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.MessageHandler;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.WeakHandler;
import com.elterio.me.hottel.adapter.AlphaInAnimationAdapter;
import com.elterio.me.hottel.adapter.CategoryPagerAdapter;
import com.elterio.me.hottel.adapter.EmptyAdapter;
import com.elterio.me.hottel.adapter.EventPagerAdapter;
import com.elterio.me.hottel.adapter.HotdealAdapter;
import com.elterio.me.hottel.adapter.HotelListAdapter2;
import com.elterio.me.hottel.adapter.MenuAdapter;
import com.elterio.me.hottel.adapter.ScaleAnimationAdapter;
import com.elterio.me.hottel.adapter.SearchAdapter;
import com.elterio.me.hottel.bluetooth.BleScanServiceImpl;
import com.elterio.me.hottel.bluetooth.EndpointKeys;
import com.elterio.me.hottel.callback.DataErrorListener;
import com.elterio.me.hottel.callback.GroupLocateItemListener;
import com.elterio.me.hottel.callback.MapButtonListener;
import com.elterio.me.hottel.data.ChatMessage;
import com.elterio.me.hottel.data.ConciergeManager;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.data.RecentPlaceList;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.server.ContentItem;
import com.elterio.me.hottel.server.DailyHotelList;
import com.elterio.me.hottel.server.GsonRequest;
import com.elterio.me.hottel.server.HomeData;
import com.elterio.me.hottel.server.HomeData2;
import com.elterio.me.hottel.server.Hotel;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.server.HotelListRequest;
import com.elterio.me.hottel.server.HotelSearchIndex;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.JsonArrayRequest;
import com.elterio.me.hottel.server.JsonObjectRequest;
import com.elterio.me.hottel.server.JsonStringRequest;
import com.elterio.me.hottel.server.LocationRequest2;
import com.elterio.me.hottel.server.PromoLink;
import com.elterio.me.hottel.server.PurchaseItem;
import com.elterio.me.hottel.server.ReservationAction;
import com.elterio.me.hottel.server.ReservationInfo;
import com.elterio.me.hottel.server.UserProfile2;
import com.elterio.me.hottel.server.UserProfile3;
import com.elterio.me.hottel.server.VerifyCodeRequest;
import com.elterio.me.hottel.service.CustomRecoIntelligenceService;
import com.elterio.me.hottel.service.SeosService;
import com.elterio.me.hottel.util.PermissionHelper;
import com.elterio.me.hottel.widget.CirclePageIndicator_v2;
import com.elterio.me.hottel.widget.CustomSwipeToRefresh;
import com.elterio.me.hottel.widget.LoadingDialog;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.JsonSyntaxException;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.kakaostory.KakaoStoryService;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.kakaostory.response.ProfileResponse;
import com.kakao.kakaotalk.KakaoTalkService;
import com.kakao.kakaotalk.callback.TalkResponseCallback;
import com.kakao.kakaotalk.response.KakaoTalkProfile;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.vellatra.recointelligence.RECOIntelligence;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import me.elterio.textviewcustom.EditTextCustom;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
/**
 * The listener interfaces let fragments and adapters call back here: handleMessage receives
 * messages posted through the WeakHandler, dataErrorListener receives reload requests from
 * ErrorFragment, groupLocateItemListener and MapBtnListener receive category and map choices, and
 * the observable list's scroll callbacks drive the toolbar hiding.
 */
public class MainActivity extends BaseActivity implements MessageHandler,
		DataErrorListener, GroupLocateItemListener, MapButtonListener,
		ObservableScrollViewCallbacks {

	/**
	 * Single log sink used by every step of the login, load and key flows, so the order of events
	 * can be followed in one place.
	 */
	private static final LogHub logger = LogHub.INSTANCE;
	/**
	 * The same tag is used to add the event popup in showEventPopup and to find it again in
	 * hideEventPopup, so both must keep using this constant.
	 */
	private static final String EVENT_POPUP_FRAGMENT_TAG = "eventPopupFragment";
	/**
	 * Several of these names share the values 4001 and 4002. handleMessage switches on the number
	 * alone, so any message posted as 4001 takes the login-success path and any posted as 4002
	 * takes the login-failure path, whichever name was used to send it.
	 */
	private static final int MESSAGE_KAKAO_OPENED = 4001;
	private static final int MESSAGE_KAKAO_FAILED = 4002;
	private static final int MSG_KAKAOTALK_INVITATION_RESULT = 4001;
	private static final int MSG_KAKAOTALK_TOKEN_REFRESH = 4002;
	/**
	 * These request codes come back through onActivityResult: 2004 there asks for fine location
	 * with request code 9999, and 2001 opens the Bluetooth settings when the dialog returns OK.
	 */
	private final static int DIALOG_BUTTON_GPS_PERM = 2004;
	private final static int DIALOG_BUTTON_BLUETOOTH = 2001;
	private static final int WHAT_KAKAO_LOGIN_COMPLETE = 4001;
	private static final int WHAT_KAKAO_LOGIN_CANCEL = 4002;

	/**
	 * Posted from onResume while isPaused is true, and starts the provider login chosen by the
	 * stored "login_type".
	 */
	private static final int WHAT_MOVE_MAIN = 1001;
	private static final int WHAT_FACEBOOK_LOGIN = 4001;
	private static final int WHAT_LOGIN_FAIL = 4002;

	/**
	 * These are dialog request codes. On OK, 2001 opens the Bluetooth settings, 2002 sets isPaused
	 * so the next resume reruns the login chain, and 2005 opens this app's details page in the
	 * system settings.
	 */
	private static final int DIALOG_SETTINGS_BLUETOOTH = 2001;
	private static final int DIALOG_SETTINGS_NETWORK = 2002;
	private static final int DIALOG_SETTINGS_GPS_PERMISSION = 2005;

	/**
	 * Permission request code shared by the 2004 branch of onActivityResult and the matching case
	 * in onRequestPermissionsResult.
	 */
	private static final int REQUEST_ENABLE_INTRODUCE = 9999;

	private ObservableListView listView;
	private View headerView;
	/**
	 * True while the search overlay is open. setSearchView sets and clears it, and onBackPressed
	 * and the search background tap check it to close the overlay first.
	 */
	private boolean isMapVisible;
	private View checkinView;
	private Toolbar toolbar;
	private TextView titleText;
	private View contentView;
	private View cardCircleView;
	private View guideBubble;
	private View guideOverlay;
	private EditTextCustom searchEditText;
	private CustomSwipeToRefresh swipeRefresh;
	private TabLayout tabLayout;
	private View hotelSectionView;
	private CoordinatorLayout coordinatorLayout;
	private View popupView;
	private View layoutCategory;
	private View dimView;
	private ProgressBar loadingProgress;
	private View menuView;
	private View modalDimView;
	private View modalSheetView;
	private ViewPager viewPager2;
	/**
	 * Created in onCreate with this activity. It carries the login-flow messages to handleMessage
	 * and the delayed deep-link runnables posted by handlePendingAction.
	 */
	private WeakHandler handler;
	/**
	 * Push payload in JSON, taken from the "mp_data" extra in onCreate or the "push_action" extra
	 * in onNewIntent. handlePendingAction parses it into a ReservationAction once and then sets it
	 * to null.
	 */
	private String pendingActionJson;
	private AccessToken accessToken;
	private AccessTokenTracker accessTokenTracker;
	private ProfileTracker profileTracker;
	private CallbackManager callbackManager;
	private View searchBackground;
	private View bottomSheet;
	private TextView countText;
	private ImageView guideArrow;
	/**
	 * 0 when no popup is shown and POPUP_SHOW_STATE (2) while the event popup fragment is on
	 * screen. onBackPressed and the popup button use it to decide whether a back press closes the
	 * popup.
	 */
	private int popupState = 0;
	/**
	 * Makes requestUserInfo expand the key sheet automatically only the first time a key is
	 * needed; later user-info refreshes leave the sheet where the user put it.
	 */
	private boolean bottomSheetShown = false;
	private View dialogView;
	/**
	 * currentTab records the tab being left and currentTab2 the tab shown, so the tab shown before
	 * a switch can be restored.
	 */
	private MainTab currentTab;
	private MainTab currentTab2;
	private RecyclerView recyclerView;
	private SearchAdapter hotelAdapter2;
	private HotelSearchIndex listAdapter;
	/**
	 * Reused list for a single-hotel search from a keyword row; it is cleared and refilled on each
	 * tap before startSearch.
	 */
	private ArrayList<Hotel> hotelItems;
	/**
	 * Current matches for the search text, set by afterTextChanged from listAdapter.find. The IME
	 * search action filters or sends these; the search action can also cut this list to 50 entries
	 * in place.
	 */
	private ArrayList<Hotel> categoryItems;
	/**
	 * True while an ErrorFragment or CountdownFragment covers the list. While it is set,
	 * setupHotelList and setupListView neither bind item clicks nor swap in the empty adapter.
	 */
	private boolean waitingForData;
	private View progressView;
	private RECOIntelligence recoIntelligence;
	/**
	 * Receiver for the Seos local broadcasts. registerSeosReceiver builds a new one on each resume
	 * and onPause unregisters it.
	 */
	private BroadcastReceiver seosReceiver;
	private View errorView;
	private View expandedHeader;
	private View expandedOverlay;
	private View mobileKeyInfoButton;
	private View btnCheckoutSeos;
	private ImageView bottomSheetArrow;
	/**
	 * True when the server returned no hotel list and a CountdownFragment was added. The tab
	 * listener uses it to keep the wait layout visible on the home and category tabs and to hide
	 * it on the menu tab.
	 */
	private boolean emptyStateShown;
	private SessionCallback sessionCallback;
	/**
	 * Loading dialog used by show/hideWaitingDialog. It is created in onResume or
	 * onActivityResult, so calls made before either run find it null.
	 */
	private LoadingDialog customWidget;
	private boolean isDeepLinkPopup;
	private String selectedHotelId;
	/**
	 * Starts true so the first onResume runs the full login chain through WHAT_MOVE_MAIN. onResume
	 * clears it afterwards, and a network-dialog OK result sets it again.
	 */
	private boolean isPaused = true;
	/**
	 * Set from the "purchase_list" extra. handlePendingAction then opens the reservation list once
	 * and resets it.
	 */
	private boolean isRefreshing;
	/**
	 * The deep-link fields below are filled from intent extras, chat-head preferences or Branch
	 * parameters. The runnables and handlePendingAction consume them and set them back to null.
	 */
	private String deepLinkHotelId;
	private String deepLinkCouponCode;
	private String deepLinkWebUrl;
	private String deepLinkWebTitle;
	private String deepLinkCheckin;
	/**
	 * Check-out date string that goes with deepLinkCheckin. deepLinkHotelRunnable derives it as
	 * check-in plus one day when it is missing or when the check-in is in the past.
	 */
	private String checkOutDate2;
	/**
	 * Snapshot of the HotelManager singleton. It is replaced on every successful hotel list
	 * response and read by almost every view binder, so most binders assume it is non-null.
	 */
	private HotelManager hotelData;
	private ViewPager viewPager;
	private View bannerLayout;
	private View hotdealLayout;
	private View bannerView;
	/**
	 * Hotels of today's content list, built by loadData or loadHotelData, handed to a new
	 * HotelListAdapter2, and cleared right after the adapter is set.
	 */
	private ArrayList<Hotel2> hotelList = new ArrayList<>();
	private ArrayList<Hotel2> categoryItems2 = new ArrayList<>();
	private HotelListAdapter2 hotelAdapter = null;
	private int columnCount = 2;
	private final boolean isFirstLaunch = false;
	private boolean headerExpanded;
	private boolean bleRequired;
	private boolean isEnabled = true;
	/**
	 * Time of the last back press that showed the exit toast. A second press within 2000 ms of it
	 * finishes the activity.
	 */
	private long lastBackPressTime = 0;
	/**
	 * Current guide step, 1 to 3. showGuideBubble ignores any other value, and each hide advances
	 * the step and stores it under "show_guide_bubble_order".
	 */
	private int bubbleOrder;
	/**
	 * Activated, unexpired keys kept by readEndpointData. Only the first one drives the key card
	 * and the checkout checks.
	 */
	private ArrayList<MobileKey> mobileKeys = new ArrayList<MobileKey>();
	/**
	 * Time of the last resume that was not skipped. onResume ignores a resume that comes less than
	 * 2000 ms after it; the AtomicLong lets it be read and set without locking.
	 */
	private AtomicLong lastRequestTime = new AtomicLong(0);
	/**
	 * Holds the time, not a count, of the last accepted key broadcast. onKeysLoaded resets it to
	 * 0, so the 2-second filter in the receiver only covers broadcasts that arrive before the key
	 * read finishes.
	 */
	private AtomicLong keyCounter = new AtomicLong(0);
	/**
	 * Failure count for saving the push installation. registerInstallation retries while it stays
	 * below 4 and resets it to 0 once it gives up or succeeds.
	 */
	private int requestCode = 0;
	/**
	 * Hotel id to name for every hotel seen when list scrolling stops. openHotelDetail sends it as
	 * impressions, and it is cleared on pause and on each connected resume.
	 */
	private HashMap<String, String> impressionParams = new HashMap<>();
	private View btnDomestic, btnForeign;
	/**
	 * Set from the "invite_friend" extra; handlePendingAction opens the invite page once and
	 * clears it.
	 */
	private boolean inviteFriend;
	/**
	 * User id cut from an invite link in onCreate. requestInviteInfo sends it after the first
	 * hotel list load and clears it only when the server answers.
	 */
	private String inviteUserId;
	private View tabView;
	Runnable pendingRunnable;
	Runnable delayedRunnable;
	private String deepLinkParam;
	private String searchKeyword;
	private int displayType = 2;
	Runnable runnable;

	private final String API_BASE_URL = "eventPopupFragment";
	private final int BUBBLE_ANIM_TIME = 700;
	private final int CONTENT_ITEM_SIZE = 300;
	private final int SIDE_ITEM_SPACING = 20;
	private final int WEB_HEADER_HEIGHT = 100;
	private final float WEB_PANEL_HEIGHT_RATIO = 1.5f;

	private final int LIMIT_DISCOUNT_PERCENT_DEFAULT = 9999;

	/**
	 * CONTENT_PADDING_TOP is used as request code 3001 for the overlay-permission dialog, and
	 * onActivityResult then opens the overlay settings. CONTENT_PADDING_BOTTOM starts the rocket
	 * guide screen.
	 */
	private final int CONTENT_PADDING_TOP = 3001;
	private final int CONTENT_PADDING_BOTTOM = 3002;
	private final int HEADER_ANIMATION_DURATION = 3003;

	private final int REQUEST_COUNT_MAX = 0;


	/**
	 * The popupState value that means the event popup fragment is shown.
	 */
	private final int POPUP_SHOW_STATE = 2;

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


	/**
	 * Base for KakaoStory callbacks. Every failure, session-closed or not-a-user outcome falls
	 * back to requestLogin, so the server login still runs with whatever profile is already
	 * stored.
	 */
	private abstract class KakaoStoryCallback<T> extends StoryResponseCallback<T> {
		@Override
		public void onFailure(ErrorResult result) {
			MainActivity.this.requestLogin();
		}

		@Override
		public void onNotKakaoStoryUser() {
			MainActivity.this.requestLogin();
		}

		@Override
		public void onNotSignedUp() {
			MainActivity.this.requestLogin();
		}

		@Override
		public void onSessionClosed(ErrorResult result) {
			MainActivity.this.requestLogin();
		}
	}

	/**
	 * Receives the outcome of the Kakao session open. Both outcomes unregister this callback and
	 * post a message, and handleMessage turns 4001 into the profile check and 4002 into a return
	 * to the login screen.
	 */
	private class SessionCallback implements ISessionCallback {
		@Override
		public void onSessionOpenFailed(KakaoException exception) {
			if (exception != null) {
				Logger.e(exception);
			}
			// Removing the callback first means a later change of the same Kakao session no longer
			// reaches this activity or posts a second message.
			Session.getCurrentSession().removeCallback(MainActivity.this.sessionCallback);
			MainActivity.this.handler.sendEmptyMessage(MESSAGE_KAKAO_FAILED);
		}

		@Override
		public void onSessionOpened() {
			MainActivity.logger.addLogEntry(MainActivity.this.getClass(), "kakao onSessionOpened");
			if (MainActivity.this.sessionCallback != null) {
				// Removed before posting MESSAGE_KAKAO_OPENED, for the same reason as on failure; the null check
				// covers a callback that was never stored in the field.
				Session.getCurrentSession().removeCallback(MainActivity.this.sessionCallback);
			}
			MainActivity.this.handler.sendEmptyMessage(MESSAGE_KAKAO_OPENED);
		}
	}

	/**
	 * The three bottom tabs in tab order: index 0 is HOTEL, 1 is CATEGORY and 2 is MENU.
	 */
	private enum MainTab {
		HOTEL,
		CATEGORY,
		MENU
	}

	/**
	 * Base for KakaoTalk profile callbacks. Failures go straight to requestLogin, and a user
	 * without KakaoTalk gets a KakaoStory profile lookup before logging in.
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
			// Takes the nickname and images from KakaoStory instead. It stamps
			// "user_profile_update" with today so that checkKakaoProfileUpdate skips another
			// refresh for 7 days, and it then continues with requestLogin.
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
	 * Opens hotel detail for a tapped list row using the current stay dates. A tap on the header
	 * row (position 0) does nothing.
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

				// Row positions count the header, so they are shifted back by one to index the
				// adapter: with a header, list position 3 is adapter item 2.
				if (headerView != null) {
					position -= 1;
				}

				// A hotel without an id is ignored; the literal tag becomes the "ga_from_type"
				// extra of the detail screen.
				Hotel2 hotelItem = hotelAdapter.getItem(position);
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
	 * One listener for most buttons on this screen and in the header, banners and cards. It
	 * chooses the action by view id, and several actions read their data from the clicked view's
	 * tag.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = null;

			switch (v.getId()) {
				case R.id.edittext_search:
					setSearchView(true);

					break;

				// A tap on the dimmed background outside a popup goes through onBackPressed, so it
				// closes whatever the back key would close first.
				case R.id.layout_popup_background:
					if (popupState != 0) {
						onBackPressed();
					}
					break;

				case R.id.btn_checkout_seos:
					// 체크아웃 확인은 바텀시트가 펼쳐진 상태에서만 띄운다.
					BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
					// Request code 2003 comes back to onActivityResult, where an OK records the
					// key's purchase id as checked out and hides the sheet.
					if (behavior != null && behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
						showDialog(R.string.dialog_title_rocket_checkout, R.string.dialog_desc_rocket_checkout,
								android.R.string.ok, 2003, false);
					}
					break;


				case R.id.button_eventpopup:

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
						// When the chat head cannot be shown, this dialog explains the overlay
						// permission. Request code 3001 then opens the overlay settings on OK, and
						// 9998 tries the chat head again on return.
						intent = new Intent(MainActivity.this, DialogImage.class);
						intent.putExtra("title", getResources().getString(R.string.dialog_permission_overlay_title));
						intent.putExtra("desc", getResources().getString(R.string.dialog_permission_overlay_desc));
						intent.putExtra("img_res", R.drawable.img_popup_start);
						startActivityForResult(intent, CONTENT_PADDING_TOP);
					}

					break;

				// A tap on the guide overlay hides the current bubble, and the next step is shown
				// after a short delay.
				case R.id.layout_guide:
					showGuideBubble(false, false);
					break;

				// These ids all open the nearby screen. The guide bubble is hidden without moving
				// on to the next step, and the location flag tells NearbyActivity whether a GPS or
				// network provider is on.
				case R.id.layer_user:
				case R.id.layout_btn_nearby:
				case R.id.btn_choose_nearby_map:
					showGuideBubble(false, true);

					boolean location = isLocationEnabled();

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

				// The banner page's PromoLink is stored as the view tag. Only links with a URL
				// open a web view, but the click is logged either way.
				case R.id.layout_banner_card:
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

				// Page 0 of the category pager lists domestic areas and page 1 foreign ones;
				// onPageSelected updates the two buttons to match.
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
					// The tag is the row index in the search adapter's keyword data. The single
					// matching hotel is sent as a one-item search named after that hotel.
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

					// Unlike list row clicks, this tag is already an adapter index, so no header
					// offset is subtracted.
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

				// Request code 3003 returns the chosen dates, which onActivityResult applies and
				// then reloads the list with.
				case R.id.layout_checkindate:
					showGuideBubble(false, true);

					intent = new Intent(MainActivity.this, CalendarV2Activity.class);
					intent.putExtra("calendar_stay", 1);
					startActivityForResult(intent, 3003);
					break;


				// Mode 3 reads the keys again and also shows the detail dialog for the first valid
				// key.
				case R.id.testBtn_seos:
					readEndpointData(3);

					break;

				case R.id.bottom_sheet:
					// Posted so that it runs after any pending layout of the sheet. Only the
					// collapsed and expanded states are swapped; a sheet that is dragging or
					// settling is left alone.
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

	private AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Each menu row stores its title string resource id as the tag of its layout_item
			// view, and the switch below picks the action by that id.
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
					// Opening events stamps "event_check" with the current time and tells
					// HotelManager, but only when there are events to mark as seen.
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
					openReserveResult();
					break;

				case R.string.menu_notice:
					AnalyticsTracker.GA_screenTracker(MainActivity.this, getString(R.string.ga_menu_notice));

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
					intent.putExtra("url", getString(R.string.url_user_coin));

					intent.putExtra("user_key", HottelUtil.getPreference().getStringPreferences("user_key", ""));
					// Request code 8001 makes onActivityResult reload the user information, so
					// coin changes made on that screen show up here.
					startActivityForResult(intent, 8001);
					break;

				case R.string.menu_creditcard:
					AnalyticsTracker.GA_screenTracker(MainActivity.this, getString(R.string.ga_menu_creditcard));

					intent = new Intent(MainActivity.this, CreditcardManageActivity.class);
					// Tells the card screen whether a mobile key stay is active, from bleRequired.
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

					// Sends the beacon-scan broadcast by hand with a fixed location label and
					// hotel id, the same intent a real scan result would carry.
					Intent intent2 = new Intent(HottelUtil.ACTION_SEOS_STATUS_BEACON_SCAN_RECEIVE);
					intent2.putExtra(HottelUtil.EXTRA_BEACON_SCAN_LOC, "호텔 입구");
					intent2.putExtra(HottelUtil.EXTRA_BEACON_SCAN_HOTEL_ID, "5344e597adee228a35d5a16e");
					sendBroadcast(intent2);
					break;

			}

		}
	};

	/**
	 * Posted by handlePendingAction after a 100 ms delay. It opens the deep-linked web page and
	 * then clears the URL and title so the link opens only once.
	 */
	Runnable deepLinkWebRunnable = new Runnable() {
		@Override
		public void run() {
			logger.addLogEntry(MainActivity.this.getClass(), "mDeepLinkWebRunnable progress hide ");
			hideWaitingDialog();

			Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
			intent.putExtra("title", deepLinkWebTitle);
			intent.putExtra("url", deepLinkWebUrl);
			startActivity(intent);

			deepLinkWebTitle = null;
			deepLinkWebUrl = null;
		}
	};

	/**
	 * Posted by handlePendingAction to open a deep-linked hotel, after which the stored chat-head
	 * link and the fields are cleared so it runs once.
	 */
	Runnable deepLinkHotelRunnable = new Runnable() {
		@Override
		public void run() {
			logger.addLogEntry(MainActivity.this.getClass(), "mDeepLinkHotelRunnable progress hide ");
			hideWaitingDialog();

			Date checkinDate = HottelUtil.getReservationDate(deepLinkCheckin);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(checkinDate);

			Calendar today = HottelUtil.getToday();

			// A check-in already in the past is moved to today, and check-out becomes tomorrow
			// even if one was given. A deep link for three days ago therefore opens today to
			// tomorrow.
			if (calendar.before(today)) {
				deepLinkCheckin = HottelUtil.getReservationFormat(today.getTime());
				today.add(Calendar.DAY_OF_MONTH, 1);
				checkOutDate2 = HottelUtil.getReservationFormat(today.getTime());
			} else {
				// A current or future check-in keeps the check-out it came with and only gets
				// check-in plus one day when none was given.
				if (checkOutDate2 == null || checkOutDate2.isEmpty()) {
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					checkOutDate2 = HottelUtil.getReservationFormat(calendar.getTime());
				}
			}

			openHotelDetail(deepLinkHotelId, deepLinkCheckin, checkOutDate2, "딥링크");


			HottelUtil.getPreference().setPreferences("chathead_deeplink_hotel_id", null);
			HottelUtil.getPreference().setPreferences("chathead_deeplink_hotel_checkin", null);

			deepLinkHotelId = null;
			deepLinkCheckin = null;
			checkOutDate2 = null;
		}
	};

	/***************************** Kakao 로그인 ********************************/
	private void initKakaoSession()
	{
		// The callback is kept in a field so handleMessage and onDestroy can remove it later. When
		// checkAndImplicitOpen returns false, the failure message is posted at once and the user
		// is sent back to login.
		sessionCallback = new SessionCallback();
		Session.getCurrentSession().addCallback(sessionCallback);
		if (!Session.getCurrentSession().checkAndImplicitOpen()) {
			handler.sendEmptyMessage(MESSAGE_KAKAO_FAILED);
		}
	}

	/**
	 * Decides how the Kakao profile is refreshed before the server login. A missing "user_id"
	 * always asks for the account profile, which is the call that stores the id. A known id logs
	 * in directly when the profile was updated fewer than 7 days ago. Otherwise a known id asks
	 * for the KakaoTalk profile.
	 */
	private void checkKakaoProfileUpdate()
	{
		String userId = HottelUtil.getPreference().getStringPreferences("user_id", "");
		String lastCheckDate = HottelUtil.getPreference().getStringPreferences("user_profile_update", null);
		if (lastCheckDate != null) {
			Calendar today = Calendar.getInstance();
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MILLISECOND, 0);
			// "today" is cut to midnight so the difference counts whole days; a daysBetween result
			// of 10 with a stored user id leads to requestUserProfile(true).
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
		// With "login_already" false, the next fresh onCreate goes straight to the login screen;
		// login type 0 matches none of the provider branches in handleMessage.
		HottelUtil.getPreference().setPreferences("login_already", false);
		HottelUtil.getPreference().setPreferences("login_type", 0);
	}

	/**
	 * finish() removes this screen so the back key on the login screen does not return to an
	 * unauthenticated home.
	 */
	private void goToLogin()
	{
		Intent intent = new Intent(MainActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Acts only in popup state 2. It marks the event popup as shown in the data and puts the popup
	 * fragment into layout_wait under the shared tag.
	 */
	private void showEventPopup()
	{
		FragmentManager fm = getSupportFragmentManager();
		switch(popupState)
		{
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

	/**
	 * Removes the popup fragment found by its tag. popupState goes back to 0 only when that
	 * fragment is found, and any other state does nothing.
	 */
	private void hideEventPopup()
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		switch(popupState)
		{
			case 2:
				Fragment fragment = fm.findFragmentByTag(EVENT_POPUP_FRAGMENT_TAG);
				if(fragment != null) {
					fragmentTransaction.remove(fragment);
					fragmentTransaction.commit();
					popupState = 0;
				}
				break;
		}
	}

	/**
	 * Moves the toolbar and check-in strip back to zero offset; animateToolbarTranslation returns
	 * at once when they are already there.
	 */
	private void resetToolbarTranslation() {
		animateToolbarTranslation(0);
	}

	/**
	 * Slides the toolbar up by its own height so it leaves the screen. animateToolbar skips this
	 * when the toolbar is already above zero.
	 */
	private void hideToolbarOffscreen() {
		animateToolbar((float) -toolbar.getHeight());
	}

	/**
	 * Places the check-in strip by the difference of the two toolbar dimensions, which is negative
	 * when the strip is taller: for example 56 px and 104 px give -48. A toolbar left scrolled up
	 * is pulled back to 0.
	 */
	private void positionCheckinView() {
		ViewHelper.setTranslationY(checkinView, getResources().getDimensionPixelSize(R.dimen.height_toolbar) - getResources().getDimensionPixelSize(R.dimen.height_toolbar_checkinview));

		if (ViewHelper.getTranslationY(toolbar) < 0) {
			ViewHelper.setTranslationY(toolbar, 0);
		}
	}

	/**
	 * When the toolbar is scrolled up, it and the check-in strip animate back to 0 over 300 ms.
	 * Otherwise only a strip left above zero is snapped to 0.
	 */
	private void animateToolbarUp() {
		if (ViewHelper.getTranslationY(toolbar) < 0) {
			ValueAnimator animator = ValueAnimator.ofFloat(ViewHelper.getTranslationY(toolbar), 0).setDuration(300);
			animator.setInterpolator(new AccelerateInterpolator());
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (Float) animation.getAnimatedValue();
					ViewHelper.setTranslationY(toolbar, value);
					ViewHelper.setTranslationY(checkinView, value);
				}
			});
			animator.start();
		} else if(ViewHelper.getTranslationY(checkinView) < 0){
			ViewHelper.setTranslationY(checkinView, 0);
		}
	}

	/**
	 * Does nothing on devices where Seos is not usable, and nothing while
	 * "preference_seos_setup_wait" says setup is in progress. Otherwise the service is stopped and
	 * started again 1 second later, so the new start follows the stop.
	 */
	private void restartSeosService() {
		if (HottelUtil.checkSEOSUsable(this)) {
			if (HottelUtil.getPreference().getBooleanPreferences("preference_seos_setup_wait", false))
				logger.addLogEntry(getClass(), "setupSeos SeosServiceRunning");
			else {
				stopService(new Intent(this, SeosService.class));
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

	/**
	 * The mobile keys API instance is owned by the application facade; the key reads open their
	 * sessions on it.
	 */
	private MobileKeys getMobileKeysApi() {
		return ((GlobalApplication) getApplication()).getMobileKeysApiFacade().getApiInstance();
	}

	/**
	 * Builds the key bottom sheet's layout and behaviour once in onCreate and leaves it hidden
	 * until showBottomSheet finds a key stay.
	 */
	private void initBottomSheet() {

		this.bottomSheet = findViewById(R.id.bottom_sheet);


		int deviceHeight = getScreenHeight();
		int menuTabHeight = getResources().getDimensionPixelSize(R.dimen.height_menutab_bottom);

		int bottomSheetHeight;
		// Screens under 1920 px tall get the smaller card, center and detail sizes so the card
		// keeps its proportions.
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
		// Example: a 1280 px screen, a 400 px sheet and a 150 px tab bar give (1280 - 400 - 150) /
		// 1.5 = 486 px of bottom margin after the int cast.
		int bottomMargin = (int) ((deviceHeight - bottomSheetHeight - menuTabHeight) / modifyScale);
		CoordinatorLayout.LayoutParams bottomSheetLayoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		bottomSheetLayoutParams.bottomMargin = bottomMargin;
		// The behavior is built in code instead of layout XML, with a fixed peek height. It cannot
		// be hidden by a swipe, so only setVisibility removes it.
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

		bottomSheet.setVisibility(View.GONE);
	}

	/**
	 * Shows the key sheet only while bleRequired is true. Each call replaces the state callback,
	 * and the card is refreshed on the UI thread.
	 */
	private void showBottomSheet() {

		if (bleRequired) {
			logger.addLogEntry(getClass(), "showBottomSheet");

			bottomSheet.setVisibility(View.VISIBLE);

			BottomSheetBehavior.from(bottomSheet).setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
				@Override
				public void onStateChanged(View bottomSheet, final int newState) {

					// Collapsed: the overlay, header and checkout button go away and the rest of
					// the screen is enabled again. The arrow points up and the sheet is left
					// slightly transparent at 0.85.
					if (newState == BottomSheetBehavior.STATE_COLLAPSED) {

						expandedOverlay.setVisibility(View.GONE);
						expandedHeader.setVisibility(View.GONE);
						btnCheckoutSeos.setVisibility(View.GONE);
						logger.addLogEntry(MainActivity.this.getClass(), "STATE_COLLAPSED mMobileKeyCheckOutView GONE");

						// These ids stay enabled in both directions so the sheet, its buttons and
						// the test button keep working while everything else is disabled behind
						// the expanded sheet.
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

						// Expanded: the overlay and header show, the checkout button follows
						// updateRocketCheckoutButton, the rest of the screen is disabled and the
						// arrow is turned 180 degrees.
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
						// Dragging and settling keep the overlay visible and stop the
						// indeterminate progress without changing which views are enabled.
						expandedOverlay.setVisibility(View.VISIBLE);
						expandedHeader.setVisibility(View.VISIBLE);
						updateRocketCheckoutButton();

						loadingProgress.setIndeterminate(false);
					}
				}

				@Override
				public void onSlide(View bottomSheet, final float slideOffset) {
					// The fades follow the slide offset from 0 to 1, so at 0.5 the overlay is half
					// visible. The sheet itself only changes at 0.85 or more, so it never drops
					// below the collapsed alpha.
					expandedOverlay.setAlpha(slideOffset);
					expandedHeader.setAlpha(slideOffset);
					btnCheckoutSeos.setAlpha(slideOffset);
					if(slideOffset >= 0.85f)
						MainActivity.this.bottomSheet.setAlpha(slideOffset);

				}
			});
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateMobileKeyInfo();
				}
			});
		}
	}

	/**
	 * Fills the key card from mobileKeys' first entry. The label splits into room number and
	 * purchase id. Keys with no usable label, or a label whose room part is
	 * VISIONLINE_ROOM_REMOVE_PREFIX, get the loading card. A key whose purchase id matches the
	 * stored checkout key calls showRocketCardLoading(true), which leaves the card as it is. Any
	 * other key gets room, dates, status text and the checkout button.
	 */
	private void updateMobileKeyInfo() {

		if(bleRequired) {
			ReservationInfo reservationInfo = null;

			if (mobileKeys != null && !mobileKeys.isEmpty()) {
				MobileKey thisKey = mobileKeys.get(0);
				if (thisKey != null) {
					String label = thisKey.getLabel();
					String[] labelValues = HottelUtil.getKeyLabel(label);
					// Keys whose room part equals the Visionline prefix, or whose label lacks a room
					// or purchase part, get the loading card, not the key details.
					if (labelValues == null || labelValues.length < 2 || labelValues[0].equalsIgnoreCase(HottelUtil.VISIONLINE_ROOM_REMOVE_PREFIX)) //비전라인 호텔 예외처리
					{
						showRocketCardLoading(false);
					} else {
						// "preference_seos_key_checkout_purchase_key" is written in
						// onActivityResult after a confirmed checkout; a key carrying that
						// purchase id counts as already used.
						String keyCheckoutPurcahseId = HottelUtil.getPreference().getStringPreferences("preference_seos_key_checkout_purchase_key", "");
						if (keyCheckoutPurcahseId != null && !keyCheckoutPurcahseId.isEmpty() && labelValues[1].equalsIgnoreCase(keyCheckoutPurcahseId)) {
							logger.addLogEntry(getClass(), "updateMobileKeyInfo key was checkout");
							showRocketCardLoading(true);
						} else {
							cardCircleView.setVisibility(View.VISIBLE);
							popupView.setVisibility(View.VISIBLE);
							dialogView.setVisibility(View.GONE);
							loadingProgress.setIndeterminate(false);

							View roomTextLoadingView = findViewById(R.id.keyItemLabel_room_loading);
							roomTextLoadingView.setVisibility(View.GONE);
							View roomTextView = findViewById(R.id.keyItemLabel_room);
							roomTextView.setVisibility(View.VISIBLE);
							View roomPrefixTextView = findViewById(R.id.keyItemLabel_prefix);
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
							// The ready-to-check-out text appears once HottelUtil.getToday() is
							// after 04:00 on the key's end date; before that the plain ready text
							// is shown.
							long endTimeMiilis = thisKey.getEndDate().getTimeInMillis();
							Calendar endTimeMiilisCal = Calendar.getInstance();
							endTimeMiilisCal.setTimeInMillis(endTimeMiilis);
							endTimeMiilisCal.set(Calendar.HOUR_OF_DAY, 4);
							endTimeMiilisCal.set(Calendar.MINUTE, 0);
							endTimeMiilisCal.set(Calendar.SECOND, 0);
							endTimeMiilisCal.set(Calendar.MILLISECOND, 0);
							endDate = endTimeMiilisCal;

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

							// The reservation for this key is the first today entry whose purchase
							// id equals the label's purchase id, compared ignoring case.
							if (hotelData != null) {
								ArrayList<ReservationInfo> rocketTodayList = hotelData.getRocketTodayList();
								if (rocketTodayList != null && !rocketTodayList.isEmpty()) {
									for (ReservationInfo reservation : rocketTodayList) {
										if (reservation.getPurId().equalsIgnoreCase(labelValues[1])) {
											reservationInfo = reservation;
											foundKey = true;
											break;
										}
									}
								}
							}

							// A matched reservation supplies the check-in time (its first
							// timestamp) and the hotel logo; without a match the key's own begin
							// date is shown. The calendar reused here is no longer needed for the
							// end-date test above.
							if (foundKey) {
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
								dateStart = thisKey.getBeginDate().getTime();
							}

							if (arriveDate != null)
								arriveDate.setText(HottelUtil.getDateHourCheckinFormat(dateStart));

							// The shown check-out always comes from the key, not the reservation.
							dateEnd = thisKey.getEndDate().getTime();
							logger.addLogEntry(getClass(), "updateMobileKeyInfo endDate " + dateEnd);
							if (leaveDate != null)
								leaveDate.setText(HottelUtil.getDateHourCheckinFormat(dateEnd));

							View TestBtn_seos = findViewById(R.id.testBtn_seos);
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

	/**
	 * Shows the checkout button when any today reservation has a status strictly between 101 and
	 * 230. For example 150 shows it, while 101 and 230 do not.
	 */
	private void updateRocketCheckoutButton() {
		boolean mMobileKeyCheckOutView = false;
		ArrayList<ReservationInfo> reserList;

		if ( hotelData != null && ((reserList = hotelData.getRocketTodayList()) != null) && reserList.size() > 0 ) {
			Iterator<ReservationInfo> it = reserList.iterator();
			while(it.hasNext()) {

				ReservationInfo info = it.next();
				int status = info.getRocketStatus();

				logger.addLogEntry(this.getClass(), "rocketCheckoutBtnShow status " + status);

				if ( status < 230 && status > 101 ) {
					mMobileKeyCheckOutView = true;
				}
			}
		}

		if ( !mMobileKeyCheckOutView ) {
			// 체크아웃이 없음 
			btnCheckoutSeos.setVisibility(View.GONE);
		} else {
			btnCheckoutSeos.setVisibility(View.VISIBLE);
		}
		logger.addLogEntry(this.getClass(), "rocketCheckoutBtnShow mMobileKeyCheckOutView " + mMobileKeyCheckOutView);
	}

	private void showWaitingDialog() {

		Logger2.e(Logger2.LogLevel.U, "showWaitingDialog");
		// Shows nothing when the dialog has not been created yet, and does not show it a second
		// time when it is already up.
		if ( customWidget != null && !customWidget.isShowing() ) {
			customWidget.show();
		}
	}

	/**
	 * Every branch ends in dismiss. With no dialog yet, one is built on the application instance
	 * and dismissed, so the field is not null afterwards.
	 */
	private void hideWaitingDialog() {

		Logger2.e(Logger2.LogLevel.U, "cancelWaitingDialog");

		if ( customWidget != null && customWidget.isShowing() ) {
			customWidget.dismiss();
		} else if( customWidget == null ) {
			Logger2.e(Logger2.LogLevel.U, "cancelWaitingDialog weired");
			customWidget = new LoadingDialog(GlobalApplication.getInstance());
			customWidget.dismiss();
		} else {
			Logger2.e(Logger2.LogLevel.U, "cancelWaitingDialog weired not showing");
			customWidget.dismiss();
		}
	}

	private View createTabView(int titleId, int iconId) {
		View tabView = getLayoutInflater().inflate(R.layout.tabs_icon, null);

		ImageView iconImage = (ImageView) tabView.findViewById(R.id.tab_icon);
		TextView titleText = (TextView)tabView.findViewById(R.id.tab_text);

		iconImage.setImageResource(iconId);
		titleText.setText(titleId);
		return tabView;
	}

	private View createKeyInfoView(List<Pair<String, String>> keyInfoList){
		View keyInfoView = LayoutInflater.from(this).inflate(R.layout.seos_key_info, null);

		TableLayout keyInfoTable = (TableLayout) keyInfoView.findViewById(R.id.keyInfoTable);
		for(Pair<String, String> pair : keyInfoList){
			TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.seos_key_info_table_row, keyInfoTable, false);

			TextView keyInfoTableRowLabel = (TextView) row.findViewById(R.id.keyInfoTableRowLabel);
			TextView keyInfoTableRowValue = (TextView) row.findViewById(R.id.keyInfoTableRowValue);

			keyInfoTableRowLabel.setText(pair.first);
			// A null value is shown as "none", so key fields the API leaves empty still get a row.
			keyInfoTableRowValue.setText(pair.second == null ? "none" : pair.second);

			keyInfoTable.addView(row);
		}

		return keyInfoView;
	}

	private String getTechnologyName(CardTechnology technology) {
		// Code 0 is the only technology named; every other code is reported as "Unknown".
		switch (technology.code()) {
			case 0:
				return "Seos";
			default:
				return "Unknown";
		}
	}

	// Animates the toolbar and the header with it, unless the toolbar is already scrolled up
	private void animateToolbar(float translationY) {
		// Does not start when the toolbar is already above zero, so a repeated scroll-up does not
		// restart the hide from its current offset.
		if (!(ViewHelper.getTranslationY(toolbar) < 0.0F)) {
			ValueAnimator animator = ValueAnimator.ofFloat(ViewHelper.getTranslationY(toolbar), translationY).setDuration(300L);
			animator.setInterpolator(new AccelerateInterpolator());
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (Float) animation.getAnimatedValue();
					ViewHelper.setTranslationY(toolbar, value);
					ViewHelper.setTranslationY(headerView, value);
				}
			});
			animator.start();
		}
	}

	/**
	 * Reads the mobile keys from the Seos endpoint and updates the key views.
	 * @param mode 3 also shows the key info dialog for the first valid key
	 */
	private void readEndpointData(final int mode) {

		logger.addLogEntry(this.getClass(), "readEndpointData");

		// The Seos session is read on a background thread, and onPostExecute applies the result to
		// the views on the UI thread.
		new AsyncTask<Void, Void, EndpointKeys>() {

			@Override
			protected EndpointKeys doInBackground(Void... params) {
				return readSeosKeys();
			}

			@Override
			protected void onPostExecute(EndpointKeys endpointKeys) {
				onKeysLoaded(endpointKeys);
			}

			// The session is closed in finally on every path. A MobileKeysException yields
			// EndpointKeys with null keys and info, which onKeysLoaded treats as having no keys.
			private EndpointKeys readSeosKeys() {
				SeosSession seosSession = null;
				try {
					logger.addLogEntry(MainActivity.this.getClass(), "Open Seos session");
					seosSession = getMobileKeysApi().openSeosSession();

					List<MobileKey> keys = new ArrayList<MobileKey>();
					keys.addAll(seosSession.listMobileKeys());
					logger.addLogEntry(MainActivity.this.getClass(), "Keys listed from Seos: " + keys.size());

					EndpointInfo endpointInfo = seosSession.getEndpointInfo();
					logger.addLogEntry(MainActivity.this.getClass(), "Endpoint id read from Seos: " + endpointInfo.getEndpointId());

					return new EndpointKeys(keys, endpointInfo);
				} catch (MobileKeysException error) {
					logger.addLogEntry(MainActivity.this.getClass(), "Failed to read data from endpoint: " + error.getErrorCode());
					return new EndpointKeys(null, null);
				} finally {
					logger.addLogEntry(MainActivity.this.getClass(), "Close Seos session");
					if (seosSession != null) {
						seosSession.close();
					}
				}
			}

			// Rebuilds mobileKeys from what was read and decides whether the card is shown, hidden
			// or refreshed.
			private void onKeysLoaded(EndpointKeys endpointKeys) {

				// Clearing the broadcast timestamp lets the next key broadcast through the
				// receiver's 2-second filter.
				keyCounter.set(0);
				mobileKeys.clear();

				if (endpointKeys != null) {
					EndpointInfo endpointInfo = endpointKeys.getEndpointInfo();
					if (endpointInfo != null) {
					}

					List<MobileKey> keys = endpointKeys.getKeys();
					if (keys != null) {
						for(MobileKey key : keys) {
							String[] label = HottelUtil.getKeyLabel(key.getLabel());
							boolean bRemoved = false;
							// Keys whose multi-part label starts with
							// VISIONLINE_ROOM_REMOVE_PREFIX are dropped here.
							if ( label != null && label.length > 1 && label[0].equalsIgnoreCase(HottelUtil.VISIONLINE_ROOM_REMOVE_PREFIX)) {
								bRemoved = true;
							}

							Calendar today = HottelUtil.getToday();
							Calendar endDate = key.getEndDate();
							logger.addLogEntry(MainActivity.this.getClass(), "readEndpointData endDate " + endDate.getTime());

							// A key is kept only if it is activated, not dropped above, and today
							// is not after its end date. A key that ended yesterday is therefore
							// left out.
							if ( key.isActivated() && !bRemoved && !today.after(endDate)) {
								mobileKeys.add(key);
							}
						}
					}
				}

				logger.addLogEntry(MainActivity.this.getClass(), "readEndpointData Key size : " + mobileKeys.size());

				// With no keys, hideBottomSheet(false) hides the sheet only when no key stay is
				// required and no today reservation has a status under 230; otherwise it refreshes
				// the card.
				if ( mobileKeys == null || mobileKeys.isEmpty() ) {

					hideBottomSheet(false);
					return;
				}	


				MobileKey key = mobileKeys.get(0);
				Calendar beginDate = key.getBeginDate();

				logger.addLogEntry(MainActivity.this.getClass(), "readEndpointData beginDate " + beginDate.getTime());

				// 아직 체크아웃을 하지 않은 키를 찾아야 한다. 
				String checkoutKey = HottelUtil.getPreference().getStringPreferences("preference_seos_key_checkout_purchase_key", "");

				// Only the first key is compared with the checked-out purchase id; a match hides
				// the sheet instead of showing a used key.
				if ( checkoutKey != null && !checkoutKey.isEmpty() ) {
					String[] label = HottelUtil.getKeyLabel(key.getLabel());
					if ( label != null && label.length > 1 && label[1].equalsIgnoreCase(checkoutKey)) {
						// 이것은 체크아웃된 키
						logger.addLogEntry(MainActivity.this.getClass(), "readEndpointData " + "key was checkout");
						hideBottomSheet(false);
						return;
					} // else 아직 남아 있는 키로 판단
				}

				// The room number of the first key is stored for other screens under
				// "preference_seos_key_room_number".
				String[] label = HottelUtil.getKeyLabel(key.getLabel());
				if ( label != null )
					HottelUtil.getPreference().setPreferences("preference_seos_key_room_number", label[0]);

				// HottelUtil.isMobileKeyValid gives a status for the key; status 3 hides the
				// sheet.
				int status = HottelUtil.isMobileKeyValid(MainActivity.this, key);

				// Keys with a multi-part remove-prefix label were dropped earlier, so only a
				// single-part or unparsable label reaches this branch.
				if ( label == null || label[0].equalsIgnoreCase(HottelUtil.VISIONLINE_ROOM_REMOVE_PREFIX)) {
					// 프로그레스바를 해제 하라는 표시이다.
					showRocketCardLoading(false);
				} else if ( status == 3 ) {
					hideBottomSheet(false);
				} else {
					// The card is refreshed after 100 ms instead of at once.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							updateMobileKeyInfo();
						}

					}, 100);
				}

				// Mode 3 comes from the test button. The key dialog is shown for the first key
				// whichever branch ran above.
				if ( mode == 3 ) {
					showKeyInfoDialog(key);
				}
			}
		}.execute();
	}

	/**
	 * Opens DialogCommon with the three strings and returns its result to onActivityResult under
	 * requestCode. The cancelable argument is sent as the "oneBtn" extra.
	 */
	private void showDialog(int title, int desc, int btnRight, int requestCode, boolean cancelable) {

		Intent testIntent = new Intent(this, DialogCommon.class);
		testIntent.putExtra("title", getResources().getString(title));
		testIntent.putExtra("content", getResources().getString(desc));
		testIntent.putExtra("btn", getResources().getString(btnRight));
		testIntent.putExtra("oneBtn", cancelable);
		this.startActivityForResult(testIntent, requestCode);
	}

	/**
	 * The check-in date is sent as the "datenum" the server filters by.
	 */
	private void searchHotels(final int type, final String typeName, final String keyword, final String mainLocate) {

		String stayDate = HottelUtil.getReservationFormat(checkInDate);
		requestHotelSearch(type, typeName, stayDate, keyword, mainLocate);
	}

	private void requestHotelSearch(final int type, final String typeName, final String stayDate, final String keyword, final String mainLocate) {
		logger.addLogEntry(this.getClass(), "requestHotelSearchVolley progress show");
		showWaitingDialog();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("datenum", stayDate);

		// The keyword may name several locations joined by ':'. "Seoul:Gangnam" becomes
		// target_loc[0]="seoul" and target_loc[1]="gangnam".
		String[] sts = keyword.split(":");

		if (sts != null) {
			if (sts.length > 0) {
				for (int i = 0; i < sts.length; i++) {
					String keywordTarget = sts[i];

					if ( keywordTarget != null ) {
						keywordTarget = keywordTarget.toLowerCase();
					}

					params.put("target_loc[" + i + "]", keywordTarget);
				}
			}
		}

		 // On success the raw JSON array goes to LocateResultActivity with the current stay. On
		 // error only the wait dialog is closed.
		 JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET,
		 HottelServerApi.getUrlHottelSearchList(), HottelUtil.checkHashMapParams(params), new Response.Listener<JSONArray>(){

		 @Override
		 public void onResponse(JSONArray response) {
		 logger.addLogEntry(MainActivity.this.getClass(),
		 "requestHotelSearchVolley progress hide ");
		 hideWaitingDialog();

		 Intent intent = new Intent(MainActivity.this, LocateResultActivity.class);
		 intent.putExtra("main_locate", mainLocate);
		 intent.putExtra("tag", keyword);
		 intent.putExtra("type", type);
		 intent.putExtra("parent", typeName);
		 intent.putExtra("searchHotel", response.toString());
		 intent.putExtra("search_checkin_date", HottelUtil.getReservationFormat(checkInDate));
		 intent.putExtra("search_checkout_date", HottelUtil.getReservationFormat(checkOutDate));
		 intent.putExtra("search_stay", stayNights);

		 intent.putExtra("payment_coin_amount", hotelData.getHotel().getCoinAmount());

		 startActivity(intent);
		 }
		 }, new Response.ErrorListener() {
		 @Override
		 public void onErrorResponse(VolleyError error) {
		 logger.addLogEntry(MainActivity.this.getClass(), "onErrorResponse " + error.toString());
			 logger.addLogEntry(MainActivity.this.getClass(), "requestHotelSearchVolley1 progress hide ");
			 hideWaitingDialog();
			 }
			 });

		 GlobalApplication.getInstance().addToRequestQueue(request, HottelServerApi.getTagHottelSearchList());
	}

	private void setupBanner(View v) {

		bannerLayout = v.findViewById(R.id.layout_banner);
		viewPager2 = (ViewPager) v.findViewById(R.id.viewpager_event);
		CirclePageIndicator_v2 mCirclePageIndicator = (CirclePageIndicator_v2) v
				.findViewById(R.id.circlepageindicator);

		// The banner pager shows only when the banner flag is non-zero and there is at least one
		// banner; otherwise the whole banner layout is gone.
		if (hotelData.getHotel().getHottelBannerVisible() == 0) {
			bannerLayout.setVisibility(View.GONE);
		} else {
			final ArrayList<PromoLink> promoLinks2 = hotelData.getHotel()
					.getHottelBanners();

			if ( promoLinks2 != null && promoLinks2.size() > 0 ) {

				bannerLayout.setVisibility(View.VISIBLE);
				EventPagerAdapter eventPagerAdapter = new EventPagerAdapter(this, promoLinks2);
				eventPagerAdapter.setOnClickListener(clickListener);
				viewPager2.setAdapter(eventPagerAdapter);

				viewPager2.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// While a finger is down on the pager, the list may not take the gesture,
						// so horizontal swipes stay with the banner. Lifting the finger hands
						// control back. Returning false lets the pager handle the touch as usual.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							listView.requestDisallowInterceptTouchEvent(false);
						} else {
							listView.requestDisallowInterceptTouchEvent(true);
						}
						return false;
					}
				});

				mCirclePageIndicator.setViewPager(viewPager2);
			} else {
				bannerLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets enabled on a view and all its descendants. Only a view whose own id is listed keeps its
	 * state; the listed view's children are still visited and changed unless they are listed too.
	 */
	private void setEnabledByIds(View v, boolean enabled, ArrayList<Integer> ids) {
		if (v != null) {
			boolean passed = false;
			for (Integer id : ids) {
				if (v.getId() == id) {
					passed = true;
					break;
				}
			}

			if (!passed) {
				v.setEnabled(enabled);
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				setEnabledByIds(vg.getChildAt(i), enabled, ids);
			}
		}
	}

	/**
	 * Builds the 11-row table from getKeyInfoList and shows it in a dialog that only closes.
	 */
	private void showKeyInfoDialog(MobileKey key){
		final View keyInfoView = createKeyInfoView(getKeyInfoList(key));
		new AlertDialog.Builder(this)
				.setTitle(R.string.keyInfo)
				.setView(keyInfoView)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				}).create().show();
	}

	/**
	 * Redeems a deep-link coupon for the stored user key. Both success and error clear the pending
	 * code, so each code is tried once. Success shows a confirm dialog under request code 2009.
	 */
	private void requestCouponCode(final String couponCode) {
		String userKey = HottelUtil.getPreference().getStringPreferences("user_key", "");
		VerifyCodeRequest verifyCodeRequest = new VerifyCodeRequest(userKey, couponCode);
		GlobalApplication.getInstance().addToRequestQueue(
				new JsonStringRequest(Request.Method.POST, HottelServerApi.getUrlCoinPromotion(), null, HottelServerApi.getGson().toJson(verifyCodeRequest),
						new Response.Listener<String>() { @Override public void onResponse(String response) {
								deepLinkCouponCode = null;
								AnalyticsTracker.GA_eventTracker(MainActivity.this, getString(R.string.ga_home), "\uc801\ub9bd\ucf54\uc778", "\ucfe0\ud3f0\ucf54\ub4dc\uc785\ub825", couponCode, -1L);
								String title = getString(R.string.dialog_confirm_title_coupone_succeed);
								String desc = getString(R.string.dialog_confirm_desc_coupone_succeed);
								startConfirmDialog(title, null, desc, null, getString(android.R.string.ok), 2009, true, R.drawable.icon_popup_present);
						}
					}, new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error) {
							deepLinkCouponCode = null;
							NetworkResponse response = error.networkResponse;
							if ( response != null ) {
								Logger2.v(Logger2.LogLevel.U, "couponeRequest VolleyError " + response.statusCode);
							}
						}
					}
				),HottelServerApi.getTagCoinPromotion());
	}

	/**
	 * All hotel detail opens go through here. Before opening, the impressions collected while
	 * scrolling are logged and sent. A pending deep-link coupon is forwarded so the detail screen
	 * can apply it.
	 */
	private void openHotelDetail(String hotelId, String checkInDate, String checkOutDate, String fromType) {
		Iterator iterator = impressionParams.entrySet().iterator();
		while  (iterator.hasNext()) {
			Map.Entry pairs = (Map.Entry)iterator.next();
			String key = (String) pairs.getKey();
			String value = (String)pairs.getValue();
			logger.addLogEntry(this.getClass(), "moveHotelDetail key "+key+", value "+value);
		}
		AnalyticsTracker.measureImpression(this, impressionParams, getString(R.string.ga_home));

		Intent intent = new Intent(this, HotelDetailActivity.class);
		intent.putExtra("hotel_id", hotelId);
		if (fromType != null)
			intent.putExtra("ga_from_type", fromType);
		intent.putExtra("ga_from_locate_detail", getString(R.string.hotel_product_impression_home));
		intent.putExtra("search_checkin_date", checkInDate);
		intent.putExtra("search_checkout_date", checkOutDate);
		intent.putExtra("search_stay", stayNights);

		if (deepLinkCouponCode != null && !deepLinkCouponCode.isEmpty()) {
			intent.putExtra("deep_link_coupone_code", deepLinkCouponCode);
		}
		startActivity(intent);
	}

	/**
	 * Closes the overlay first, then sends the keyword search with the current check-in date in
	 * the request's third argument.
	 */
	private void startSearch(ArrayList<Hotel> keywordList, final String searchKeyword) {
		setSearchView(false);
		requestInitialSearch(keywordList, searchKeyword, HottelUtil.getReservationFormat(checkInDate));
	}

	private void requestInitialSearch(ArrayList<Hotel> keywordList, final String searchKeyword, final String firstHotelCd) {
		logger.addLogEntry(this.getClass(), "requestInitialSearchVolley progress show");
		showWaitingDialog();

		String deviceId = HottelUtil.getPreference().getStringPreferences("user_key", "");
		// The request carries the user key and the chosen hotels. Its hotel id list is also passed
		// to InitialResultActivity as "keywords".
		final HotelListRequest hotelListRequest = new HotelListRequest(deviceId, keywordList, firstHotelCd);
		GsonRequest<DailyHotelList> jsonObjectRequest = new GsonRequest<DailyHotelList>(Request.Method.POST,
				HottelServerApi.getUrlSearchKeyword(), DailyHotelList.class, null, null, HottelServerApi.getGson().toJson(hotelListRequest),
				new Response.Listener<DailyHotelList>() {
					@Override
					public void onResponse(DailyHotelList response) {
						logger.addLogEntry(MainActivity.this.getClass(), "requestInitialSearchVolley progress hide ");
						hideWaitingDialog();
						setSearchView(false);
						Intent intent = new Intent(getApplicationContext(), InitialResultActivity.class);
						intent.putExtra("mode", "keyword");
						intent.putExtra("searchHotel", HottelServerApi.getGson().toJson(response));
						intent.putExtra("searchKeyword", searchKeyword);
						intent.putExtra("keywords", hotelListRequest.getHotelIdList());

						intent.putExtra("search_checkin_date", HottelUtil.getReservationFormat(checkInDate));
						intent.putExtra("search_checkout_date", HottelUtil.getReservationFormat(checkOutDate));
						intent.putExtra("search_stay", stayNights);
						intent.putExtra("payment_coin_amount", hotelData.getHotel().getCoinAmount());
						startActivity(intent);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				logger.addLogEntry(MainActivity.this.getClass(), "onErrorResponse "+error.toString());
				logger.addLogEntry(MainActivity.this.getClass(), "requestInitialSearchVolley1 progress hide ");
				hideWaitingDialog();
			}
		});
		GlobalApplication.getInstance().addToRequestQueue(jsonObjectRequest, HottelServerApi.getTagHottelSearchKeyword());
	}

	/**
	 * Rebuilds the shared list for the current tab. HOTEL gets the full header and hotel adapter,
	 * CATEGORY swaps the list for the area pager, and MENU gets a short header and the menu
	 * adapter. isAnimation false snaps the check-in strip into place.
	 */
	private void setupListView(boolean isAnimation) {
		listView = (ObservableListView) findViewById(R.id.recycler_view);
		// Removing the old header first keeps header views from piling up, since each call adds a
		// new one.
		if (headerView != null)
			listView.removeHeaderView(headerView);
		listView.setScrollViewCallbacks(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}

			// once scrolling stops, remember the hotels that are on screen for impression tracking
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Scroll state 0 means the list has stopped. Each visible child is mapped to its
				// adapter item and stored for impression tracking.
				if(scrollState == 0 && listView != null) {
					int lastItem = listView.getChildCount() - 1;
					for (int i=0; i<=lastItem; i++)
					{
						View vv = view.getChildAt(i);
						int pos = listView.getPositionForView(vv);

						int header = listView.getHeaderViewsCount();
						logger.addLogEntry(MainActivity.this.getClass(), "onScrollStateChanged header "+header);
						// With a header, list position 0 is the header and is skipped, so visible
						// position 4 maps to adapter item 3.
						if (header > 0) {
							if (pos <= 0)
								continue;
							pos--;
						}
						// With no hotel adapter, the loop ends at once and nothing is recorded.
						if (hotelAdapter == null)
							return;
						if (pos < hotelAdapter.getCount()) {
							Hotel2 hotel2 = hotelAdapter.getItem(pos);
							if (hotel2 != null) {
								logger.addLogEntry(MainActivity.this.getClass(), "onScrollStateChanged "+hotel2.getName());
								impressionParams.put(hotel2.getId(), hotel2.getName());
							}
						}
					}
				}
			}
		});

		swipeRefresh = (CustomSwipeToRefresh) findViewById(R.id.swipe_refresh);

		if (currentTab2 == MainTab.HOTEL) {
			viewPager.setAdapter(null);
			layoutCategory.setVisibility(View.GONE);
			headerView = getLayoutInflater().inflate(R.layout.view_viewpager_header_mid, null);
			listView.addHeaderView(headerView);

			bindPicksTitle(headerView);
			setupBanner(headerView);
			setupHotdeal(headerView);
			bindRocketDeal(headerView);
			bindMapButtons(headerView);
			hotelAdapter = new HotelListAdapter2(this, hotelList, hotelData.getHotel().getCoinAmount(), hotelData.getHotel().getAreaList());
			listView.setAdapter(hotelAdapter);
			hotelList.clear();
			swipeRefresh.setEnabled(true);
			swipeRefresh.setColorSchemeResources(R.color.hottel_color, android.R.color.holo_green_light,
					android.R.color.holo_orange_light, android.R.color.holo_red_light);
			int action_bar = getResources().getDimensionPixelSize(R.dimen.height_toolbar_checkinview);
			int swipe_margin = getResources().getDimensionPixelSize(R.dimen.height_swipe_refresh_circle);
			// The refresh circle starts just above the bottom of the check-in strip and pulls down
			// a further 120 px.
			swipeRefresh.setProgressViewOffset(false, action_bar - swipe_margin, action_bar - swipe_margin + 120);

			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// The built-in spinner stops at once, because reloadData shows its own wait
					// dialog.
					swipeRefresh.setRefreshing(false);
					reloadData(false);
				}
			});
			animateToolbarUp();
			headerExpanded = true;
			// When data has loaded but no hotels came back, the EmptyAdapter replaces the list and
			// clicks are unbound. This does not happen when the countdown fragment already shows
			// the empty state.
			if (!waitingForData) {
				if (hotelAdapter.getCount() < 1) {
					if (!emptyStateShown) {
						listView.setAdapter(new EmptyAdapter(this));
						headerView.findViewById(R.id.imageview).setVisibility(View.GONE);
						listView.setOnItemClickListener(null);
						hotelAdapter.setOptionClickListener(null);
					}
				} else {
					listView.setOnItemClickListener(itemClickListener);
					hotelAdapter.setOptionClickListener(clickListener);
				}
			}
		}
		else if (currentTab2 == MainTab.CATEGORY) {
			btnDomestic.setOnClickListener(clickListener);
			btnForeign.setOnClickListener(clickListener);
			btnDomestic.setSelected(true);
			btnForeign.setSelected(false);
			// hotelAdapter exists only once an earlier HOTEL setup has built it.
			if (hotelAdapter != null)
				hotelAdapter.removeAll();
			listView.setAdapter(null);
			swipeRefresh.setEnabled(false);
			// A new CategoryPagerAdapter is set each time the tab opens, starting on the domestic
			// page.
			viewPager.setAdapter(new CategoryPagerAdapter(getSupportFragmentManager()));
			viewPager.setCurrentItem(0);
			viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
				@Override
				public void transformPage(View page, float position) {
				}
			});
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					if (position == 0) {
						btnDomestic.setSelected(true);
						btnForeign.setSelected(false);
					} else {
						btnDomestic.setSelected(false);
						btnForeign.setSelected(true);
						// The first visit to the foreign page records "show_guide_foreign" and
						// hides its "new" badge for good.
						if (!HottelUtil.getPreference().getBooleanPreferences("show_guide_foreign", false)) {
							HottelUtil.getPreference().setPreferences("show_guide_foreign", true);
							findViewById(R.id.badge_new_foreign).setVisibility(View.GONE);
						}
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			viewPager.setPageMargin(30);
			layoutCategory.setVisibility(View.VISIBLE);
			if (!isAnimation) {
				positionCheckinView();
				headerExpanded = true;
			}
		} else {
			viewPager.setAdapter(null);
			layoutCategory.setVisibility(View.GONE);
			if (hotelAdapter != null)
				hotelAdapter.removeAll();
			listView.setOnItemClickListener(null);
			if (hotelAdapter != null)
				hotelAdapter.setOptionClickListener(null);
			// The menu tab uses a short empty header so its rows start below the toolbar.
			headerView = getLayoutInflater().inflate(R.layout.view_empty_header_short, null);
			listView.addHeaderView(headerView);
			MenuAdapter menuAdapter = new MenuAdapter(this);
			listView.setAdapter(menuAdapter);
			menuAdapter.setMenuItemListener(menuItemClickListener);
			menuAdapter.setBtnListener(clickListener);
			swipeRefresh.setEnabled(false);
			if (!isAnimation) {
				positionCheckinView();
				headerExpanded = true;
			}
		}
	}

	// shows or hides the guide bubble for the current step (1: check-in, 2: map, 3: tab)
	private void showGuideBubble(final boolean show, boolean holdGuide) {
		// Steps outside 1 to 3, including 4 once the guide is finished, make this a no-op.
		if (bubbleOrder <1 || bubbleOrder > 3)
			return;

		if (show) {
			guideOverlay.setVisibility(View.VISIBLE);
			guideOverlay.setClickable(true);
			guideOverlay.setOnClickListener(clickListener);
			CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(
					CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
			// Step 2 points at the map button from the top right. Step 1 sits under the check-in
			// strip, and step 3 sits above the tab bar.
			if (bubbleOrder == 2) {
				guideBubble.setBackgroundResource(R.drawable.bg_guide_right);
				guideArrow.setVisibility(View.VISIBLE);
				int toolbar_height = getResources().getDimensionPixelSize(R.dimen.height_toolbar);
				int margin = getResources().getDimensionPixelSize(R.dimen.margin_8);
				lp.topMargin = toolbar_height + margin;
				lp.rightMargin = margin;
				lp.gravity = Gravity.RIGHT | Gravity.TOP;
				countText.setText(R.string.guide_bubble_map);
			}else if (bubbleOrder == 1) {
				guideBubble.setBackgroundResource(R.drawable.bg_guide_center);
				guideArrow.setVisibility(View.GONE);
				int margin = getResources().getDimensionPixelSize(R.dimen.margin_8);
				lp.topMargin = getResources().getDimensionPixelSize(R.dimen.height_toolbar_checkinview) + margin;
				lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				countText.setText(R.string.guide_bubble_checkin);
			} else if (bubbleOrder == 3) {
				guideBubble.setBackgroundResource(R.drawable.bg_guide_center_down);
				guideArrow.setVisibility(View.GONE);
				int margin = getResources().getDimensionPixelSize(R.dimen.margin_8);
				lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.height_menutab_bottom) + margin;
				lp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
				countText.setText(R.string.guide_bubble_tab);
				// Showing step 3 already marks the guide as done, so requestUserInfo will not
				// start it again on a later load.
				HottelUtil.getPreference().setPreferences("show_guide_v040012", true);
			}
			guideBubble.setLayoutParams(lp);
			guideBubble.setVisibility(View.VISIBLE);
		} else {
			// Any hide, including the one on each tab change, advances the step below, so
			// switching tabs also moves the guide on.
			guideOverlay.setVisibility(View.GONE);
			guideOverlay.setClickable(false);
			guideOverlay.setOnClickListener(null);
		}

		Animation scaleAnimation;
		Animation alphaAnimation;
		if (show) {
			alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			// The scale pivot matches where each bubble points: the top-right corner for step 2,
			// the top center for step 1 and the bottom center for step 3.
			if (bubbleOrder ==2)
				scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,
						1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			else if (bubbleOrder ==1)
				scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,
						0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
			else
				scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,
						0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
		} else {
			alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			if (bubbleOrder ==2)
				scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF,
						1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			else if (bubbleOrder ==1)
				scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF,
						0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
			else
				scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 1.0f);
		}
		AnimationSet animation = new AnimationSet(true);
		animation.addAnimation(scaleAnimation);
		animation.addAnimation(alphaAnimation);
		if (show)
			animation.setInterpolator(new OvershootInterpolator());
		else
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setDuration(200);
		// setFillAfter keeps the bubble at the end of the animation; a hidden one is also set GONE
		// when its animation ends.
		animation.setFillAfter(true);
		guideBubble.startAnimation(animation);

		if (!show) {
			// The new step is stored at once, so a restart continues from the next bubble.
			bubbleOrder++;
			HottelUtil.getPreference().setPreferences("show_guide_bubble_order", bubbleOrder);

			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					guideBubble.setVisibility(View.GONE);
				}
			});
		}

		// after hiding a bubble, show the next one unless told to hold
		if (!show && !holdGuide) {
			// The 300 ms delay lets the 200 ms hide animation finish before the next bubble grows
			// in.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showGuideBubble(true, false);
				}
			}, 300);
		}
	}

	private void animateToolbarTranslation(float destTranslationY) {
		// Returns at once when the toolbar is already at the target, so repeated scroll events do
		// not restart the animation.
		if (ViewHelper.getTranslationY(toolbar) == destTranslationY) {
			return;
		}

		ValueAnimator toolbarAnimator = ValueAnimator.ofFloat(ViewHelper.getTranslationY(toolbar), destTranslationY).setDuration(300);
		toolbarAnimator.setInterpolator(new DecelerateInterpolator());
		toolbarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				float translationY = (Float) animator.getAnimatedValue();
				ViewHelper.setTranslationY(toolbar, translationY);
				ViewHelper.setTranslationY(checkinView, translationY);
			}
		});

		toolbarAnimator.start();
	}

	/**
	 * The rows appear in the order added; null values are turned into "none" by createKeyInfoView.
	 */
	private List<Pair<String, String>> getKeyInfoList(final MobileKey key) {
		List<Pair<String, String>> keyInfoList = new ArrayList<>(11);

		keyInfoList.add(Pair.create(getString(R.string.keyInfoIdentifier), key.getIdentifier().value()));
		keyInfoList.add(Pair.create(getString(R.string.keyInfoExternalId), key.getExternalId()));
		keyInfoList.add(Pair.create(getString(R.string.keyInfoLabel), key.getLabel()));
		keyInfoList.add(Pair.create(getString(R.string.keyInfoType), key.getType()));
		keyInfoList.add(Pair.create(getString(R.string.keyInfoCardTechnology), getTechnologyName(key.getCardTechnology())));
		keyInfoList.add(Pair.create(getString(R.string.keyInfoIssuer), key.getIssuer()));
		keyInfoList.add(Pair.create(getString(R.string.keyInfoCardNumber), key.getCardNumber()));
		String infoValidFrom = DateUtils.formatDateTime(this, key.getBeginDate().getTime().getTime(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
		keyInfoList.add(Pair.create(getString(R.string.keyInfoValidFrom), infoValidFrom));

		String infoValidTo = DateUtils.formatDateTime(this, key.getEndDate().getTime().getTime(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
		keyInfoList.add(Pair.create(getString(R.string.keyInfoValidTo), infoValidTo));

		keyInfoList.add(Pair.create(getString(R.string.keyInfoConfigurationUrl), key.getConfigurationURL()));
		keyInfoList.add(Pair.create(getString(R.string.keyInfoReadbackUrl), key.getReadbackURL()));

		return keyInfoList;
	}

	/**
	 * Built with the custom service class. onPause and onResume pause and resume it, and onResume
	 * passes it the current intent.
	 */
	private void initRecoIntelligence() {
		recoIntelligence = RECOIntelligence.getInstance(getApplicationContext(),
				CustomRecoIntelligenceService.class, "YOUR_RECO_API_KEY");
	}

	private void setupHotdeal(View mainLayout) {
		hotdealLayout = mainLayout.findViewById(R.id.layout_hotdeal);
		RecyclerView hotdealRecyclerView = (RecyclerView) mainLayout.findViewById(R.id.hotdeal_recycler_view);
		// Hot deals are shown only when HottelUtil.compareDate accepts the check-in date against
		// today; otherwise the section is hidden.
		boolean checkDate = HottelUtil.compareDate(checkInDate, HottelUtil.getToday().getTime());
		if(!checkDate){
			hotdealLayout.setVisibility(View.GONE);
			return;
		}

		ArrayList<String> hotdealHotelList = hotelData.getHotel().getHotdealList();
		if(hotdealHotelList != null && hotdealHotelList.size() > 0){

			ArrayList<Hotel2> tempList = new ArrayList<>();
			// Hot deal ids with no matching hotel are skipped. The section still shows when ids
			// were listed, even if none of them matched.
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
			// Nested scrolling is turned off so the horizontal list does not take vertical scrolls
			// from the page list.
			hotdealRecyclerView.setNestedScrollingEnabled(false);
		} else {
			hotdealLayout.setVisibility(View.GONE);
		}
	}

	private void reloadData(final boolean errorExists) {
		logger.addLogEntry(getClass(), "reloadData " + errorExists);
		logger.addLogEntry(getClass(), "reloadData progress show " + errorExists);
		// Makes sure preferences exist, since this can run from onCreate before anything else.
		// errorExists is passed on as requestHotelList's first flag.
		HottelUtil.createPreference(this);
		requestHotelList(errorExists);

	}

	/**
	 * Loads the user's profile, reservations and today's key stays into HotelManager and decides
	 * whether the key sheet is needed. With reload set, the finally block runs handlePendingAction
	 * and loadData(first) on every parsed path. The null-response path and the error path also run
	 * them.
	 */
	private void requestUserInfo(final boolean first, final boolean reload) {
		logger.addLogEntry(getClass(), "requestUserInfoVolley first " + first + ", reload " + reload);
		String key = HottelUtil.getPreference().getStringPreferences("user_key", "");
		HashMap<String, String> params = new HashMap<>();
		params.put("user_key", key);

		String url = HottelServerApi.getUrlUserInformation();
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, HottelUtil.checkHashMapParams(params),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// A null or unparsable response still lets pending links run and the list
						// load, just without fresh user data.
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
								// Without a HotelManager, the hotel list is fetched again and
								// returns; finally still runs the pending action and loadData
								// before that fetch completes.
								if(instance == null){
									requestHotelList(first);
									return;
								}
								// The review popup is skipped while a deep-link hotel is waiting,
								// so the two screens do not compete.
								if(deepLinkCheckin == null && room.getReviewPopupList() != null && room.getReviewPopupList().size() > 0){
									PurchaseItem purchaseItem = (PurchaseItem) room.getReviewPopupList().get(0);
									if(purchaseItem.getHotelId() != null && purchaseItem.getpKey() != null && purchaseItem.getHotelName() != null) {
										String tryFromMain = HottelUtil.getPreference().getStringPreferences("review_try_from_main", null);
										// "review_try_from_main" holds the purchase key already
										// offered, so the same stay is never prompted twice from
										// here.
										if (tryFromMain == null || !tryFromMain.equalsIgnoreCase(purchaseItem.getpKey())) {
											if (purchaseItem.getCheckout_TS() > 0) {
												Calendar checkOutCalendar = Calendar.getInstance();
												checkOutCalendar.setTimeInMillis(purchaseItem.getCheckout_TS());
												Calendar today = HottelUtil.getToday();
												// The review dialog opens only after the stay's
												// check-out time has passed; a check-out timestamp
												// of 0 or less never qualifies.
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
								// HotelManager gets the user information, today's key stays and
								// the has-hotel flag that the key card and menu read later.
								instance.setUserInformation(room.getUserInformation());
								instance.setRocketToday(room.getRocketTodayList());
								instance.setHasHotel(room.hasHotelRoom());
								if(instance.getUserInformation() != null) {
									int purchaseCount = instance.getUserInformation().getPurchaseCount();
									int lastInviteCount = instance.getUserInformation().getInviteCount();
									HottelUtil.getPreference()
											.setPreferences("preference_purchase_count", purchaseCount);
									HottelUtil.getPreference()
											.setPreferences("preference_invite_count", lastInviteCount);
								}

								String userCreatedTime = room.getUserInformation() != null ? room.getUserInformation().getTimeCreated() : null;
								String lastPurchase = room.getUserInformation() != null ? room.getUserInformation().getLastPurchase() : null;
								long createdMillisec = 0;
								long lastPurchaseMillisec = 0;
								Calendar userCreatedCalendar = Calendar.getInstance();
								// Dates are parsed as "yyyy-MM-dd". A missing or unparsable date
								// stores 0, and handlePendingAction then drops any coupon.
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
								if(userCreatedTime != null && !userCreatedTime.isEmpty()) {
									try {
										Date date = simpleDateFormat.parse(userCreatedTime);
										userCreatedCalendar.setTime(date);
										createdMillisec = userCreatedCalendar.getTimeInMillis();
										Logger2.e(Logger2.LogLevel.P, "request user : created " + date);
									} catch (java.text.ParseException e) {
										e.printStackTrace();
									}
								}
								if(lastPurchase != null && !lastPurchase.isEmpty()) {
									try {
										Date date = simpleDateFormat.parse(lastPurchase);
										userCreatedCalendar.setTime(date);
										lastPurchaseMillisec = userCreatedCalendar.getTimeInMillis();
										Logger2.e(Logger2.LogLevel.P, "request user : lastPur " + date);
									} catch (java.text.ParseException e) {
										e.printStackTrace();
									}
								}

								HottelUtil.getPreference().setPreferences("preference_user_created", createdMillisec);
								HottelUtil.getPreference().setPreferences("preference_last_purchase", lastPurchaseMillisec);

								// Recomputed on every response, so a stay that has ended turns the
								// key UI off at the next refresh.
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
										// A stay needs the key service when its status is under
										// 300, not 230, and its check-out has not passed; one such
										// stay is enough.
										if (status < 300 && status != 230 && !today.after(checkout)) {
											bleRequired = true;
										}
										// Stays with status 101 or below contribute their check-in
										// and check-out timestamps for the payment-finish
										// broadcast below.
										if (status <= 101 && !today.after(checkout)) {
											array1.addAll(rocketEntity.getCheckinout_TS());
										}
									}
									if (bleRequired) {
										if (first)
											checkBlePermissions();
										showBottomSheet();
										// Only the first time in this activity is the sheet
										// expanded automatically, 200 ms after it is shown.
										if (!bottomSheetShown)
											bottomSheet.postDelayed(new Runnable() {
												@Override
												public void run() {
													BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
													if (behavior != null) {
														if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
															behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
													}
												}
											}, 200);
										bottomSheetShown = true;
										// With at least two timestamps collected, the first two
										// are broadcast as check-in and check-out. For a single
										// status-100 stay that is its own pair.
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
									// No stays today also stops the BLE scan service.
									Intent intent = new Intent(MainActivity.this, BleScanServiceImpl.class);
									stopService(intent);
								}

							}catch (JsonSyntaxException e){
								// a malformed response is finished like any other below
							}finally {
								// runs on every path, also after the early returns above
								handlePendingAction();

								if(reload)
									loadData(first);

								// Sent only on the first load and only when a start time was
								// recorded; the duration is then reset so it is reported once.
								if(first && AnalyticsTracker.LATEST_TIME_APP_LOADING != 0) {
									long APP_LOADING_GA = TimeUnit.MILLISECONDS.toSeconds(AnalyticsTracker.getDuration_GA_AppLoading());
									AnalyticsTracker.GA_eventTracker(MainActivity.this,
											getString(R.string.ga_home),
											"앱실행", "메인로딩", AnalyticsTracker.GA_STRING_EMPTY,
											APP_LOADING_GA);
									AnalyticsTracker.init_duration_GA_AppLoading();
								}
								// The guide starts from its stored step until step 3 has been
								// shown once.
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
						handlePendingAction();
						if(reload)
							loadData(first);
					}
				});
		// Each try waits up to 2500 ms and is retried twice with the same timeout, so the request
		// takes up to three tries.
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
			// On Android 6 and later, location permission is asked about first (dialog 2004). Only
			// once it is granted is Bluetooth being off reported (dialog 2001). Older versions
			// check Bluetooth only.
			if (locationPermission != PackageManager.PERMISSION_GRANTED && bleRequired)
				showDialog(R.string.dialog_title_gps_perm, R.string.dialog_desc_gps_perm, android.R.string.ok, DIALOG_BUTTON_GPS_PERM, true);
			else if(locationPermission == PackageManager.PERMISSION_GRANTED && bleRequired && !HottelUtil.checkBluetoothOn())
				showDialog(R.string.dialog_title_bluetooth, R.string.dialog_desc_bluetooth, R.string.dialog_btn_bluetooth, DIALOG_BUTTON_BLUETOOTH, false);
		} else if(bleRequired && !HottelUtil.checkBluetoothOn()) {
			showDialog(R.string.dialog_title_bluetooth, R.string.dialog_desc_bluetooth, R.string.dialog_btn_bluetooth, DIALOG_BUTTON_BLUETOOTH, false);
		}
	}

	private void bindRocketDeal(View decorView) {

		// This field holds the rocket deal section; it is hidden when no listed hotel is found.
		errorView = decorView.findViewById(R.id.layout_rocketdeal);

		ArrayList<String> rocketList = hotelData.getHotel().getRocketList();
		if (rocketList != null && rocketList.size() > 0) {
			ArrayList<Hotel2> rockets = new ArrayList<>();

			for (String hotelId : rocketList) {
				Hotel2 item = hotelData.getHotel().findHotelSimple(hotelId);
				if (item != null)
					rockets.add(item);
			}

			if (!rockets.isEmpty()) {
				errorView.setVisibility(View.VISIBLE);

				// Only the first hotel on the rocket list that is found is shown in the card.
				Hotel2 hotelItem = rockets.get(0);
				TextView nameText = (TextView) decorView.findViewById(R.id.textview_name_rocket);
				TextView addressText = (TextView) decorView.findViewById(R.id.textview_address_rocket);
				TextView discountText = (TextView) decorView.findViewById(R.id.textview_discount_ratio_rocket);
				TextView priceText = (TextView) decorView.findViewById(R.id.textview_price_rocket);
				ImageView imageView = (ImageView) decorView.findViewById(R.id.imageview_rocket);

				View tagLayout = decorView.findViewById(R.id.layout_rocketdeal_tag);

				View moreBtn = decorView.findViewById(R.id.layout_rocket_card);
				moreBtn.setTag(hotelItem);
				moreBtn.setOnClickListener(clickListener);

				View detailBtn = decorView.findViewById(R.id.layer_btn_rocket_detail);
				detailBtn.setOnClickListener(clickListener);

				nameText.setText(hotelItem.getName());
				addressText.setText(hotelItem.getDisplayAddress());
				long discount = hotelItem.getDiscountRatio();
				// A negative discount ratio is shown as 0.
				discountText.setText(getString(R.string.hotel_discount_ratio, hotelItem.getDiscountRatio() < 0 ? 0 : discount));
				priceText.setText(getString(R.string.hotel_price_unit, hotelItem.getPrice()));

				Glide.with(getApplicationContext()).load("http://img.lodging.example/uploads/" + hotelItem.getHorizonImage())
						.placeholder(R.drawable.img_loading_photo_card)
						.crossFade()
						.centerCrop()
						.into(imageView);

				if (hotelItem.isRocketCheckin()) {
					tagLayout.setVisibility(View.VISIBLE);
					TextView rocketTagText = (TextView) decorView.findViewById(R.id.textview_rocketdeal_tag);
					// The tag text gets a trailing space and is both bold and italic over its full
					// length.
					SpannableString tagText = new SpannableString(getString(R.string.seos_service_title) + " ");
					tagText.setSpan(new StyleSpan(Typeface.BOLD), 0, tagText.length(), 0);
					tagText.setSpan(new StyleSpan(Typeface.ITALIC), 0, tagText.length(), 0);
					rocketTagText.setText(tagText);
				} else {
					tagLayout.setVisibility(View.GONE);
				}

			} else {
				errorView.setVisibility(View.GONE);
			}
		} else {
			errorView.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills hotelList from today's content using the current HotelManager. Without a manager, an
	 * ErrorFragment covers the list and later asks for a reload. Without hotels, a
	 * CountdownFragment covers it. textUpdate chooses a full content rebuild over a home-list
	 * refresh.
	 */
	private void loadData(boolean textUpdate) {

		logger.addLogEntry(getClass(), "loadData " + textUpdate);
		// Both lists are cleared first so a reload never appends to the previous data.
		hotelList.clear();
		categoryItems2.clear();

		hotelData = com.elterio.me.hottel.data.HotelManager.getInstance();
		if (hotelData == null) {
			FragmentManager fm = getSupportFragmentManager();
			ErrorFragment fragment = new ErrorFragment();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.layout_wait, fragment);
			ft.commit();
			waitingForData = true;

		} else {
			waitingForData = false;
			FragmentManager fm = getSupportFragmentManager();
			// A countdown left from an earlier empty state is removed once data exists.
			CountdownFragment frag = (CountdownFragment) fm.findFragmentByTag(CountdownFragment.class.getName());
			if (frag != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(frag);
				ft.commit();
			}

			HomeData2 data = hotelData.getHotel();

			if (data.hasHotelList()) {
				emptyStateShown = false;
				for (ContentItem item : data.getToday().getContentList()) {
					if (item.isHotel()) {
						Hotel2 hotelItem = data.findHotelSimple(item.getId());
						if (hotelItem != null)
							hotelList.add(hotelItem);
					}
				}

				// The server's popup flag moves popupState to 2 and shows the event popup.
				if (hotelData.getHotel().showPopup()) {
					popupState = 2;
					showEventPopup();
				}

			} else {
				emptyStateShown = true;

				FragmentManager fm1 = getSupportFragmentManager();
				CountdownFragment frag1 = new CountdownFragment();
				FragmentTransaction ft1 = fm1.beginTransaction();
				ft1.add(R.id.layout_wait, frag1, CountdownFragment.class.getName());
				ft1.commit();
				waitingForData = true;
			}

			// A first load rebuilds dates, the list for the current tab and search. A later load
			// only rebuilds the home list, and only when that tab is showing.
			if (textUpdate) {
				reloadContent();
			} else {
				if (currentTab2 == MainTab.HOTEL)
					setupHotelList();
			}
		}
	}

	/**
	 * Dates must be fixed before setupListView, because the header and hot deals read checkInDate.
	 */
	private void reloadContent() {
		updateStayDateText();
		setupListView(true);
		setupSearch();
	}

	private void bindMapButtons(View decorView) {
		View btn = decorView.findViewById(R.id.btn_choose_search_map);
		btn.setOnClickListener(clickListener);

		btn = decorView.findViewById(R.id.btn_choose_nearby_map);
		btn.setOnClickListener(clickListener);
	}

	/**
	 * Opens or closes the search overlay. Opening fetches the keyword index when it is missing or
	 * empty, forces the keyboard up and hides the key sheet. Closing clears the text, which brings
	 * back the recommendations, and shows the sheet again.
	 */
	private void setSearchView(boolean visible) {
		logger.addLogEntry(getClass(), "setSearchView " + visible);
		View searchView = findViewById(R.id.layout_search);
		if (visible) {

			// The three branches share one action: fetch the keyword index when there is none, or
			// when its keyword is null or empty.
			if (listAdapter == null) {
				logger.addLogEntry(getClass(), "setSearchView1 progress show " + visible);
				showWaitingDialog();
				requestSearchKeyword(true);
			} else if (listAdapter.getKeyword() == null) {
				logger.addLogEntry(getClass(), "setSearchView2 progress show " + visible);
				showWaitingDialog();
				requestSearchKeyword(true);
			} else if (listAdapter.getKeyword().isEmpty()) {
				logger.addLogEntry(getClass(), "setSearchView3 progress show " + visible);
				showWaitingDialog();
				requestSearchKeyword(true);
			}

			searchEditText.setHint(R.string.hero_search_initial);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
			isMapVisible = true;

			searchView.setVisibility(View.VISIBLE);
			searchBackground.setBackgroundColor(getResources().getColor(R.color.guide_background));
			searchBackground.setVisibility(View.VISIBLE);

			expandedHeader.setAlpha(1.0f);
			expandedHeader.setVisibility(View.VISIBLE);

			if (bleRequired)
				bottomSheet.setVisibility(View.GONE);
		} else {
			searchEditText.clearFocus();
			// Clearing the text fires afterTextChanged with an empty string, which puts the
			// recommendation list back.
			searchEditText.setText("");
			searchEditText.setHint(R.string.hero_search);
			isMapVisible = false;

			searchView.setVisibility(View.GONE);
			searchBackground.setVisibility(View.GONE);
			expandedHeader.setVisibility(View.GONE);
			if (bleRequired)
				bottomSheet.setVisibility(View.VISIBLE);

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

		}
	}

	/**
	 * Registers this device for push under three channels: "global", the user's key and the device
	 * token. A failed save is retried after 300 ms up to three times, and either way the customer
	 * record is saved afterwards.
	 */
	private void registerInstallation() {
		// push를 받을 디바이스를 등록
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		logger.addLogEntry(getClass(), "installation  " + installation.getString("deviceToken"));

		String device_token = installation.getString("deviceToken");
		String login = HottelUtil.getPreference().getStringPreferences("user_key", "");
		installation.put("user_key", login);

		ArrayList channels = new ArrayList<>();
		channels.add("global");
		channels.add("private_" + login);
		channels.add("private_" + device_token);

		installation.put("channels", channels);
		installation.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e != null) {
					requestCode++;
					// requestCode counts failures, so failures 1 to 3 retry and the fourth resets
					// it and moves on; four attempts in all.
					if (requestCode < 4) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								registerInstallation(); // 등록하지 못하면, 다시 한번 등록을 시도한다. 3번까지 재시도한다.
							}
						}, 300);
					} else {
						requestCode = 0;
						saveParseCustomer();
					}
				} else {
					requestCode = 0;
					saveParseCustomer();
				}
			}
		});
	}

	private void bindPicksTitle(View decorView) {
		String name = HottelUtil.getPreference().getStringPreferences("user_name", "");
		// A stored name of "undefined" is treated like no name, leaving the default title.
		if (!name.isEmpty() && !name.equals("undefined")) {
			TextView subtitleText = (TextView) decorView.findViewById(R.id.textview_hottel_picks_name);
			subtitleText.setText(String.format(getString(R.string.hottel_picks_title), name));
		}
	}

	/**
	 * Fetches the home data. With first, no date is sent and the stay is reset to today and
	 * tomorrow when the answer comes. Otherwise the current check-in is sent and defaults to
	 * today. Success rebuilds HotelManager and continues with place keywords and
	 * requestUserInfo(first, true), which loads the list.
	 */
	private void requestHotelList(final boolean first) {
		logger.addLogEntry(getClass(), "requestHotelVolley progress first " + first);
		showWaitingDialog();

		String userKey = HottelUtil.getPreference().getStringPreferences("user_key", "");

		String category = null;

		LocationRequest2 locationInfo;

		if (first) {
			locationInfo = new LocationRequest2(userKey, category);
		} else {
			if (checkInDate == null) {
				if (HottelUtil.getPreference() == null) {
					HottelUtil.createPreference(MainActivity.this);
				}
				checkInDate = HottelUtil.getToday().getTime();

				Calendar output = Calendar.getInstance();
				output.setTime(checkInDate);
				// Setting DATE to one past the end of a month rolls over: 31 January plus one
				// gives 1 February.
				output.set(Calendar.DATE, output.get(Calendar.DATE) + 1);
				checkOutDate = output.getTime();
			}

			locationInfo = new LocationRequest2(userKey, (android.location.Location) null, HottelUtil.getReservationFormat(checkInDate));
		}

		GsonRequest<HomeData2> request = new GsonRequest<>(Request.Method.POST, HottelServerApi.getUrlHottelList(), HomeData2.class, null, null, HottelServerApi.getGson().toJson(locationInfo), new Response.Listener<HomeData2>() {
			@Override
			public void onResponse(HomeData2 response) {
				hideWaitingDialog();
				logger.addLogEntry(getClass(), "requestHotelVolley SUCCESS");
				// The whole HotelManager is replaced from the response before anything reads
				// hotelData again.
				hotelData = com.elterio.me.hottel.data.HotelManager.createInstance(MainActivity.this, response);

				HottelUtil.saveTimeSyncGap(response.getTimeSync());

				if (first) {
					if (HottelUtil.getPreference() == null) {
						HottelUtil.createPreference(MainActivity.this);
					}
					checkInDate = HottelUtil.getToday().getTime();

					Calendar output = Calendar.getInstance();
					output.setTime(checkInDate);
					output.set(Calendar.DATE, output.get(Calendar.DATE) + 1);
					checkOutDate = output.getTime();

					// The invite id is sent only on a first load, and only when one came from an
					// invite link.
					if (inviteUserId != null) {
						requestInviteInfo();
					}
				} else {
					updateStayDateText();
				}
				requestPlaceKeywords();
				requestUserInfo(first, true);

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				logger.addLogEntry(MainActivity.this.getClass(), "requestHotelVolley progress hide " + first);
				hideWaitingDialog();
				logger.addLogEntry(MainActivity.this.getClass(), "hotelRequest VolleyError " + error.toString());
				Toast.makeText(MainActivity.this, getString(R.string.error_network) + System.getProperty("line.separator") + error.toString(), Toast.LENGTH_SHORT).show();
			}
		});

		request.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1.0f));
		GlobalApplication.getInstance().addToRequestQueue(request, HottelServerApi.getTagHottelList());
	}

	/**
	 * Sends the user id from the invite link to the server together with this user's key. The id
	 * is cleared once the server has taken it, so it is sent again on a later load until then.
	 */
	private void requestInviteInfo() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_key", HottelUtil.getPreference().getStringPreferences("user_key", ""));
		params.put("invite_user_id", inviteUserId);

		JsonStringRequest inviteRequest = new JsonStringRequest(Request.Method.POST,
				HottelServerApi.getUrlInviteInfo(), null, HottelServerApi.getGson().toJson(params),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Only a successful answer clears the id; an error leaves it to be sent on
						// the next first load.
						inviteUserId = null;
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						logger.addLogEntry(MainActivity.this.getClass(), "inviteRequest VolleyError " + error.toString());
					}
				});
		GlobalApplication.getInstance().addToRequestQueue(inviteRequest, HottelServerApi.getTagInviteInfo());
	}

	/**
	 * Creates or updates the customer record for this user key with the profile stored in
	 * preferences. A query error is only logged.
	 */
	private void saveParseCustomer() {
		if (HottelUtil.getPreference() == null) {
			HottelUtil.createPreference(this);
		}
		final String user_key = HottelUtil.getPreference().getStringPreferences("user_key", "");

		ParseQuery<ParseObject> query = ParseQuery.getQuery("Customer");
		query.whereEqualTo("user_key", user_key);
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> list, ParseException e) {
				if (e == null) {
					if (list != null && list.size() < 1) {
						String method = "";
						int loginType = HottelUtil.getPreference().getIntPreferences("login_type");
						// Login types 1 to 4 map to facebook, kakao, phone and email; any other
						// type leaves the method empty here and null in the update branch.
						if( loginType == 1 ) {
							method = "facebook";
						}else if( loginType == 2 ) {
							method = "kakao";
						}else if( loginType == 3 ) {
							method = "accountkit_phone";
						}else if( loginType == 4 ) {
							method = "accountkit_email";
						}
						String user_id = HottelUtil.getPreference().getStringPreferences("user_id", "");
						String user_name = HottelUtil.getPreference().getStringPreferences("user_name", "");
						String user_image = HottelUtil.getPreference().getStringPreferences("user_image", "");
						String user_thumb = HottelUtil.getPreference().getStringPreferences("user_thumbnail", "");
						String user_email = HottelUtil.getPreference().getStringPreferences("user_email", "");
						String user_phone = HottelUtil.getPreference().getStringPreferences("user_phone", "");
						ParseInstallation installation = ParseInstallation.getCurrentInstallation();
						ParseObject customer = new ParseObject("Customer");

						customer.put("user_id", user_id);
						customer.put("user_key", user_key);
						customer.put("username", user_name);
						customer.put("useremail", user_email);
						customer.put("userphone", user_phone);
						customer.put("method", method);

						// Facebook users store their profile image as the thumb, Kakao users their
						// thumbnail; other types get no thumb.
						if( loginType == 1 ) {
							customer.put("thumb", user_image);
						}else if( loginType == 2 ) {
							customer.put("thumb", user_thumb);
						}

						// The device token is added only when the installation already has one.
						if( installation.getString("deviceToken") != null)
							customer.put("device_token", installation.getString("deviceToken"));
						customer.saveInBackground(new SaveCallback() {
							@Override
							public void done(ParseException e) {
								if (e == null) {
									logger.addLogEntry(MainActivity.this.getClass(), "saveParseCustomer first");
								} else {
									logger.addLogEntry(MainActivity.this.getClass(), "sendParseMessage Error: " + e.getMessage());
								}
							}
						});
					} else {
						String method = null;
						int loginType = HottelUtil.getPreference().getIntPreferences("login_type");
						if( loginType == 1 ) {
							method = "facebook";
						}else if( loginType == 2 ) {
							method = "kakao";
						}else if( loginType == 3 ) {
							method = "accountkit_phone";
						}else if( loginType == 4 ) {
							method = "accountkit_email";
						}
						String user_id = HottelUtil.getPreference().getStringPreferences("user_id", "");
						String user_name = HottelUtil.getPreference().getStringPreferences("user_name", "");
						String user_image = HottelUtil.getPreference().getStringPreferences("user_image", "");
						String user_thumb = HottelUtil.getPreference().getStringPreferences("user_thumbnail", "");
						String user_email = HottelUtil.getPreference().getStringPreferences("user_email", "");
						String user_phone = HottelUtil.getPreference().getStringPreferences("user_phone", "");
						ParseInstallation installation = ParseInstallation.getCurrentInstallation();
						// With several matches, only the first record is updated.
						ParseObject customer = list.get(0);

						customer.put("user_id", user_id);
						customer.put("user_key", user_key);
						customer.put("username", user_name);
						customer.put("useremail", user_email);
						customer.put("userphone", user_phone);
						customer.put("method", method);

						if( loginType == 1 ) {
							customer.put("thumb", user_image);
						}else if( loginType == 2 ) {
							customer.put("thumb", user_thumb);
						}

						if( installation.getString("deviceToken") != null)
							customer.put("device_token", installation.getString("deviceToken"));
						customer.saveInBackground(new SaveCallback() {
							@Override
							public void done(ParseException e) {
								if (e == null) {
									logger.addLogEntry(MainActivity.this.getClass(), "saveParseCustomer again");
								} else {
									logger.addLogEntry(MainActivity.this.getClass(), "sendParseMessage Error: " + e.getMessage());
								}
							}
						});
					}
				} else {
					logger.addLogEntry(MainActivity.this.getClass(), "saveParseCustomer Error: " + e.getMessage());
				}
			}
		});
	}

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
						hideWaitingDialog();

						// Volley 통신을 통해 받은 데이터 처리
						listAdapter = response;
						listAdapter.getKeyword();
						listAdapter.getRecommend();
						// The recommendations are bound to the search adapter at once so the
						// overlay has content before anything is typed; isRefresh is only logged.
						hotelAdapter2.setKeywordListBinderData(listAdapter.getRecommend());
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						logger.addLogEntry(MainActivity.this.getClass(), "requestSearchKeywordVolley1 progress hide ");
						hideWaitingDialog();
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
		updateStayDateText();
		setupListView(true);
	}

	/**
	 * Reads the Kakao profile into preferences and then always calls requestLogin. Only the
	 * account profile (false) stores "user_id"; the KakaoTalk profile refreshes name and images.
	 * Every failure path still logs in.
	 */
	private void requestUserProfile(boolean isKaKaoTalk) {

		if (isKaKaoTalk) {
			// 카카오톡 프로필 정보 가져오기
			KakaoTalkService.requestProfile(new TalkCallback<KakaoTalkProfile>() {
				@Override
				public void onSuccess(KakaoTalkProfile talkProfile) {

					// Stamping "user_profile_update" starts the 7-day window that
					// checkKakaoProfileUpdate checks.
					String nickname = talkProfile.getNickName();
					String profileImagePath = talkProfile.getProfileImageUrl();
					String thumbnailImagePath = talkProfile.getThumbnailUrl();

					HottelUtil.getPreference().setPreferences("user_name", nickname);
					HottelUtil.getPreference().setPreferences("user_image", profileImagePath);
					HottelUtil.getPreference().setPreferences("user_thumbnail", thumbnailImagePath);

					Date presentTime = Calendar.getInstance().getTime();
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

		// A missing check-in becomes today.
		if (checkInDate == null) {
			if (HottelUtil.getPreference() == null) {
				HottelUtil.createPreference(this);
			}
			checkInDate = HottelUtil.getToday().getTime();
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(checkInDate);

		String stayText = HottelUtil.getDateCheckinDetailFormat(checkInDate);

		// Check-out is stayNights calendar days after check-in, one night until a stay is chosen.
		// Calendar.add rolls the month and year, so the last day of a month gives the first day of
		// the next.
		stayNights = Math.max(stayNights, 1);
		// Example: check-in on 30 January with 3 nights gives check-out on 2 February. The
		// Math.max above also stores at least 1 back into stayNights.
		cal.add(Calendar.DATE, stayNights);
		checkOutDate = cal.getTime();

		// The title reads "check-in - check-out / nights" using the app's date format.
		stayText += " - " + HottelUtil.getDateCheckinDetailFormat(checkOutDate);

		stayText += " / " + String.format(getString(R.string.calendar_info_stay_text), stayNights);

		titleText.setText(stayText);
	}

	/**
	 * Hides the key sheet. With isFrontHide it always hides. Otherwise a required key only
	 * refreshes the card, and any today reservation with a status under 230 keeps the sheet. An
	 * expanded sheet collapses first and is hidden 500 ms later, while any other state hides at
	 * once.
	 */
	private void hideBottomSheet(boolean isFrontHide) {

		boolean hidePromise = false;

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

							// The first reservation under 230 is enough to keep the sheet.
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
			hidePromise = true;
		}

		if( !hidePromise )
			return;

		logger.addLogEntry(getClass(), "hideBottomSheet " + isFrontHide);

		// Behavior 객체를 생성해 상태값을 체크
		final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
		if( null != behavior && behavior.getState() == BottomSheetBehavior.STATE_EXPANDED ) {
			bottomSheet.post(new Runnable() {
				@Override
				public void run() {

					// The sheet collapses before it disappears, so the slide-down plays instead of
					// a sudden cut.
					behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
					final Handler handler = new Handler();
					// The 500 ms delay gives the collapse time to finish before the views are
					// hidden and the screen is enabled again.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {

							expandedOverlay.setVisibility(View.GONE);
							expandedHeader.setVisibility(View.GONE);

							btnCheckoutSeos.setVisibility(View.GONE);

							logger.addLogEntry(MainActivity.this.getClass(), "hideBottomSheet mMobileKeyCheckOutView GONE");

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
			// Not expanded: the same cleanup runs at once.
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
		// Removing the tabs first lets this run again from dataErrorListener or onBackPressed
		// without doubling the tabs.
		tabLayout.removeAllTabs();
		tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.string.tab_home, R.drawable.selector_tab_home)));
		tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.string.tab_locate, R.drawable.selector_tab_locate)));
		tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.string.tab_menu, R.drawable.selector_tab_menu)));

		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		tabLayout.setSelectedTabIndicatorHeight(0);
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Any tab selection hides the guide bubble, which also advances the guide step.
				showGuideBubble(false, false);

				if(tab.getPosition() == 0){
					hotelSectionView.setVisibility(View.VISIBLE);
					dimView.setVisibility(View.VISIBLE);
					menuView.setVisibility(View.GONE);

					AnalyticsTracker.GA_screenTracker(MainActivity.this, getString(R.string.ga_home));

					// The countdown in layout_wait stays visible on the home and category tabs
					// while the empty state holds.
					if( emptyStateShown )
					{
						findViewById(R.id.layout_wait).setVisibility(View.VISIBLE);
					}

					currentTab2 = MainTab.HOTEL;
					contentView.setVisibility(View.VISIBLE);
					// Home rebuilds its list from the stored data, without a network call.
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

					// Category and menu rebuild the shared list for themselves without animation.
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
				// The tab being left is recorded as currentTab; currentTab2 is set to the shown
				// tab when the new tab is selected.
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

	/**
	 * Shows the waiting or pending state of the key card from today's reservations. It acts only
	 * while a key stay is needed and rocket_keep is false. Only the first reservation that is not
	 * status 230 and not past check-out is used.
	 */
	private void showRocketCardLoading(boolean rocket_keep) {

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
							// Status 230 is skipped; it is the same value that bleRequired and
							// updateRocketCheckoutButton leave out.
							if (rocketStatus == 230) {
								continue;
							}

							Calendar todayCal = HottelUtil.getToday();
							Calendar checkOutCal = Calendar.getInstance();
							checkOutCal.setTimeInMillis((Long) rsInfo.getCheckinout_TS().get(1));

							// A stay whose check-out has passed is skipped.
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

							// Status 101 or below shows the loading spinner without a checkout
							// button. Higher statuses show the card with a room placeholder and
							// the checkout button.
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

							// Only the first usable reservation is shown.
							break;
						}
					}
				}
			}
		}
	}

	private int getScreenHeight() {
		int width, height, density;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		width = dm.widthPixels;
		height = dm.heightPixels;
		density = dm.densityDpi;

		// Only the height is used, to pick the bottom sheet size in initBottomSheet.
		return height;
	}

	private void registerSeosReceiver() {

		// Nothing is registered on devices where Seos cannot be used.
		final boolean seosMobileKeyUsable = HottelUtil.checkSEOSUsable(this);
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
								// A key broadcast less than 2000 ms after the last accepted one is
								// dropped: one at 0 ms is taken, one at 1500 ms is dropped and one
								// at 2500 ms is taken.
								long duration = System.currentTimeMillis() - keyCounter.get();
								logger.addLogEntry(MainActivity.this.getClass(), "setupSeosReceiver duration " + duration);
								if( duration < 2000 ) {
									return;
								}
							}

							keyCounter.set(System.currentTimeMillis());
							logger.addLogEntry(MainActivity.this.getClass(), "setupSeosReceiver first");

							// User info is refreshed without reloading the list, then the keys are
							// read again with mode 1, which shows no dialog.
							requestUserInfo(false, false);

							int availableKeys = intent.getIntExtra("availableKeys", 0);
							if (availableKeys > 0) {
								logger.addLogEntry(MainActivity.this.getClass(), "ACTION_SEOS_MOBILE_KEY_LOCAL_RECEIVE " + availableKeys);
							} else {
								logger.addLogEntry(MainActivity.this.getClass(), "ACTION_SEOS_MOBILE_KEY_LOCAL_RECEIVE 0");
							}

							readEndpointData(1);
						}
						else if( action.equalsIgnoreCase(HottelUtil.ACTION_SEOS_BLE_OFF_LOCAL_RECEIVE) ) {
							// A Bluetooth-off event only raises the settings dialog while a key
							// stay still needs Bluetooth.
							if( bleRequired )
							{
								if( !HottelUtil.checkBluetoothOn() )
								{
									showDialog( R.string.dialog_title_bluetooth, R.string.dialog_desc_bluetooth, R.string.dialog_btn_bluetooth, 2001, false);
								}
							}
						}
						else if( action.equalsIgnoreCase(HottelUtil.ACTION_SEOS_EXPIRED_LOCAL_RECEIVE) ) {
							// An expired key always hides the sheet, whatever its state.
							hideBottomSheet(true);
						}
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction(HottelUtil.ACTION_SEOS_MOBILE_KEY_LOCAL_RECEIVE);
			filter.addAction(HottelUtil.ACTION_SEOS_BLE_OFF_LOCAL_RECEIVE);
			filter.addAction(HottelUtil.ACTION_SEOS_EXPIRED_LOCAL_RECEIVE);
			// Local broadcasts only, so these actions are not received from other apps.
			LocalBroadcastManager.getInstance(this).registerReceiver(seosReceiver, filter);
		}
	}

	private void openInvitePage() {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("title", getString(R.string.menu_invite));
		intent.putExtra("url", "http://stay-service.example/view3/invite_friend");
		// The user key is passed so the invite page can identify the user.
		intent.putExtra("user_key", HottelUtil.getPreference().getStringPreferences("user_key", ""));
		startActivity(intent);
	}

	/**
	 * Runs at most one queued action per call, in this order: invite page, reservation list,
	 * deep-link web page, deep-link hotel, coupon, push action. A hotel link that also carries a
	 * coupon takes the hotel branch, and openHotelDetail forwards the coupon.
	 */
	private void handlePendingAction() {
		if (inviteFriend) {
			inviteFriend = false;
			openInvitePage();
		} else if (isRefreshing) {
			isRefreshing = false;
			openReserveResult();
		} else if (deepLinkWebUrl != null && deepLinkWebTitle != null) {
			// Removing first keeps a repeated call from queueing the same runnable twice.
			handler.removeCallbacks(deepLinkWebRunnable);
			handler.postDelayed(deepLinkWebRunnable, 100);
		} else if (deepLinkHotelId != null && !deepLinkHotelId.isEmpty()
				&& deepLinkCheckin != null && !deepLinkCheckin.isEmpty()) {
			logger.addLogEntry(getClass(),
					"loadData mDeepLinkHotelId " + deepLinkHotelId);
			handler.removeCallbacks(deepLinkHotelRunnable);
			handler.postDelayed(deepLinkHotelRunnable, 100);
		} else if (deepLinkCouponCode != null
				&& !deepLinkCouponCode.isEmpty()) {
			long userCreated = HottelUtil.getPreference()
					.getLongPreferences(
							"preference_user_created", 0);
			if (userCreated > 0) {
				Calendar utcNow = Calendar.getInstance();
				utcNow.setTimeInMillis(userCreated);
				Calendar koreaNow = HottelUtil.getToday();
				koreaNow.set(Calendar.HOUR_OF_DAY, 0);
				koreaNow.set(Calendar.MINUTE, 0);
				koreaNow.set(Calendar.SECOND, 0);
				koreaNow.set(Calendar.MILLISECOND, 0);
				// Coupons from links apply only to users created today. A daysBetween result above
				// 0 means the account is older, so the code is dropped.
				long dayChange = HottelUtil.daysBetween(utcNow.getTime(),
						koreaNow.getTime());
				if (dayChange > 0) {
					logger.addLogEntry(getClass(),
							"ALREADY signed");
					deepLinkCouponCode = null;
				} else {
					requestCouponCode(deepLinkCouponCode);
				}
			} else {
				// An unknown creation time (0) also drops the code.
				deepLinkCouponCode = null;
			}
		} else if (pendingActionJson != null
				&& pendingActionJson.length() > 0) {
			ReservationAction action = HottelServerApi.getGson()
					.fromJson(pendingActionJson, ReservationAction.class);
			if (action.getAction().equalsIgnoreCase("open_hotel")) {
				// "open_hotel" uses the current check-out when one is set; otherwise it uses the
				// action's check-in plus one day.
				if (checkOutDate == null) {
					Date checkIn = HottelUtil.getReservationDate(action
							.getCheckinDate());
					Calendar returnDate = Calendar.getInstance();
					returnDate.setTime(checkIn);
					returnDate.add(Calendar.DAY_OF_MONTH, 1);
					String checkOut = HottelUtil
							.getReservationFormat(returnDate
									.getTime());
					openHotelDetail(action.getHotelId(),
							action.getCheckinDate(), checkOut,
							null);
				} else {
					String checkOut = HottelUtil
							.getReservationFormat(checkOutDate);
					openHotelDetail(action.getHotelId(),
							action.getCheckinDate(), checkOut,
							null);
				}
			} else if (action.getAction().equalsIgnoreCase(
					"open_link")) {
				Intent webIntent = new Intent(this,
						WebViewActivity.class);
				webIntent.putExtra("title", action.getWebLinkTitle());
				// The web link gets these query parameters added.
				webIntent.putExtra("url",
						action.getWebLinkUrl() + "?remove_close=1&os=android");
				startActivity(webIntent);
			}
			// Cleared after any action type, so an unknown action is dropped.
			pendingActionJson = null;
		}
	}

	/**
	 * Rebuilds the home list from the stored HotelManager without a request. Unlike loadData, it
	 * adds no countdown fragment for an empty list and shows no event popup.
	 */
	private void loadHotelData() {
		hotelList.clear();
		hotelData = HotelManager.getInstance();
		if (hotelData == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			ErrorFragment errorTray = new ErrorFragment();
			FragmentTransaction tr = fragmentManager.beginTransaction();
			tr.add(R.id.layout_wait, errorTray);
			tr.commit();
			waitingForData = true;
		} else {
			waitingForData = false;
			HomeData2 hotelObject = hotelData.getHotel();
			if (hotelObject.hasHotelList()) {
				emptyStateShown = false;
				for (ContentItem tempHotel : hotelObject.getToday().getContentList()) {
					if (tempHotel.isHotel()) {
						Hotel2 hotelSimple = hotelObject.findHotelSimple(tempHotel.getId());
						if (hotelSimple != null) {
							hotelList.add(hotelSimple);
						}
					}
				}
			}
		}

		// Runs only when a hotel data manager exists.
		if (hotelData != null)
			setupHotelList();
	}

	/**
	 * Rebuilds the home header and hotel adapter. The list view is found on first use, and the
	 * previous header is swapped out so only one stays.
	 */
	private void setupHotelList() {
		updateStayDateText();
		hotelAdapter = new HotelListAdapter2(this,
				hotelList, hotelData.getHotel().getCoinAmount(),
				hotelData.getHotel().getAreaList());

		if (listView == null) {
			listView = (ObservableListView)findViewById(R.id.recycler_view);
			listView.setScrollViewCallbacks(this);

		}
		else {
			if (headerView != null) {
				listView.removeHeaderView(headerView);
			}
		}

		headerView = getLayoutInflater().inflate(R.layout.view_viewpager_header_mid, null);
		listView.addHeaderView(headerView);

		bindPicksTitle(headerView);
		setupBanner(headerView);
		setupHotdeal(headerView);
		bindRocketDeal(headerView);
		bindMapButtons(headerView);

		listView.setAdapter(hotelAdapter);
		// Each rebuild scrolls back to the top.
		listView.smoothScrollToPosition(0);

		hotelList.clear();
		// Click handling follows the same empty-list rule as in setupListView.
		if (!waitingForData) {
			if (hotelAdapter.getCount() < 1) {
				listView.setAdapter(new EmptyAdapter(this));
				headerView.findViewById(R.id.imageview).setVisibility(View.GONE);
				listView.setOnItemClickListener(null);
				hotelAdapter.setOptionClickListener(null);
			} else {
				listView.setOnItemClickListener(itemClickListener);
				hotelAdapter.setOptionClickListener(clickListener);
			}
		}

	}

	private void initBubble() {
		findViewById(R.id.layout_bubble);
	}

	private boolean isLocationEnabled() {
		boolean enabled;
		try {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// The location flag for the nearby screen is true when either the GPS or the network
			// provider is on.
			enabled = gpsEnabled || networkEnabled;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure to query the providers counts as location off.
			enabled = false;
		}
		return enabled;
	}

	private void openReserveResult() {
		Intent reserve = new Intent(this, ReserveResultActivity.class);
		startActivity(reserve);
	}

	/**
	 * Sets up the search overlay: the results list, the IME search action, live matching as the
	 * user types, and taps that open or close the overlay. It also starts a fetch of the keyword
	 * index.
	 */
	private void setupSearch(){

		hotelItems = new ArrayList<Hotel>();
		hotelAdapter2 = new SearchAdapter(clickListener);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerview_result);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(hotelAdapter2);

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
					// Only the search action is handled; any other IME action returns false.
					case EditorInfo.IME_ACTION_SEARCH:
						if (categoryItems != null && categoryItems.size() > 0) {
							String searchString = searchEditText.getText().toString();
							if (searchString != null) {
								searchString = searchString.trim();
								if (!searchString.isEmpty()) {
									ArrayList<Hotel> filterList = new ArrayList<>();
									// A hotel matches when the text occurs in its name or trimmed
									// name; the match is case-sensitive.
									for (Hotel temp : categoryItems) {
										if ((temp.getName().indexOf(searchString) >= 0 ||
												temp.getTrimName().indexOf(searchString) >= 0)) {
											filterList.add(temp);
										}
									}

									if (filterList.size() > 0) {
										// At most 50 hotels are sent. With no match, the first 50
										// of the current results are sent instead, and they are
										// cut from categoryItems itself.
										if (filterList.size() > 50) {
											filterList.subList(50, filterList.size()).clear();
										}
										startSearch(filterList, searchString);
									} else {
										if (categoryItems.size() > 50) {
											categoryItems.subList(50, categoryItems.size()).clear();
										}
										startSearch(categoryItems, searchString);
									}
									// After a search starts, break leaves the switch and false is
									// returned. When no search ran, the event is consumed with
									// true.
									break;
								}
							}
						}
						// 검색이 실행되지 않은 경우 이벤트를 소비한다.
						return true;
				}
				return false;
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Typing before the keyword index arrives changes nothing.
				if (listAdapter == null)
					return;


				categoryItems = listAdapter.find(s.toString());
				logger.addLogEntry(MainActivity.this.getClass(), "afterTextChanged "+ categoryItems.size());
				// A new adapter wrapped in alpha and scale animations is set on each change, so
				// the rows animate in again.
				hotelAdapter2 = new SearchAdapter(clickListener);
				AlphaInAnimationAdapter alphaAdapter = new AlphaInAnimationAdapter(hotelAdapter2, 1.0f);
				ScaleAnimationAdapter scaleAdapter = new ScaleAnimationAdapter(alphaAdapter, 1.0f);
				recyclerView.setAdapter(scaleAdapter);

				if (s.length() > 0) {

					//검색어가 있고 검색결과가 있을때
					if (categoryItems.size() > 0) {
						//검색어 업데이트
						hotelAdapter2.updateKeywordListBinderData(categoryItems, false);
					} else {
						//검색결과가 없을경우 다시 추천리스트 업데이트
						hotelAdapter2.updateKeywordListBinderData(listAdapter.getRecommend(), true);
					}
				} else {
					//검색어가 없을때 추천 리스트 보여준다.
					hotelAdapter2.updateKeywordListBinderData(listAdapter.getRecommend(), true);
				}
			}
		});

		// The keyword index is fetched here in the background, without a wait dialog.
		requestSearchKeyword(false);


		searchBackground =  findViewById(R.id.layout_search_background);
		searchBackground.setVisibility(View.GONE);

		searchBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isMapVisible) {
					setSearchView(false);
				}

			}
		});


		// The first touch opens the overlay; false leaves the touch to the edit text as usual.
		searchEditText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if(isMapVisible==false){
					setSearchView(true);
				}
				return false;
			}
		});

	}

	/**
	 * Sends the stored profile to the server login. With no user id, the failure message sends the
	 * user back to the login screen. On success the returned user key is stored, and the push
	 * installation, the concierge messages and the first hotel list load all follow from there.
	 */
	final void requestLogin() {
		logger.addLogEntry(getClass(), "requestLoginVolley");
		String userId = HottelUtil.getPreference().getStringPreferences(
				"user_id", "");
		if (userId.isEmpty()) {
			handler.sendEmptyMessage(WHAT_KAKAO_LOGIN_CANCEL);
		} else {
			String userName = HottelUtil.getPreference().getStringPreferences(
					"user_name", "");
			String userImage = HottelUtil.getPreference().getStringPreferences(
					"user_image", "");
			String userThumb = HottelUtil.getPreference().getStringPreferences(
					"user_thumbnail", "");
			UserProfile2 loginInfo = new UserProfile2(userId, userName,
					userImage, userThumb);

			final int loginType = HottelUtil.getPreference()
					.getIntPreferences("login_type");
			// Phone logins (type 3) add the phone number and email logins (type 4) add the email
			// address.
			if (loginType == 3) {
				String phone = HottelUtil.getPreference()
						.getStringPreferences("user_phone",
								"");
				loginInfo.setUserPhone(phone);
			} else if (loginType == 4) {
				String email = HottelUtil.getPreference()
						.getStringPreferences("user_email",
								"");
				loginInfo.setUserEmail(email);
			}

			JsonStringRequest loginRequest = new JsonStringRequest(
					Request.Method.POST, HottelServerApi.getLoginUrl(),
					null, HottelServerApi.getGson().toJson(loginInfo),
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							UserProfile3 server = HottelServerApi.getGson()
									.fromJson(response, UserProfile3.class);
							HottelUtil.getPreference().setPreferences(
									"user_key",
									server.getUserKey());

							logger.addLogEntry(MainActivity.this.getClass(),
									"requestLoginVolley UserKey " + server.getUserKey());

							// These three run in parallel; only requestHotelList continues the
							// main loading chain.
							registerInstallation();
							queryConciergeMessages();
							requestHotelList(true);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							NetworkResponse response = error.networkResponse;
							// Errors without an HTTP response are not shown; the wait dialog stays
							// up.
							if (response != null) {
								logger.addLogEntry(MainActivity.this.getClass(),
										"loginRequest VolleyError "
												+ response.statusCode);
								Toast.makeText(
										MainActivity.this,
										getString(R.string.error_network)
												+ System.getProperty("line.separator")
												+ response.statusCode,
										Toast.LENGTH_SHORT).show();
							}
						}
					});

			// Each try waits up to 2500 ms and is retried three times.
			loginRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 3, 1.0f));
			GlobalApplication.getInstance().addToRequestQueue(loginRequest,
					HottelServerApi.getTagLogin());
		}
	}

	/**
	 * Refreshes only the user information in HotelManager, after the coin screen returns. A parse
	 * error is ignored.
	 */
	private void requestUserInfo() {
		String userKey = HottelUtil.getPreference().getStringPreferences(
				"user_key", "");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_key", userKey);

		JsonObjectRequest userInfoRequest = new JsonObjectRequest(
				Request.Method.POST, HottelServerApi.getUrlUserInformation(),
				HottelUtil.checkHashMapParams(params),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {


							UserProfile3 parsedResult = HottelServerApi.getGson().fromJson(
									response.toString(), UserProfile3.class);

							hotelData.setUserInformation(parsedResult.getUserInformation());

						} catch (JsonSyntaxException parseException) {
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				logger.addLogEntry(MainActivity.this.getClass(),
						"userInfoRequest VolleyError " + error.toString());
				Toast.makeText(
						MainActivity.this,
						getString(R.string.error_network)
								+ System.getProperty("line.separator")
								+ error.toString(), Toast.LENGTH_SHORT)
						.show();
			}
		});

		GlobalApplication.getInstance().addToRequestQueue(userInfoRequest,
				HottelServerApi.getTagUserInfo());
	}

	private void requestPlaceKeywords() {

		GsonRequest<RecentPlaceList> placeLocRequest = new GsonRequest<>(Request.Method.GET,
				HottelServerApi.getUrlPlaceKeyword(), RecentPlaceList.class,
				null, null,
				null, new Response.Listener<RecentPlaceList>() {

			@Override
			public void onResponse(RecentPlaceList response) {

				logger.addLogEntry(getClass(), "requestLocKeywordVolley SUCCESS");
				// Popular places are stored only when the response has them.
				if (response != null && response.getCompletePlaces() != null) {
					hotelData.setPopularPlaceList(response.getCompletePlaces());
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				logger.addLogEntry(MainActivity.this.getClass(),
						"requestLocKeywordVolley VolleyError "
								+ error.toString());
			}
		});
		placeLocRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1.0f));
		GlobalApplication.getInstance().addToRequestQueue(placeLocRequest,
				HottelServerApi.getTagPlaceKeyword());
	}

	private void queryConciergeMessages() {
		String userKey = HottelUtil.getPreference().getStringPreferences(
				"user_key", "");
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Concierge");
		query.whereEqualTo("user_key", userKey);
		// The 30 most recently updated messages for this user key are loaded.
		query.addDescendingOrder("updatedAt");
		query.setLimit(30);
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> objects,
							 com.parse.ParseException e) {
				if (e == null) {
					ArrayList<ChatMessage> msgComment = ConciergeManager.convertMsg(objects);
					ConciergeManager instance = ConciergeManager.getInstance();
					// The first load creates the ConciergeManager; later loads add to the existing
					// one.
					if (instance == null) {
						ConciergeManager.createInstance(msgComment);
					} else {
						instance.addAllComment(msgComment);
					}
				} else {
					logger.addLogEntry(MainActivity.this.getClass(),
							"queryParseMessage Error: " + e.getMessage());
				}
			}
		});
	}

	private void setupFacebook() {
		callbackManager = CallbackManager.Factory.create();
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				// Token changes are stored so later Facebook calls use the newest token.
				if(currentAccessToken != null) {
					accessToken = currentAccessToken;

					com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("access_token", currentAccessToken.getToken());
				}
			}
		};

		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
			}
		};

		accessToken = AccessToken.getCurrentAccessToken();
		// Without a token, the trackers start, the login callback is registered and the Facebook
		// login opens. Success posts 4001 and cancel or error posts 4002.
		if(accessToken == null) {
			accessTokenTracker.startTracking();
			profileTracker.startTracking();

			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					accessToken = loginResult.getAccessToken();

					com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("access_token", accessToken.getToken());
					handler.sendEmptyMessage(WHAT_FACEBOOK_LOGIN);
				}

				@Override
				public void onCancel() {
					handler.sendEmptyMessage(WHAT_LOGIN_FAIL);
				}

				@Override
				public void onError(FacebookException error) {
					handler.sendEmptyMessage(WHAT_LOGIN_FAIL);
					logger.addLogEntry(MainActivity.this.getClass(), "facebook login error: " + error);
				}
			});


			LoginManager.getInstance().logInWithPublishPermissions(MainActivity.this, null);
		} else {
			// With a token already stored, the flow goes straight to 4001.
			com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("access_token", accessToken.getToken());
			handler.sendEmptyMessage(WHAT_FACEBOOK_LOGIN);
		}
	}

	/**
	 * Refreshes the Facebook profile when none has been stamped or the stamp is 7 or more days
	 * old; otherwise it logs in at once. The new stamp is written before the fetch, so a failed
	 * fetch still counts as an update.
	 */
	private void refreshProfileIfStale() {
		String lastUpdated = com.elterio.me.hottel.HottelUtil.getPreference().getStringPreferences("user_profile_update", null);
		if (lastUpdated == null) {
			Date today = Calendar.getInstance().getTime();
			com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("user_profile_update", com.elterio.me.hottel.HottelUtil.getReservationFormat(today));

			fetchFacebookProfile();
			return;
		}

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		Date recentDate = com.elterio.me.hottel.HottelUtil.getReservationDate(lastUpdated);
		int diffDate = com.elterio.me.hottel.HottelUtil.daysBetween(recentDate, cal.getTime());
		// A daysBetween result of 3 logs in at once; 8 fetches the profile again.
		if (diffDate < 7) {
			logger.addLogEntry(getClass(), "checkFacebookProfile No need to update " + diffDate);

			requestLogin();
			return;
		}

		logger.addLogEntry(getClass(), "checkFacebookProfile Need to update " + diffDate);
		Date today = cal.getTime();
		com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("user_profile_update", com.elterio.me.hottel.HottelUtil.getReservationFormat(today));

		fetchFacebookProfile();
	}

	private void fetchFacebookProfile() {
		Bundle params = new Bundle();
		// The name, email, cover and normal-size picture are requested along with the id.
		params.putString("fields", "id,name,email,cover,picture.type(normal)");

		GraphRequest request = new GraphRequest(
				accessToken,
				"me",
				params,
				HttpMethod.GET,
				new GraphRequest.Callback() {
					public void onCompleted(GraphResponse response) {
						if(response != null) {
							try {
								JSONObject object = response.getJSONObject();

								if (object != null) {
									if (object.has("id")) {
										String userId = object.getString("id");

										// The "fb." prefix keeps Facebook ids apart from other
										// login ids.
										com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("user_id", "fb." + userId);
									}

									if (object.has("name")) {
										String name = object.getString("name");

										com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("user_name", name);
									}

									if (object.has("email")) {
										String email = object.getString("email");

										com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("user_email", email);
									}

									if (object.has("picture")) {
										String profilePicUrl = object.getJSONObject("picture").getJSONObject("data").getString("url");

										com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("user_image", profilePicUrl);
									}

									if (object.has("cover")) {
										String coverPicUrl = object.getJSONObject("cover").getString("source");

										com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("user_thumbnail", coverPicUrl);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// requestLogin runs whether parsing worked or failed; a null
								// response also logs in.
								requestLogin();
							}
						} else {
							requestLogin();
						}
					}
				}
		);

		request.executeAsync();
	}

	@Override
	public void MapBtnListener(int position) {
		// 0 opens the map search and 1 opens the nearby screen, both with the current stay; other
		// values do nothing.
		if(position == 0) {
			Intent intent = new Intent(MainActivity.this, MapSearchActivity.class);
			intent.putExtra("search_checkin_date", com.elterio.me.hottel.HottelUtil.getReservationFormat(checkInDate));
			intent.putExtra("search_checkout_date", com.elterio.me.hottel.HottelUtil.getReservationFormat(checkOutDate));
			intent.putExtra("search_stay", stayNights);
			intent.putExtra("payment_coin_amount", hotelData.getHotel().getCoinAmount());
			startActivity(intent);
		} else if(position == 1) {
			boolean isLocationAvailable = isLocationEnabled();

			Intent intent = new Intent(MainActivity.this, NearbyActivity.class);
			intent.putExtra("location", isLocationAvailable);
			intent.putExtra("search_checkin_date", com.elterio.me.hottel.HottelUtil.getReservationFormat(checkInDate));
			intent.putExtra("search_checkout_date", com.elterio.me.hottel.HottelUtil.getReservationFormat(checkOutDate));
			intent.putExtra("search_stay", stayNights);
			intent.putExtra("payment_coin_amount", hotelData.getHotel().getCoinAmount());
			startActivity(intent);
		}
	}

	@Override
	public void dataErrorListener(int error) {
		// Only error 1 is handled: the home tab is selected, or the tabs are built, and the data
		// is reloaded as a first load.
		if(error == 1) {
			logger.addLogEntry(getClass(), "dataErrorListener " + error);

			if (tabLayout != null) {
				tabLayout.getTabAt(0).select();
			} else {
				setupTabs();
			}

			reloadData(true);
		}
	}

	@Override
	public void dateChangeListener() {
		super.dateChangeListener();
		if(com.elterio.me.hottel.HottelUtil.getPreference() == null) {
			com.elterio.me.hottel.HottelUtil.createPreference(MainActivity.this);
		}

		// When the day changes, check-in moves to today and check-out follows after stayNights
		// nights before the reload.
		checkInDate = com.elterio.me.hottel.HottelUtil.getToday().getTime();

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(checkInDate);
		calendar.add(Calendar.DATE, stayNights);

		checkOutDate = calendar.getTime();
		reloadData(false);
	}

	@Override
	public void groupLocateItemListener(int position, String id, String title, String labelPosition) {
		// An empty title triggers no search. The id is sent as the type name and labelPosition as
		// the main location.
		if((title != null) && (!title.isEmpty())) {
			searchHotels(position, id, title, labelPosition);
		}
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
			// Starts the provider login by login type: 1 is Facebook and 2 is a Kakao session.
			// Types 3 and 4 have no provider step and go straight to 4001. Any other type clears
			// the login and returns to the login screen.
			case WHAT_MOVE_MAIN: {
				logger.addLogEntry(getClass(), "WHAT_MOVE_MAIN progress show");
				int loginType = com.elterio.me.hottel.HottelUtil.getPreference().getIntPreferences("login_type");
				if (loginType == 1) {
					setupFacebook();
					break;
				}
				if (loginType == 2) {
					initKakaoSession();
					break;
				}
				if (loginType != 3 && loginType != 4) {
					clearLoginState();
					logger.addLogEntry(getClass(), "WHAT_MOVE_MAIN error progress hide ");
					hideWaitingDialog();
					goToLogin();
					break;
				}
				handler.sendEmptyMessage(4001);
				break;
			}
			// 1002 leaves for the login screen without clearing the login state.
			case 1002: // WHAT_MOVE_LOGIN
				logger.addLogEntry(getClass(), "WHAT_MOVE_LOGIN progress hide ");
				hideWaitingDialog();
				goToLogin();
				break;
			case 4001: { // SERVER_LOGIN_SUCCESS
				// By this point the Kakao session callback is no longer needed, so it is removed.
				if (sessionCallback != null) {
					Session.getCurrentSession().removeCallback(sessionCallback);
				}
				logger.addLogEntry(getClass(), "SERVER_LOGIN_SUCCESS");
				int loginType = com.elterio.me.hottel.HottelUtil.getPreference().getIntPreferences("login_type");
				if (loginType == 1) {
					refreshProfileIfStale();
					break;
				}
				if (loginType == 2) {
					checkKakaoProfileUpdate();
					break;
				}
				// Types 1 and 2 refresh their profile first, and those paths then call
				// requestLogin themselves.
				if (loginType != 3 && loginType != 4) {
					break;
				}
				requestLogin();
				break;
			}
			// Any 4002 message, from Kakao, Facebook or requestLogin, clears the login and leaves
			// for the login screen.
			case 4002: // SERVER_LOGIN_FAIL
				clearLoginState();
				logger.addLogEntry(getClass(), "SERVER_LOGIN_FAIL progress hide ");
				hideWaitingDialog();
				goToLogin();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result can arrive before onResume has built the dialog, so it is built here too.
		if(customWidget == null) {
			customWidget = new com.elterio.me.hottel.widget.LoadingDialog(MainActivity.this);
		}

		logger.addLogEntry(getClass(), "onActivityResult");

		if(requestCode == 8001){
			requestUserInfo();
		}

		// for facebook login callback
		if(callbackManager != null) {
			// Facebook login results must be passed to the callback manager to complete the login.
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}

		if(requestCode == 9998){
			com.elterio.me.hottel.HottelUtil.showChatHead(this, getString(com.elterio.me.hottel.R.string.ga_home));
		} else if(requestCode == 3001) {
			// 3001 comes from the overlay explanation dialog; OK opens this app's overlay
			// permission page, and 9998 then retries the chat head.
			if(resultCode == Activity.RESULT_OK) {
				startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName())), 9998);
			}
		} else if(requestCode == 2001) {
			if(resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
				startActivity(intent);
			}
		} else if(requestCode == 2002) {
			if(resultCode == Activity.RESULT_OK) {
				// OK on the network dialog sets isPaused so the next resume runs the full login
				// chain again.
				isPaused = true;
			}
		} else if(requestCode == 2003) {
			if(resultCode == Activity.RESULT_OK) {
				String purchaseKey = com.elterio.me.hottel.HottelUtil.getPreference().getStringPreferences("preference_seos_key_purchase_key", "");

				// The purchase key of the current key is stored as checked out, the checkout
				// broadcast is sent and the sheet is hidden whatever its state.
				com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("preference_seos_key_checkout_purchase_key", purchaseKey);
				sendBroadcast(new Intent(com.elterio.me.hottel.HottelUtil.ACTION_SEOS_STATUS_CHECKOUT_RECEIVE));

				hideBottomSheet(true);

				Toast.makeText(MainActivity.this, com.elterio.me.hottel.R.string.toast_checkout_success, Toast.LENGTH_SHORT).show();
			}
		} else if(requestCode == 2004) {
			// 2004 asks for fine location whatever button was pressed, on Android 6 and later
			// only.
			if(Build.VERSION.SDK_INT >= 23) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 9999);
			}
		} else if(requestCode == 2005) {
			if(resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.parse("package:" + getPackageName()));
				startActivity(intent);
			}
		} else if(requestCode == 2006) {
			if(com.elterio.me.hottel.HottelUtil.getPreference() == null) {
				com.elterio.me.hottel.HottelUtil.createPreference(MainActivity.this);
			}

			// 2006 resets the stay to start today with the same number of nights and reloads.
			checkInDate = com.elterio.me.hottel.HottelUtil.getToday().getTime();

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(checkInDate);
			calendar.add(Calendar.DATE, stayNights);

			checkOutDate = calendar.getTime();
			reloadData(false);
		} else if (requestCode == 3003) {
			if(resultCode == Activity.RESULT_OK) {
				long checkinDate = data.getLongExtra("user_checkin_date", 0);
				long checkoutDate = data.getLongExtra("user_checkout_date", 0);
				int stay = data.getIntExtra("user_stay", 1);

				// A missing timestamp (0) leaves the stay unchanged; the night count defaults to
				// 1.
				if (!(checkinDate < 1 || checkoutDate < 1)) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(checkinDate);

					checkInDate = calendar.getTime();

					calendar.setTimeInMillis(checkoutDate);
					checkOutDate = calendar.getTime();
					stayNights = stay;

					String infoDate = HottelUtil.getDateCheckinDetailFormat(checkInDate);
					infoDate += " - " + com.elterio.me.hottel.HottelUtil.getDateCheckinDetailFormat(checkOutDate);
					infoDate += " / " + String.format(getString(com.elterio.me.hottel.R.string.calendar_info_stay_text), stayNights);

					titleText.setText(infoDate);

					reloadData(false);

					com.elterio.me.hottel.HottelUtil.daysBetween(com.elterio.me.hottel.HottelUtil.getToday().getTime(), checkInDate);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The back key closes, in order, the search overlay, the event popup and the expanded key
		// sheet, then returns to the home tab. Only on the home tab does it count toward leaving.
		if(isMapVisible) {
			setSearchView(false);
		} else if(popupState != 0) {
			hideEventPopup();
		} else {
			final BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(bottomSheet);

			if((sheetBehavior == null) || (sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED)) {
				if(currentTab2 != MainTab.HOTEL) {
					if(tabLayout != null) {
						tabLayout.getTabAt(0).select();
					} else {
						setupTabs();
					}
				} else {
					// Exit needs two presses within 2000 ms. A press at 0 shows the toast, one at
					// 1.5 s exits, and one at 3 s would show the toast again.
					final boolean backPressedTime = (System.currentTimeMillis() > lastBackPressTime + 2000);

					if (backPressedTime) {
						lastBackPressTime = System.currentTimeMillis();

						Toast.makeText(MainActivity.this, com.elterio.me.hottel.R.string.finish_noti, Toast.LENGTH_SHORT).show();
					} else {
						super.onBackPressed();
					}
				}
			} else {
				// Posted so the collapse runs after any pending layout of the sheet.
				bottomSheet.post(new Runnable() {
					@Override
					public void run() {
						sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
					}
				});
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new WeakHandler(this);
		HottelUtil.createPreference(this);
		// When recreated from saved state, the data is reloaded at once as a first load. A fresh
		// start without "login_already" goes to login and returns before any layout is set.
		if (savedInstanceState != null) {
			FacebookPurchaseLogger.createInstance(this);

			checkInDate = null;
			reloadData(true);
		} else {
			if (!HottelUtil.getPreference().getBooleanPreferences("login_already", false)) {
				logger.addLogEntry(getClass(), "WHAT_MOVE_LOGIN");
				goToLogin();
				return;
			}
		}
		overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);

		setContentView(R.layout.activity_main);

		// Starts the loading timer that requestUserInfo reports once the first load finishes.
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
		// Builds the default "today - tomorrow / 1 night" title until real dates are loaded.
		String text = HottelUtil.getDateCheckinDetailFormat(calendar.getTime());
		text += " - ";
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		text += HottelUtil.getDateCheckinDetailFormat(calendar.getTime());
		text += " / ";
		text += String.format(getString(R.string.calendar_info_stay_text), 1);
		titleText.setText(text);

		layoutCategory = findViewById(R.id.layout_category);

		viewPager = (ViewPager) findViewById(R.id.pager_category);

		btnDomestic = findViewById(R.id.btn_domestic);
		btnForeign = findViewById(R.id.btn_foreign);
		// The "new" badge on the foreign tab shows until the foreign page has been opened once.
		if (!HottelUtil.getPreference().getBooleanPreferences("show_guide_foreign")) {
			findViewById(R.id.badge_new_foreign).setVisibility(View.VISIBLE);
		}

		initBottomSheet();

		FacebookPurchaseLogger.createInstance(this);

		// Clears any leftover setup-wait flag so restartSeosService may restart the service.
		HottelUtil.getPreference().setPreferences("preference_seos_setup_wait", false);
		if (getIntent() != null) {
			String action = getIntent().getDataString();
			// An invite link made of the Kakao scheme and this invite path carries the inviting
			// user id after the prefix.
			String invitePrefix = getString(R.string.kakao_scheme) + "://kakaolink?action=invite&user_id=";
			if (action != null && action.startsWith(invitePrefix)) {
				inviteUserId = action.substring(invitePrefix.length());
			}
			deepLinkWebUrl = getIntent().getStringExtra("deep_link_webview_url");
			deepLinkWebTitle = getIntent().getStringExtra("deep_link_webview_title");

			String intentAction = getIntent().getAction();

			// The "deepLink" action comes from the chat head, which leaves its hotel link in
			// preferences; other starts carry it in extras.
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

		headerExpanded = true;

		// Both tab markers start on HOTEL, the tab setupTabs selects first.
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
		// The setup-wait flag is cleared so the next start does not skip restarting the service.
		HottelUtil.getPreference().setPreferences("preference_seos_setup_wait", false);
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollDirection) {
		// Scrolling up hides the toolbar and scrolling down brings it back, on the home tab only.
		// headerExpanded keeps each direction from repeating.
		if (scrollDirection == ScrollState.UP) {
			if (headerExpanded && currentTab2 == MainTab.HOTEL) {
				hideToolbarOffscreen();

				headerExpanded = false;
			}
		} else if (scrollDirection == ScrollState.DOWN) {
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
			// A new intent replaces the pending invite, reservation-list and push values,
			// including clearing them when the extras are absent.
			pendingActionJson = intent.getStringExtra("push_action");
			String action = intent.getAction();
			logger.addLogEntry(getClass(), "onNewIntent getAction " + action);
			// Only the chat-head "deepLink" action updates the hotel link here.
			if (action != null && action.equalsIgnoreCase("deepLink")) {
				deepLinkHotelId = HottelUtil.getPreference().getStringPreferences("chathead_deeplink_hotel_id", null);
				deepLinkCheckin = HottelUtil.getPreference().getStringPreferences("chathead_deeplink_hotel_checkin", null);
				checkOutDate2 = HottelUtil.getPreference().getStringPreferences("chathead_deeplink_hotel_checkout", null);
			}
			logger.addLogEntry(getClass(), "onNewIntent mDeepLinkHotelId " + deepLinkHotelId);
			// When something is pending, it runs at once, since the list is already loaded.
			if (inviteFriend || isRefreshing ||
					(pendingActionJson != null && pendingActionJson.length() > 0) ||
					(deepLinkHotelId != null && deepLinkCheckin != null) ||
					deepLinkCouponCode != null) {
				handlePendingAction();
			}
			// setIntent makes onResume see the new intent's data for Branch and the recognition
			// service.
			setIntent(intent);
		}
	}

	@Override
	protected void onPause() {
		if (recoIntelligence != null) {
			recoIntelligence.pause();
		}
		// Unregistering a receiver that was never registered throws IllegalArgumentException,
		// which is caught here.
		if (HottelUtil.checkSEOSUsable(this) && seosReceiver != null) {
			try {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(seosReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		// Impressions are per visit: those gathered before the pause are dropped.
		impressionParams.clear();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_ENABLE_INTRODUCE: {
				// With location granted, Bluetooth being off is reported next. Refusal, while a
				// key stay is needed, sends the user to the app settings through dialog 2005.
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
		// Built here on each resume as needed, so the wait dialog exists for the loads started
		// below.
		if (customWidget == null) {
			customWidget = new LoadingDialog(MainActivity.this);
		}

		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network or no connection, only the settings dialog is shown and nothing is
		// loaded.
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
					// A resume less than 2000 ms after the last handled one returns here, leaving
					// isPaused as it was.
					long duration = System.currentTimeMillis() - lastRequestTime.get();
					logger.addLogEntry(getClass(), "onResume duration " + duration);
					if (duration < 2000) return;
				}
				lastRequestTime.set(System.currentTimeMillis());

				logger.addLogEntry(getClass(), "onResume");
				if (HottelUtil.getPreference() == null) {
					HottelUtil.createPreference(this);
				}

				// Marks home as the chat head's current screen and clears its hotel.
				HottelUtil.getPreference().setPreferences("chathead_funnel_screen", getString(R.string.ga_home));
				HottelUtil.getPreference().setPreferences("chathead_funnel_hotel", (String) null);

				if (recoIntelligence != null) {
					recoIntelligence.resume();

					recoIntelligence.checkInfo(getIntent());
				}

				Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
					@Override
					public void onInitFinished(JSONObject referringParams, BranchError error) {
						if (error == null && referringParams != null) {
							logger.addLogEntry(MainActivity.this.getClass(), "deep link data: " + referringParams.toString());
							// Only clicked Branch links are used. A hotel id with check-in sets
							// the hotel link and any coupon; an app link with a coupon sets only
							// the coupon.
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

				// The receiver and the Seos service are restarted on every handled resume.
				registerSeosReceiver();
				restartSeosService();

				// The first handled resume, or one after a network-dialog OK, runs the full login
				// chain.
				if (isPaused) {
					logger.addLogEntry(getClass(), "WHAT_MOVE_MAIN");

					handler.sendEmptyMessage(WHAT_MOVE_MAIN);
				} else {
					logger.addLogEntry(getClass(), "onlu requestUserInfo");
					// Without hotel data, everything reloads as a first load.
					if (hotelData == null) {
						checkInDate = null;
						reloadData(true);
					} else {
						requestUserInfo(isPaused, false);

						// Reload when the last sync happened between 2 and 8 o'clock
						Calendar calendar = Calendar.getInstance();
						// The list reloads when the last sync happened between 02:00 and 07:59: a
						// sync at 03:10 reloads, one at 08:00 does not. This only applies when the
						// list is not in the empty state.
						calendar.setTimeInMillis(HottelUtil.getCurrentSyncTime());
						int hour = calendar.get(Calendar.HOUR_OF_DAY);
						boolean isDayChanged = hour >= 2 && hour < 8;
						if ((emptyStateShown == false) && isDayChanged) {
							checkInDate = null;
							reloadData(true);
						}
					}
				}
				// Later resumes take the lighter path above.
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
		// Google Analytics is told of the start before the activity starts and of the stop before
		// it stops.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	/**
	 * Public reload entry. Clearing the check-in makes the reload a first load, so the stay is
	 * reset to today and tomorrow.
	 */
	public void requestRefresh() {
		checkInDate = null;
		reloadData(true);
	}
}
