package com.elterio.me.hottel.activity;

import android.content.BroadcastReceiver;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.ProfileTracker;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.network.ErrorResult;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;
import com.elterio.me.hottel.WeakHandler;
import com.elterio.me.hottel.adapter.HotelListAdapter2;
import com.elterio.me.hottel.adapter.SearchAdapter;
import com.elterio.me.hottel.callback.DataErrorListener;
import com.elterio.me.hottel.callback.GroupLocateItemListener;
import com.elterio.me.hottel.callback.MapButtonListener;
import com.elterio.me.hottel.MessageHandler;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.server.Hotel;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.server.HotelSearchIndex;
import com.elterio.me.hottel.widget.CustomSwipeToRefresh;
import com.elterio.me.hottel.widget.LoadingDialog;
import com.elterio.me.hottel.widget.ObservableListView;
import com.elterio.me.hottel.widget.ScrollCallbacks;
import com.vellatra.recointelligence.RECOIntelligence;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import me.elterio.textviewcustom.EditTextCustom;

public class MainActivity extends BaseActivity implements MessageHandler,
		DataErrorListener, GroupLocateItemListener, MapButtonListener,
		ScrollCallbacks {

	/**
	 * Every Kakao Story failure path, including a closed session or a user without a story
	 * account, falls back to requestLogin(); subclasses supply only the success handling.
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
	 * Receives the Kakao login result on the session's callback thread and forwards it to handler
	 * as 4001 or 4002 rather than touching views directly.
	 */
	private class SessionCallback implements ISessionCallback {
		@Override
		public void onSessionOpenFailed(KakaoException exception) {
			// The failure may arrive without an exception; logging is skipped then, but 4002 is
			// still sent.
			if (exception != null) {
				Logger.e(exception);
			}
			// The callback removes itself before posting the result, so one login attempt reports
			// once and a later session change doesn't post again.
			Session.getCurrentSession().removeCallback(MainActivity.this.sessionCallback);
			// 4002: Kakao login failed
			MainActivity.this.handler.sendEmptyMessage(4002);
		}

		@Override
		public void onSessionOpened() {
			MainActivity.logger.addLogEntry(MainActivity.this.getClass(), "kakao onSessionOpened");
			if (MainActivity.this.sessionCallback != null) {
				// Removed before posting 4001, for the same reason as on failure; the null check
				// covers a callback that was never stored in the field.
				Session.getCurrentSession().removeCallback(MainActivity.this.sessionCallback);
			}
			// 4001: Kakao login succeeded
			MainActivity.this.handler.sendEmptyMessage(4001);
		}
	}

	private enum MainTab {
		HOTEL,
		CATEGORY,
		MENU
	}
	/**
	 * A single shared LogHub instance; the Kakao session callback writes its entries here too.
	 */
	private static final LogHub logger = LogHub.INSTANCE;
	private ObservableListView listView;
	private View headerView;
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
	private ProgressBar progressBar;
	private View menuView;
	private View modalDimView;
	private View modalSheetView;
	private ViewPager viewPager2;
	/**
	 * Receives the 4001 and 4002 messages posted by SessionCallback.
	 */
	private WeakHandler handler;
	private String pendingActionJson;
	private AccessToken accessToken;
	private AccessTokenTracker accessTokenTracker;
	private ProfileTracker profileTracker;
	private CallbackManager callbackManager;
	private View searchBackground;
	private View bottomSheet;
	private TextView countText;
	private ImageView guideArrow;
	private int popupState;
	private boolean bottomSheetShown;
	private View dialogView;
	/**
	 * Paired with previousTab so the tab shown before a switch can be restored.
	 */
	private MainTab currentTab;
	private MainTab previousTab;
	private RecyclerView recyclerView;
	private SearchAdapter searchAdapter;
	private HotelSearchIndex searchIndex;
	private ArrayList<Hotel> hotelItems;
	private ArrayList<Hotel> categoryItems;
	private boolean waitingForData;
	private View progressView;
	private RECOIntelligence recoIntelligence;
	private BroadcastReceiver seosReceiver;
	private View errorView;
	private View expandedHeader;
	private View expandedOverlay;
	private View mobileKeyInfoButton;
	private View btnCheckoutSeos;
	private ImageView bottomSheetArrow;
	private boolean emptyStateShown;
	/**
	 * Registered with the current Kakao session; SessionCallback unregisters it on either outcome.
	 */
	private SessionCallback sessionCallback;
	private LoadingDialog loadingDialog;
	private boolean isDeepLinkPopup;
	private String selectedHotelId;
	private boolean isPaused;
	private boolean isRefreshing;
	private String deepLinkHotelId;
	private String deepLinkCouponCode;
	private String deepLinkWebUrl;
	private String deepLinkWebTitle;
	private String deepLinkCheckin;
	private String deepLinkCheckout;
	private HotelManager hotelData;
	private ViewPager viewPager;
	private View bannerLayout;
	private View hotdealLayout;
	private View bannerView;
	/**
	 * Both lists start empty rather than null, so they can be read before the first load finishes.
	 */
	private ArrayList<Hotel2> hotelList = new ArrayList<>();
	private ArrayList<Hotel2> filteredHotelList = new ArrayList<>();
	/**
	 * Stays null until the list adapter is first created.
	 */
	private HotelListAdapter2 hotelAdapter = null;
	/**
	 * Starts at two columns.
	 */
	private int columnCount = 2;
	private final boolean isFirstLaunch;
	private boolean headerExpanded;
	private boolean bleRequired;
	private boolean isEnabled;
	private long lastBackPressTime;
	private final String apiBaseUrl;
	private final int stateShown;
	private final int stateResultOk;
	private final int mapAnimDuration;
	private final int fadeDuration;
	private final float panelHeightRatio;
	private final int animDuration;
	private final int headerHeight;
	private final int cacheSize;
	private final int maxRetries;
	private final int pageSize;
	private final int batchSize;
	private int bubbleOrder;
	private final int colorAccent;
	private final int colorDivider;
	private final int marginStart;
	private final int marginEnd;
	private final int modeCategory;
	private final int iconSize;
	private final int noLimitValue;
	private final int paddingTop;
	private final int paddingBottom;
	private final int requestCodeCoin;
	private final int requestCodeCard;
	private final int retryLimit;
	private final int scrollThreshold;
	private final int dragThreshold;
	private ArrayList<MobileKey> mobileKeys;
	private AtomicLong lastRequestTime;
	private AtomicLong keyCounter;
	private int requestCode;
	private HashMap<String, String> impressionParams;
	private View.OnClickListener clickListener;
	private AdapterView.OnItemClickListener menuItemClickListener;
	private AdapterView.OnItemClickListener searchItemClickListener;
	Runnable deepLinkWebRunnable;
	Runnable deepLinkHotelRunnable;
}
