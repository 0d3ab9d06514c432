/*
 * Shows a list of rocket-deal hotels taken from the shared HotelManager data, followed by sample
 * entries built from sample URLs. A check-in bar and the toolbar slide away on upward scrolls.
 * Dates first come from intent extras, then change through the calendar result, the settings
 * result or dateChangeListener; each of these refreshes the date text and calls requestHotelList,
 * which replaces HotelManager's data with the server response and rebuilds the adapter through
 * refreshHotelList. Hotels visible when scrolling stops are collected into hotelNames and sent as
 * impressions when a hotel is tapped. Back closes the message bubble before leaving the screen.
 */
package com.elterio.me.hottel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.Logger2.LogLevel;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.RocketListAdapter;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.server.CoinAmount;
import com.elterio.me.hottel.server.GsonRequest;
import com.elterio.me.hottel.server.HomeData2;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.LocationRequest2;
import com.elterio.me.hottel.widget.LoadingDialog;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Of the scroll callbacks, only onUpOrCancelMotionEvent acts; it drives the toolbar hide and show
 * animations.
 */
public class RocketDealResultActivity extends BaseActivity implements ObservableScrollViewCallbacks {
	private static final LogHub logger = LogHub.INSTANCE;

	private ObservableListView hotelListView;
	private RocketListAdapter adapter = null;
	/**
	 * Tracks whether the toolbar is shown, so a hide or show animation starts only when this state
	 * actually changes.
	 */
	private boolean toolbarVisible;
	private Toolbar toolbar;
	private final boolean locked = false;
	/**
	 * The translationY of a fully shown toolbar and check-in bar; showToolbar animates back to
	 * this value.
	 */
	private final int initialValue = 0;

	/**
	 * Read once from the launching intent and handed to every RocketListAdapter built on this
	 * screen.
	 */
	private CoinAmount coinAmount;

	/**
	 * Created lazily in onResume and onActivityResult; the show and dismiss helpers both check it
	 * for null first.
	 */
	private LoadingDialog waitingDialog;
	/**
	 * Compared against Menu.NONE, which is 0, when the popup background is tapped.
	 */
	private int popupState = 0;
	/**
	 * Duration in milliseconds shared by the toolbar slide and the bubble animations.
	 */
	private final int animationDuration = 200;

	private final int listMargin = 20;
	private final int scrollThreshold = 100;
	/**
	 * True while the message bubble is shown; the message click and onBackPressed flip it and
	 * animate to match.
	 */
	private boolean messageVisible;
	private TextView checkinText;
	private View checkinLayout;
	private View popupBackground;

	/**
	 * Added as a list header, so list positions run one ahead of adapter indexes in the click and
	 * scroll handlers.
	 */
	private View headerView;
	private View emptyView;

	public RocketDealResultActivity() { }
	/**
	 * The request codes passed to startActivityForResult; onActivityResult uses them to tell which
	 * screen returned.
	 */
	private final int settingsRequestCode = 2006;
	private final int calendarRequestCode = 3003;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A non-null saved state means the system is recreating the activity, and it closes
		// instead of rebuilding its views.
		if ( savedInstanceState != null ) {
			finish();
		} else {
			
			overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);
		
			setContentView(R.layout.activity_rocketdeal_result);
			toolbar = (Toolbar) findViewById(R.id.tool_bar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			((TextView) findViewById(R.id.toolbar_title)).setText(R.string.seos_service_title);
			toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.btn_back));
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
			
			// The extras hold dates as reservation-format strings; a missing stay value defaults
			// to 1 night.
			coinAmount = getIntent().getParcelableExtra("payment_coin_amount");
			
			String checkinStr = getIntent().getStringExtra("search_checkin_date");
			String checkoutStr = getIntent().getStringExtra("search_checkout_date");
			checkInDate = HottelUtil.getReservationDate(checkinStr);
			checkOutDate = HottelUtil.getReservationDate(checkoutStr);
			stayNights = getIntent().getIntExtra("search_stay", 1);
			
			checkinLayout = findViewById(R.id.layout_checkin);
			findViewById(R.id.layout_checkindate).setOnClickListener(viewClickListener);
			checkinText = (TextView) findViewById(R.id.checkin_text);
			// Today's date is shown first, and updateDateText overwrites it with the full range a
			// few lines below.
			checkinText.setText(HottelUtil.getDateCheckinDetailFormat(HottelUtil.getToday().getTime()));
			popupBackground = findViewById(R.id.layout_popup_background);
			popupBackground.setOnClickListener(viewClickListener);
			toolbarVisible = true;
			AnalyticsTracker.GA_screenTracker(RocketDealResultActivity.this, getString(R.string.ga_search_rocketdeal));

			updateDateText();
			if (HotelManager.getInstance() == null) {
				finish();
			}
			setupListView();

		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Created here because a calendar or settings result leads to requestHotelList, which
		// shows this dialog.
		if (waitingDialog == null) {
			waitingDialog = new LoadingDialog(RocketDealResultActivity.this);
		}
		
		if ( requestCode == calendarRequestCode ) {
			if ( resultCode == RESULT_OK ) {
				
				// Missing extras read as 0, and the check against 1 rejects them. If either date
				// is absent, the dates stay unchanged and no request is sent.
				long checkin = intent.getLongExtra("user_checkin_date", 0);
				long checkout = intent.getLongExtra("user_checkout_date", 0);
				int stay = intent.getIntExtra("user_stay", 1);
				if ( checkin >= 1 && checkout >= 1 ) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(checkin);
					checkInDate = calendar.getTime();
					calendar.setTimeInMillis(checkout);
					checkOutDate = calendar.getTime();
					stayNights = stay;
					updateDateText();
					requestHotelList();
				}
				
				
			}
		} else if ( requestCode == settingsRequestCode ) {
			// Preferences are created if absent, because requestHotelList reads the user key from
			// them.
			if (HottelUtil.getPreference() == null) HottelUtil.createPreference(RocketDealResultActivity.this);
			checkInDate = HottelUtil.getToday().getTime();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(checkInDate);
			// Check-out is today plus the current number of nights; for example, with stayNights 2
			// it is two days after today.
			calendar.add(Calendar.DATE, stayNights);
			checkOutDate = calendar.getTime();
			updateDateText();
			requestHotelList();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// The exit transition mirrors the slide-in and fade pair set in onCreate.
		overridePendingTransition(R.anim.fade_in_back , R.anim.slide_out_left);
	}

	// 호텔리스트뷰
	private void setupListView() {

		hotelListView = (ObservableListView) findViewById(R.id.recycler_view);
		hotelListView.setScrollViewCallbacks(this);
		hotelListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {

				// Only at idle does it record the visible hotels, so rows that fling past are not
				// counted as impressions.
				if ( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) {
					if (hotelListView == null) return;
					int childCount = hotelListView.getChildCount();
					int lastIndex = childCount - 1;
					for (int i=0; i<=lastIndex; i++) {
						View view = absListView.getChildAt(i);
						int index = hotelListView.getPositionForView(view);
						// getPositionForView counts the header, so with one header a child at list
						// position 3 maps to adapter index 2. The header itself, at position 0, is
						// skipped.
						int header = hotelListView.getHeaderViewsCount();
						logger.addLogEntry(RocketDealResultActivity.this.getClass(), "onScrollStateChanged header " + header);
						if ( header > 0 ) {
							if ( index > 0 ) index -= 1;
							else continue;
						}
						if ( adapter == null ) return;

						if ( index < adapter.getCount() ) {
							Hotel2 hotel = adapter.getItem(index);
							if (hotel != null) {
								logger.addLogEntry(RocketDealResultActivity.this.getClass(), "onScrollStateChanged " + hotel.getName());
								// Keyed by hotel id, so a hotel seen on several idle stops is
								// stored only once.
								hotelNames.put(hotel.getId(), hotel.getName());
							}
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int first, int visible, int total) {}
		});

		// Inflated with no parent and added before setAdapter, which older ListView versions
		// require for header views.
		headerView = getLayoutInflater().inflate(R.layout.view_empty_header_rocket_result, null);
		hotelListView.addHeaderView(headerView);
		findViewById(R.id.bannerView).setOnClickListener(viewClickListener);

		adapter = new RocketListAdapter(RocketDealResultActivity.this, buildHotelList(), coinAmount);
		hotelListView.setAdapter(adapter);

		// Swipe Refresh
		final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		swipeRefresh.setEnabled(true);
		swipeRefresh.setColorSchemeResources(
				R.color.hottel_color,
				android.R.color.holo_green_light, // 초록
				android.R.color.holo_orange_light, // 주황
				android.R.color.holo_red_light	// 빨강
				);

		// The refresh spinner starts where the check-in bar ends, minus the circle's own height,
		// and can travel 120 pixels further down.
		int headerHeight = getResources().getDimensionPixelSize(R.dimen.height_toolbar_checkinview) - getResources().getDimensionPixelSize(R.dimen.height_swipe_refresh_circle);
		swipeRefresh.setProgressViewOffset(false, headerHeight, headerHeight + 120);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The spinner is hidden at once; the waiting dialog shown by requestHotelList
				// shows progress instead.
				swipeRefresh.setRefreshing(false);
				requestHotelList();
			}
		});


		emptyView = findViewById(R.id.layout_empty);
		// With no rows, item and option clicks are switched off and the empty layout is shown.
		// refreshHotelList repeats this same check.
		if ( adapter.getCount() < 1 ) {
			emptyView.setVisibility(View.VISIBLE);
			hotelListView.setOnItemClickListener(null);
			adapter.setOptionClickListener(null);
		} else {
			emptyView.setVisibility(View.GONE);
			hotelListView.setOnItemClickListener(hotelClickListener);
			adapter.setOptionClickListener(viewClickListener);
		}
	}
	
	/**
	 * Returns when the toolbar is already moved above its resting place. Otherwise it animates the
	 * toolbar and the check-in bar together; for a 56-pixel toolbar, translation runs from 0 to
	 * -56.
	 */
	private void animateTranslationAccelerate(float newTranslation) {
		float cursor = ViewHelper.getTranslationY(toolbar);
		if ( cursor < 0 ) return;
		ValueAnimator animator = ValueAnimator.ofFloat(ViewHelper.getTranslationY(toolbar), newTranslation).setDuration(animationDuration);
		animator.setInterpolator(new AccelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				float cursor = (Float) animator.getAnimatedValue();
				ViewHelper.setTranslationY(toolbar, cursor);
				ViewHelper.setTranslationY(checkinLayout, cursor);
			}
		});
		animator.start();
	}

	private void animateTranslationDecelerate(float newTranslation) {
		float cursor = ViewHelper.getTranslationY(toolbar);
		// Skips the animation when the toolbar already sits at the target, for example when it is
		// already shown.
		if ( cursor == newTranslation ) return;
		ValueAnimator animator = ValueAnimator.ofFloat(ViewHelper.getTranslationY(toolbar), newTranslation).setDuration(animationDuration);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				float cursor = (Float) animator.getAnimatedValue();
				ViewHelper.setTranslationY(toolbar, cursor);
				ViewHelper.setTranslationY(checkinLayout, cursor);
			}
		});
		animator.start();
	}
	
	
	/**
	 * Real hotels come first, in the rocket list order, and any id that findHotelSimple cannot
	 * resolve is dropped. Sample entries are appended after them. With no HotelManager the list is
	 * empty.
	 */
	private ArrayList<Hotel2> buildHotelList() {
		ArrayList<Hotel2> list = new ArrayList<Hotel2>();
		HotelManager manager = HotelManager.getInstance();
		if ( manager != null) {
			ArrayList<String> rocketList = manager.getHotel().getRocketList();
			if ( rocketList != null && rocketList.size() > 0 ) {
				for (String hotelId : rocketList) {
					Hotel2 hotel = manager.getHotel().findHotelSimple(hotelId);
					if (hotel != null) {
						list.add(hotel);
					}
				}
			}
			
			ArrayList<String> rocketSampleList = manager.getHotel().getRocketSampleList();
			if ( rocketSampleList != null && rocketSampleList.size() > 0 ) {
				for (String sampleUrl : rocketSampleList) {
					// A sample entry carries only the sample flag and its URL; the item click
					// handler ignores such rows.
					Hotel2 hotel = new Hotel2();
					hotel.setRocketSample(true);
					hotel.setRocketSampleUrl(sampleUrl);
					list.add(hotel);
				}
			}
			
		}
		return list;
	}


	private void refreshHotelList() {

		// The adapter and the empty view are replaced, and the click listeners are set again as in
		// setupListView.
		adapter = new RocketListAdapter(RocketDealResultActivity.this, buildHotelList(), coinAmount);
		hotelListView.setAdapter(adapter);
		// Scrolls back to the top, because the new rows replace whatever was shown before.
		hotelListView.smoothScrollToPosition(0);

		if ( adapter.getCount() < 1 ) {
			emptyView.setVisibility(View.VISIBLE);
			hotelListView.setOnItemClickListener(null);
			adapter.setOptionClickListener(null);
		} else {
			emptyView.setVisibility(View.GONE);
			hotelListView.setOnItemClickListener(hotelClickListener);
			adapter.setOptionClickListener(viewClickListener);
		}
	}

	/**
	 * Only the check-in date and the stored user key, which defaults to an empty string, are sent.
	 * The response replaces HotelManager's data before the list is rebuilt from it.
	 */
	private void requestHotelList() {
		showWaitingDialog();
		String checkin = HottelUtil.getReservationFormat(checkInDate);
		AnalyticsTracker.getDuration_GA_New();
		String userId = HottelUtil.getPreference().getStringPreferences("user_key", "");

		LocationRequest2 message = new LocationRequest2(userId, null, checkin);
		String requestMessage = HottelServerApi.getGson().toJson(message);

		GsonRequest<HomeData2> hotelRequest = new GsonRequest<HomeData2>(Request.Method.POST, HottelServerApi.getUrlHottelList(), HomeData2.class, null, null, requestMessage,
				new Response.Listener<HomeData2>() {
					@Override
					public void onResponse(HomeData2 response) {
						dismissWaitingDialog();
						HotelManager.createInstance(RocketDealResultActivity.this, response);
						// The server time offset is stored before the UI refresh.
						HottelUtil.saveTimeSyncGap(response.getTimeSync());
						// ui refresh
						refreshHotelList();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dismissWaitingDialog();
						logger.addLogEntry(RocketDealResultActivity.this.getClass(), "hotelRequest VolleyError " + error.toString());
						Toast.makeText(RocketDealResultActivity.this, getString(R.string.error_network) + System.getProperty("line.separator") + error.toString(), Toast.LENGTH_SHORT).show();
						// On any network error the user sees the error text and the screen closes.
						finish();
					}
				});
		// Uses the default timeout and backoff with 2 retries, so up to three attempts in all.
		hotelRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		GlobalApplication.getInstance().addToRequestQueue(hotelRequest, HottelServerApi.getTagHottelList());

	}
	
	private void showToolbar() {
		animateTranslationDecelerate(initialValue);
	}

	private void hideToolbar() {
		// Slides up by the toolbar's full height, which takes the check-in bar up with it.
		animateTranslationAccelerate(-toolbar.getHeight());
	}
	
	/**
	 * Maps hotel id to hotel name for rows visible when scrolling stopped. It is emptied on pause
	 * and on resume.
	 */
	private final HashMap<String, String> hotelNames = new HashMap<String, String>();
	private AdapterView.OnItemClickListener hotelClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Logger2.v(LogLevel.U, "mOnHotelClickListener " + position);
			
			for (Map.Entry<String, String> entry : hotelNames.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				logger.addLogEntry(RocketDealResultActivity.this.getClass(), "moveHotelDetail key " + key + ", value " + value);
			}
			// Sends every hotel collected so far as an impression, before the tapped row is even
			// resolved.
			AnalyticsTracker.measureImpression(RocketDealResultActivity.this, hotelNames, getString(R.string.ga_search_rocketdeal));

			
			// The header is always present once the list is set up, so tapping list position 1
			// opens adapter item 0. A tap on the header gives -1 and is ignored.
			if ( headerView != null ) position -= 1;
			if ( position < 0 ) return;
			
			Hotel2 hotel = adapter.getItem(position);
			if ( hotel.isRocketSample() ) return;
			String hotelId = hotel.getId();
			
			final Intent hotelIntent = new Intent(RocketDealResultActivity.this, HotelDetailActivity.class);
			hotelIntent.putExtra("hotel_id", hotelId);
			
			hotelIntent.putExtra("ga_from_type", "\ub85c\ucf13\ub9ac\uc2a4\ud2b8");
			// These two extras label the visit's source screen for analytics on the detail screen.
			hotelIntent.putExtra("ga_from_locate_detail", getString(R.string.hotel_product_impression_rocketdeal));

			// Dates go out in the same reservation string format that onCreate parses from its own
			// intent.
			hotelIntent.putExtra("search_checkin_date", HottelUtil.getReservationFormat(checkInDate));
			hotelIntent.putExtra("search_checkout_date", HottelUtil.getReservationFormat(checkOutDate));
			hotelIntent.putExtra("search_stay", stayNights);
			startActivity(hotelIntent);
		}
	};
	
	/**
	 * scrollOffset is the tapped message's distance from the list top. If the bubble would
	 * overflow below, it flips above. For example, with offset 500, message 40, bubble 100 and
	 * list 600, the sum 640 is more than 600, so it flips: green background, topMargin 400.
	 */
	private void animateBubble(final boolean visible) {
		
		final int messageHeight = getResources().getDimensionPixelSize(R.dimen.height_hotel_message);
		final int textHeight = (getResources().getDimensionPixelSize(R.dimen.height_hotel_bubble));
		boolean reverse = false;
		
		if (scrollOffset + messageHeight + textHeight > hotelListView.getHeight()) {
			reverse = true;
		}
		
		final boolean reverseAnim = reverse;
		final View dialogLayout = findViewById(R.id.layout_bubble);
		final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) dialogLayout.getLayoutParams();

		if (reverse) {
			dialogLayout.setBackgroundResource(R.drawable.bubble_green);
			layoutParams.topMargin = (int) scrollOffset - textHeight;
		} else {
			dialogLayout.setBackgroundResource(R.drawable.bubble_yellow);
			layoutParams.topMargin = messageHeight + (int) scrollOffset;
		}
		dialogLayout.setLayoutParams(layoutParams);
		dialogLayout.setVisibility(View.VISIBLE);
		
		int animDuration = animationDuration;
		AlphaAnimation alphaAnim;
		ScaleAnimation scaleAnimation;
		if (visible) {
			alphaAnim = new AlphaAnimation(0, 1);
			if (reverseAnim) {
				// The flipped bubble scales from its bottom-right corner, and the normal one from
				// its top-right corner, so each grows out of the edge nearest the message.
				scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
			} else {
				scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.f);
			}
		} else {
			alphaAnim = new AlphaAnimation(1, 0);
			if (reverseAnim) {
				scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
			} else {
				scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.f);
			}
		}

		AnimationSet set = new AnimationSet(true);
		set.addAnimation(scaleAnimation);
		set.addAnimation(alphaAnim);
		if (visible) {
			set.setInterpolator(new OvershootInterpolator());
		} else {
			set.setInterpolator(new AccelerateDecelerateInterpolator());
		}
		set.setDuration(animDuration);
		// The final frame is kept, so after hiding, the view stays VISIBLE but is drawn at zero
		// scale and alpha. Hiding reuses the scrollOffset saved at the show tap.
		set.setFillAfter(true);
		
		dialogLayout.startAnimation(set);
	}

	private void showWaitingDialog() {
    	Logger2.e(LogLevel.U, "showWaitingDialog");
    	// Shows the dialog only if it exists and is not already showing, so a second call does
    	// nothing.
    	if (waitingDialog != null && !waitingDialog.isShowing()) waitingDialog.show();
    }

    private void dismissWaitingDialog() {
        Logger2.e(LogLevel.U, "cancelWaitingDialog");
        // When no dialog exists yet, one is built on the application context only to be dismissed.
        // An existing dialog is always dismissed, whether or not it reports showing.
        if (waitingDialog != null && waitingDialog.isShowing()) waitingDialog.dismiss();
        else if (waitingDialog == null) {
            Logger2.e(LogLevel.U, "cancelWaitingDialog weired");
            waitingDialog = new LoadingDialog(GlobalApplication.getInstance());
            waitingDialog.dismiss();
        } else {
            Logger2.e(LogLevel.U, "cancelWaitingDialog weired not showing");
            waitingDialog.dismiss();
        }
    }

	/**
	 * Same reset as the settings result: check-in becomes today and check-out moves stayNights
	 * days later. Then the list is reloaded.
	 */
	@Override
	public void dateChangeListener() {
		super.dateChangeListener();

		if ( HottelUtil.getPreference() == null ) HottelUtil.createPreference(this);
		checkInDate = HottelUtil.getToday().getTime();

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(checkInDate);
		calendar.add(Calendar.DATE, stayNights);
		checkOutDate = calendar.getTime();

		updateDateText();
		requestHotelList();
	}

	private void updateDateText() {
		// Falls back to today for check-in only; check-out is formatted as it stands.
		if ( checkInDate == null ) {
			if ( HottelUtil.getPreference() == null ) HottelUtil.createPreference(this);
			checkInDate = HottelUtil.getToday().getTime();
		}
		String text = HottelUtil.getDateCheckinDetailFormat(checkInDate) + " - " + HottelUtil.getDateCheckinDetailFormat(checkOutDate);
		// Produces "check-in - check-out / " followed by the stay string resource, with stayNights
		// put into its format, for example 2.
		text += " / " + String.format(getString(R.string.calendar_info_stay_text), stayNights);
		checkinText.setText(text);
	}

	/**
	 * Shared by the check-in bar, the banner, the popup background and, through
	 * setOptionClickListener, the adapter's row views.
	 */
	private final View.OnClickListener viewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.layout_checkindate:
					final Intent calendarIntent = new Intent(RocketDealResultActivity.this, CalendarV2Activity.class);
					// The calendar opens with a stay of 1; its result comes back to
					// onActivityResult under calendarRequestCode.
					calendarIntent.putExtra("calendar_stay", 1);
					startActivityForResult(calendarIntent, calendarRequestCode);
					break;
				case R.id.bannerView:
					final Intent rocketVideoIntent = new Intent(RocketDealResultActivity.this, RocketVideoActivity.class);
					startActivity(rocketVideoIntent);
					break;
				case R.id.layout_popup_background:
					if ( popupState != Menu.NONE ) onBackPressed();
					break;
				case R.id.layout_contents:
					Logger2.v(LogLevel.U, "layout_contents Clicked " + v.getTag());
					break;
				case R.id.layout_message:
					Logger2.v(LogLevel.U, "layout_message Clicked " + v.getTag());
					if ( messageVisible ) {
						messageVisible = false;
						animateBubble(false);
					} else {
						messageVisible = true;
						int[] messageLocation = new int[2];
						int[] listLocation = new int[2];
						v.getLocationInWindow(messageLocation);
						hotelListView.getLocationInWindow(listLocation);
						// Both positions are window coordinates, so subtracting gives the
						// message's offset inside the list. For example, a message at y 700 and a
						// list at y 200 give 500.
						scrollOffset = messageLocation[1] - listLocation[1];
						animateBubble(true);
					}
					break;
			}
		}
	};

	@Override
	protected void onPause() {
		// Clearing on both pause and resume means only rows seen since the screen last came
		// forward count as impressions.
		hotelNames.clear();
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (waitingDialog == null) {
			waitingDialog = new LoadingDialog(this);
		}
		
		// Records this screen as the current funnel screen and clears any funnel hotel.
		HottelUtil.getPreference().setPreferences("chathead_funnel_screen", getString(R.string.ga_search_rocketdeal));
		HottelUtil.getPreference().setPreferences("chathead_funnel_hotel", null);

		hotelNames.clear();
	}

	/**
	 * Set only when the bubble is opened, and read by animateBubble to place it.
	 */
	private float scrollOffset;
	
	@Override
	public void onScrollChanged(final int delta, boolean firstScroll, boolean dragging) {}

	@Override
	public void onDownMotionEvent() {}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollDirection) {
		// An UP state hides the toolbar and a DOWN state shows it. The flag stops the same
		// direction from starting the animation again.
		if ( scrollDirection == ScrollState.UP ) {
			if ( toolbarVisible ) {
				hideToolbar();
				toolbarVisible = false;
			}
		} else if ( scrollDirection == ScrollState.DOWN && !toolbarVisible ) {
			showToolbar();
			toolbarVisible = true;
		}
	}

	@Override
	public void onBackPressed() {
		
		// An open bubble is closed first; only a back press with no bubble leaves the screen.
		if ( messageVisible ) {
			messageVisible = false;
			animateBubble(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Activity start and stop are reported to Google Analytics in matching onStart and onStop
		// calls.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
}
