/*
 * Shows hotel search results that arrive in the launching intent as a JSON string, parses them
 * with Gson into a DailyHotelList and lists that list's today hotels in an ObservableListView with
 * an empty header row and a concierge footer card. The search is re-run as a Volley POST on
 * swipe-to-refresh, when the calendar screen returns new dates, and on a date change; each reply
 * replaces the adapter. Scroll gestures slide the toolbar and the check-in bar together, out of
 * view or back. Hotels visible when scrolling stops are collected in viewedHotels, sent as
 * impressions when a hotel is opened, and cleared on pause and resume. onCreate must set the
 * check-in text view, dates, keywords and coin amount before updateDateText and initViews read
 * them.
 */
package com.elterio.me.hottel.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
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

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.Gson;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.Logger2.LogLevel;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.HotelListAdapter3;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.server.CoinAmount;
import com.elterio.me.hottel.server.DailyHotelList;
import com.elterio.me.hottel.server.GsonRequest;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.server.HotelListRequest;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.widget.LoadingDialog;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Search results screen; it also receives the list's scroll gestures through
 * ObservableScrollViewCallbacks to drive the toolbar animation.
 */
public class InitialResultActivity extends BaseActivity implements
		ObservableScrollViewCallbacks {
	/**
	 * Shared LogHub instance used for the scroll and click diagnostics below.
	 */
	private static final LogHub logger = LogHub.INSTANCE;
	private final boolean pendingRefresh = false;
	private ObservableListView listView;
	private ArrayList<Hotel2> hotels;
	private HotelListAdapter3 adapter = null;
	private Toolbar toolbar;
	/**
	 * True while the toolbar is shown or animating back in; onUpOrCancelMotionEvent flips it so
	 * each change of scroll direction starts at most one animation.
	 */
	private boolean toolbarVisible;
	/**
	 * Read from the intent in onCreate and handed to every adapter that is built.
	 */
	private CoinAmount paymentCoinAmount;
	private View emptyView;
	private ArrayList<String> keywords;
	private String keyword;
	private final int initialFlag = 0;
	private DailyHotelList searchResponse;
	private int popupDepth = 0;
	/**
	 * animDuration is in milliseconds and is used by both toolbar animators and the bubble
	 * animation.
	 */
	private final int animDuration = 200, paddingDp = 20, maxHotels = 100;
	private View checkinLayout;
	private View emptyHeader;
	private View popupBackground;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int dateChangeRequest = 2006, overlayRequest = 3001,
			calendarRequest = 3003;
	private TextView checkinText;
	private LoadingDialog waitingDialog;
	/**
	 * Maps hotel id to name for rows seen when scrolling stopped; being a map, a hotel seen
	 * several times is kept once.
	 */
	private HashMap<String, String> viewedHotels = new HashMap<String, String>();
	private boolean bubbleShown;
	/**
	 * Vertical distance in pixels from the list's top to the tapped message view, set in the click
	 * listener just before toggleMessageBubble reads it.
	 */
	private float scrollOffset;

	/**
	 * Hides the toolbar by animating its translation to toY; it returns at once if the translation
	 * is already negative (hidden or being hidden), so repeated scroll-up events do not restart
	 * the slide. Example: toolbar height 56 px animates from 0 to -56 over 200 ms.
	 */
	private void animateToolbarAccelerate(float toY) {
		if (ViewHelper.getTranslationY(toolbar) < 0) {
			return;
		}
		ValueAnimator animator = ValueAnimator
				.ofFloat(ViewHelper.getTranslationY(toolbar), toY)
				.setDuration(animDuration);
		animator.setInterpolator(new AccelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				float y = (float) animator.getAnimatedValue();
				ViewHelper.setTranslationY(toolbar, y);

				// The check-in bar gets the same offset so it stays attached under the toolbar
				// while it moves.
				ViewHelper.setTranslationY(checkinLayout, y);
			}
		});
		animator.start();
	}

	/**
	 * Replaces the shown list with the today hotels of a fresh server reply, rebuilding the
	 * adapter and empty view state.
	 */
	private void showResults(DailyHotelList response) {
		hotels = new ArrayList<Hotel2>();
		searchResponse = response;
		hotels = searchResponse.getTodayHotels();

		if (hotels.size() < 1) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}

		// A new adapter is built each time instead of updating the old one, so the list is
		// scrolled back to the top afterwards.
		adapter = new HotelListAdapter3(this, hotels, paymentCoinAmount);
		listView.setAdapter(adapter);
		// as in initViews: rows open hotels only when there are hotels
		listView.setOnItemClickListener(hotels.size() < 1 ? null : hotelClickListener);
		adapter.setOptionClickListener(hotels.size() < 1 ? null : clickListener);
		listView.smoothScrollToPosition(0);
	}

	/**
	 * Uses the server API's Gson so the intent JSON is mapped the same way as network replies;
	 * hotels is taken from the parsed result.
	 */
	private void parseResponse(String response) {
		Gson gson = HottelServerApi.getGson();
		searchResponse = gson.fromJson(response, DailyHotelList.class);
		hotels = searchResponse.getTodayHotels();
	}

	/**
	 * Only the current check-in date, in reservation format, is passed on with the keywords.
	 */
	private void search(ArrayList<String> keywords) {
		searchHotels(keywords, HottelUtil.getReservationFormat(checkInDate));
	}

	/**
	 * Shows the waiting dialog, builds a request holding the stored user key (empty string if
	 * none), the keyword list as hotel ids and the date, and POSTs it as JSON. On success the
	 * dialog closes and the reply replaces the list; on error the dialog closes and the current
	 * list stays.
	 */
	private void searchHotels(ArrayList<String> keywords, String date) {
		showWaitingDialog();

		String user = HottelUtil.getPreference().getStringPreferences("user_key", "");
		HotelListRequest request = new HotelListRequest(user);
		request.setHotelIdList(keywords);
		request.setDatenum(date);

		Response.Listener<DailyHotelList> listener = new Response.Listener<DailyHotelList>() {
			@Override
			public void onResponse(DailyHotelList response) {
				cancelWaitingDialog();
				showResults(response);
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger2.e(LogLevel.U, "onErrorResponse " + error.toString());
				cancelWaitingDialog();
			}

		};
		GsonRequest<DailyHotelList> gsonRequest = new GsonRequest<DailyHotelList>(
				Method.POST, HottelServerApi.getUrlSearchKeyword(),
				DailyHotelList.class, null, null,
				HottelServerApi.getGson().toJson(request), listener,
				errorListener);
		// The request is tagged with the keyword search tag when queued.
		GlobalApplication.getInstance().addToRequestQueue(gsonRequest,
				HottelServerApi.getTagHottelSearchKeyword());
	}

	/**
	 * Places the bubble relative to the tapped message: below it on a yellow background when it
	 * fits inside the list, otherwise above it on a green one. Example: list 1000 px, offset 800,
	 * message 100, bubble 150 gives 1050 > 1000, so the bubble goes above with topMargin 800 - 150
	 * = 650.
	 */
	private void toggleMessageBubble(boolean show) {
		int messageHeight = getResources().getDimensionPixelSize(
				R.dimen.height_hotel_message);
		int bubbleHeight = getResources().getDimensionPixelSize(
				R.dimen.height_hotel_bubble);

		boolean observOver = false;
		if (scrollOffset + messageHeight + bubbleHeight > listView.getHeight()) {
			observOver = true;
		}

		View bubbleLayout = findViewById(R.id.layout_bubble);

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bubbleLayout
				.getLayoutParams();

		if (observOver) {
			bubbleLayout.setBackgroundResource(R.drawable.bubble_green);
			params.topMargin = (int) scrollOffset - bubbleHeight;
		} else {
			bubbleLayout.setBackgroundResource(R.drawable.bubble_yellow);
			params.topMargin = messageHeight + (int) scrollOffset;
		}

		bubbleLayout.setLayoutParams(params);
		// Made visible for hiding too, so the hide animation can be seen; the filled-after end
		// state then keeps it invisible.
		bubbleLayout.setVisibility(View.VISIBLE);

		Animation scale;
		Animation alpha;

		if (show) {
			alpha = new AlphaAnimation(0, 1);
			if (observOver) {
				// Pivot at the bubble's bottom-right corner when it sits above the message, at the
				// top-right when below, so it grows from the edge nearest the message.
				scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
			} else {
				scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
			}
		} else {
			alpha = new AlphaAnimation(1, 0);
			if (observOver) {
				scale = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
			} else {
				scale = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
			}
		}
		// The shared interpolator set on the group applies to both the scale and the alpha.
		AnimationSet set = new AnimationSet(true);

		set.addAnimation(scale);
		set.addAnimation(alpha);

		if (show) {
			// An overshoot gives a pop when showing; hiding eases in and out instead.
			set.setInterpolator(new OvershootInterpolator());
		} else {
			set.setInterpolator(new AccelerateDecelerateInterpolator());
		}
		set.setDuration(animDuration);
		// Keeps the last frame, which is what leaves a hidden bubble at zero scale and alpha while
		// its visibility stays VISIBLE.
		set.setFillAfter(true);
		bubbleLayout.startAnimation(set);

	}

	/**
	 * Builds the list from the intent JSON; hotels must be parsed here before the first adapter is
	 * created from it.
	 */
	private void initViews() {

		String temp = getIntent().getStringExtra("searchHotel");
		parseResponse(temp);

		listView = (ObservableListView) findViewById(R.id.recycler_view);
		listView.setScrollViewCallbacks(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Impressions are only recorded once scrolling settles; count is the last child
				// index, so the inclusive loop covers every visible row.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (listView != null) {
						int count = listView.getChildCount() - 1;
						for (int i = 0; i <= count; i++) {
							View v = view.getChildAt(i);
							int pos = listView.getPositionForView(v);

							int headers = listView.getHeaderViewsCount();
							logger.addLogEntry(InitialResultActivity.this.getClass(),
									"onScrollStateChanged header " + headers);

							// The header row takes list position 0 and is skipped; position 3, for
							// example, maps to hotel index 2.
							if (headers > 0) {
								if (pos > 0) {
									pos = pos - 1;
								} else {
									continue;
								}
							}
							if (adapter == null) {
								return;
							}
							// After the shift the footer's position equals the adapter count, so
							// this bound keeps it out: with 5 hotels, the footer at 6 becomes 5,
							// which is not below 5.
							if (pos < adapter.getCount()) {
								Hotel2 hotel = adapter.getItem(pos);
								if (hotel != null) {
									logger.addLogEntry(InitialResultActivity.this.getClass(),
											"onScrollStateChanged "
													+ hotel.getName());
									viewedHotels.put(hotel.getId(),
											hotel.getName());
								}
							}
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// The header is inflated without a parent; because it is added, every list position is one
		// ahead of the adapter index.
		emptyHeader = getLayoutInflater().inflate(
				R.layout.view_empty_header_checkin, null);
		listView.addHeaderView(emptyHeader);

		View footer = getLayoutInflater().inflate(
				R.layout.view_concierge_card, null);
		listView.addFooterView(footer);
		footer.findViewById(R.id.layout_concierge_card).setOnClickListener(
				clickListener);

		adapter = new HotelListAdapter3(this, hotels, paymentCoinAmount);
		listView.setAdapter(adapter);

		final SwipeRefreshLayout swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		swipe.setEnabled(true);

		swipe.setColorSchemeResources(R.color.hottel_color,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		// The refresh spinner starts where the toolbar-and-check-in area ends minus the circle's
		// height and travels 120 px further; for example 104 - 40 gives 64 to 184.
		int start = getResources().getDimensionPixelSize(
				R.dimen.height_toolbar_checkinview)
				- getResources().getDimensionPixelSize(
						R.dimen.height_swipe_refresh_circle);
		int end = start + 120;
		swipe.setProgressViewOffset(false, start, end);

		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The spinner is stopped at once; progress is shown by the waiting dialog that
				// searchHotels opens.
				swipe.setRefreshing(false);
				search(keywords);
			}
		});
		emptyView = findViewById(R.id.layout_empty);
		// With no hotels, row and option clicks are detached, matching showResults.
		if (hotels.size() < 1) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setOnItemClickListener(null);
			adapter.setOptionClickListener(null);
		} else {
			emptyView.setVisibility(View.GONE);
			listView.setOnItemClickListener(hotelClickListener);
			adapter.setOptionClickListener(clickListener);
		}

		keyword = getIntent().getStringExtra("searchKeyword");
		int count = hotels.size();
		// Reports the initial search as an analytics event labelled with the keyword and carrying
		// the result count.
		AnalyticsTracker.GA_eventTracker(this, String.format(
				getString(R.string.ga_search_initial), keyword),
				"검색", keyword,
				AnalyticsTracker.GA_STRING_EMPTY, count);
		Logger2.v(LogLevel.U, "initial search " + keyword + ", num " + count);
	}

	/**
	 * Shows the toolbar by animating to toY; it is skipped only when the translation already
	 * equals the target.
	 */
	private void animateToolbarDecelerate(float toY) {
		if (ViewHelper.getTranslationY(toolbar) == toY) {
			return;
		}
		ValueAnimator animator = ValueAnimator
				.ofFloat(ViewHelper.getTranslationY(toolbar), toY)
				.setDuration(animDuration);
		animator.setInterpolator(new DecelerateInterpolator());

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				float y = (float) animator.getAnimatedValue();
				ViewHelper.setTranslationY(toolbar, y);

				ViewHelper.setTranslationY(checkinLayout, y);
			}
		});
		animator.start();
	}

	/**
	 * Writes "check-in - check-out / stay" into the check-in bar, falling back to today for a
	 * missing check-in after creating the preference store if needed, as is done before each
	 * getToday call here.
	 */
	private void updateDateText() {
		if (checkInDate == null) {
			if (HottelUtil.getPreference() == null) {
				HottelUtil.createPreference(this);
			}
			checkInDate = HottelUtil.getToday().getTime();
		}
		String temp = HottelUtil.getDateCheckinDetailFormat(checkInDate) + " - "
				+ HottelUtil.getDateCheckinDetailFormat(checkOutDate);
		String temp2 = String.format(getString(R.string.calendar_info_stay_text), stayNights);

		String string = temp + " / " + temp2;
		checkinText.setText(string);
	}

	private void showToolbar() {
		animateToolbarDecelerate(0);
	}

	private void hideToolbar() {
		animateToolbarAccelerate(-toolbar.getHeight());
	}

	/**
	 * Shows only an existing dialog that is not yet showing; the dialog is first created in
	 * onResume or onActivityResult.
	 */
	private void showWaitingDialog() {
		Logger2.e(LogLevel.U, "showWaitingDialog");
		if (waitingDialog != null && !waitingDialog.isShowing()) {
			waitingDialog.show();
		}
	}

	/**
	 * Dismisses the dialog; if none exists yet, one is created on the application context and
	 * dismissed, so waitingDialog is non-null afterwards.
	 */
	private void cancelWaitingDialog() {
		Logger2.e(LogLevel.U, "cancelWaitingDialog");
		if (waitingDialog != null && waitingDialog.isShowing()) {
			waitingDialog.dismiss();
		} else if (waitingDialog == null) {
			Logger2.e(LogLevel.U, "cancelWaitingDialog weired");
			waitingDialog = new LoadingDialog(GlobalApplication.getInstance());
			waitingDialog.dismiss();
		} else {
			Logger2.e(LogLevel.U, "cancelWaitingDialog weired not showing");
			waitingDialog.dismiss();
		}
	}

	/**
	 * Base activity date hook: resets check-in to today and keeps the stay length, so two nights
	 * from today gives a check-out two days later, then refreshes the text and the search.
	 */
	@Override
	public void dateChangeListener() {
		super.dateChangeListener();

		if (HottelUtil.getPreference() == null) {
			HottelUtil.createPreference(this);
		}
		checkInDate = HottelUtil.getToday().getTime();

		Calendar out = Calendar.getInstance();
		out.setTime(checkInDate);
		out.add(Calendar.DATE, stayNights);

		checkOutDate = out.getTime();
		updateDateText();
		search(keywords);
	}

	/**
	 * Opens the tapped hotel's detail screen after logging the viewed hotels and reporting them as
	 * impressions under the search screen name.
	 */
	private AdapterView.OnItemClickListener hotelClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Logger2.v(LogLevel.U, "mOnHotelClickListener " + position);
			for (Map.Entry<String, String> item : viewedHotels.entrySet()) {
				String key = item.getKey();
				String value = item.getValue();
				logger.addLogEntry(InitialResultActivity.this.getClass(), "moveHotelDetail key " + key
						+ ", value " + value);
			}
			AnalyticsTracker.measureImpression(
					InitialResultActivity.this,
					viewedHotels,
					String.format(getString(R.string.ga_search_initial),
							keyword));
			String Id = "";
			// the header view shifts list positions by one
			if (emptyHeader != null) {
				position--;
			}
			if (position < 0 || position >= adapter.getCount()) return; // the header or the concierge footer
			Id = adapter.getItem(position).getId();
			String hotelId = Id;
			Intent intent;
			intent = new Intent(InitialResultActivity.this,
					HotelDetailActivity.class);

			// Passes the hotel id, analytics source tags, both dates in reservation format and the
			// stay length to the detail screen.
			intent.putExtra("hotel_id", hotelId);
			intent.putExtra("ga_from_type", "검색_" + keyword);
			intent.putExtra("ga_from_locate_detail", String.format(
					getString(R.string.hotel_product_impression_search), keyword));
			intent.putExtra("ga_search_tag", keyword);
			intent.putExtra("search_checkin_date", HottelUtil.getReservationFormat(checkInDate));
			intent.putExtra("search_checkout_date", HottelUtil.getReservationFormat(checkOutDate));
			intent.putExtra("search_stay", stayNights);
			startActivity(intent);
		}
	};

	/**
	 * Pairs the closing transition with the opening one set in onCreate.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
	}

	/**
	 * Creates the dialog if needed, because the date branches below start a search that shows it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (waitingDialog == null) {
			waitingDialog = new LoadingDialog(this);
		}
		// 9998 is the code used below when opening the overlay permission settings; on return the
		// chat head is tried again.
		if (requestCode == 9998) {
			HottelUtil.showChatHead(this, String.format(
					getString(R.string.ga_search_initial), keyword));
		} else if (requestCode == overlayRequest && resultCode == RESULT_OK) {
			// Opens the system overlay permission screen for this package after the explanation
			// dialog returned OK.
			Intent intent = new Intent(
					Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
							.parse("package:" + getPackageName()));
			startActivityForResult(intent, 9998);
		} else if (requestCode == calendarRequest && resultCode == RESULT_OK) {

			long in = data.getLongExtra("user_checkin_date", 0);
			long out = data.getLongExtra("user_checkout_date", 0);
			// The stay defaults to 1 when the extra is missing.
			int duration = data.getIntExtra("user_stay", 1);

			// Missing date extras come back as 0, so this leaves the dates and results unchanged.
			if (in < 1 || out < 1) {
				return;
			}
			Calendar cal = Calendar.getInstance();

			cal.setTimeInMillis(in);
			checkInDate = cal.getTime();

			cal.setTimeInMillis(out);
			checkOutDate = cal.getTime();

			stayNights = duration;

			updateDateText();
			search(keywords);

		} else if (requestCode == dateChangeRequest) {
			if (HottelUtil.getPreference() == null) {
				HottelUtil.createPreference(this);
			}
			checkInDate = HottelUtil.getToday().getTime();

			Calendar out = Calendar.getInstance();
			out.setTime(checkInDate);
			out.add(Calendar.DATE, stayNights);

			checkOutDate = out.getTime();

			updateDateText();
			search(keywords);
		}
	}

	/**
	 * Back first closes an open message bubble; only a second back leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (bubbleShown) {
			bubbleShown = false;
			toggleMessageBubble(bubbleShown);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * A recreated instance (non-null saved state) finishes instead of building the screen again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			finish();
			return;
		}
		overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);

		setContentView(R.layout.activity_initial_result);

		toolbar = (Toolbar) findViewById(R.id.tool_bar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView titleText = (TextView) findViewById(R.id.toolbar_title);
		titleText.setText(R.string.search_result);

		toolbar.setNavigationIcon(getResources()
				.getDrawable(R.drawable.btn_back));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		paymentCoinAmount = getIntent().getParcelableExtra(
				"payment_coin_amount");

		String in = getIntent().getStringExtra("search_checkin_date");
		String out = getIntent().getStringExtra("search_checkout_date");
		// Without a check-in date the screen shows an error and leaves; the check-out extra is not
		// checked.
		if (in == null) {
			Toast.makeText(this, R.string.hotel_date_error, Toast.LENGTH_SHORT)
					.show();
			onBackPressed();
			return;
		} else {
			checkInDate = HottelUtil.getReservationDate(in);
			checkOutDate = HottelUtil.getReservationDate(out);
		}

		stayNights = getIntent().getIntExtra("search_stay", 1);

		checkinLayout = findViewById(R.id.layout_checkin);
		findViewById(R.id.layout_checkindate).setOnClickListener(clickListener);
		checkinText = (TextView) findViewById(R.id.checkin_text);
		// Provisional text from today's date; updateDateText below overwrites it with the full
		// range.
		String temp = HottelUtil.getDateCheckinDetailFormat(HottelUtil.getToday().getTime());
		checkinText.setText(temp);

		popupBackground = findViewById(R.id.layout_popup_background);
		popupBackground.setOnClickListener(clickListener);
		keywords = (ArrayList<String>) getIntent().getSerializableExtra(
				"keywords");

		// The toolbar starts visible and hotels starts empty until initViews parses the intent.
		toolbarVisible = true;
		hotels = new ArrayList<Hotel2>();

		AnalyticsTracker.GA_screenTracker(this,String.format(getString(R.string.ga_search_initial), keyword));
		// Runs after checkinText and the dates are set; initViews then needs paymentCoinAmount and
		// keywords, set above.
		updateDateText();
		initViews();
	}

	@Override
	public void onDownMotionEvent() {

	}

	/**
	 * Impressions are cleared on pause so they are counted per visit to the list.
	 */
	@Override
	protected void onPause() {
		viewedHotels.clear();
		super.onPause();
	}

	/**
	 * Creates the dialog once and records this screen as the chat head funnel screen, clearing the
	 * funnel hotel.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (waitingDialog == null) {
			waitingDialog = new LoadingDialog(this);
		}

		HottelUtil.getPreference().setPreferences("chathead_funnel_screen",
				String.format(getString(R.string.ga_search_initial), keyword));
		HottelUtil.getPreference().setPreferences("chathead_funnel_hotel",
				null);
		viewedHotels.clear();
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll,
			boolean dragging) {
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	/**
	 * A scroll-up gesture hides the bars and a scroll-down gesture shows them; any other state
	 * leaves them as they are.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollDirection) {
		if (scrollDirection == ScrollState.UP) {
			if (toolbarVisible) {
				hideToolbar();
				toolbarVisible = false;
			}
		} else if (scrollDirection == ScrollState.DOWN) {
			if (!toolbarVisible) {
				showToolbar();
				toolbarVisible = true;
			}
		}
	}

	/**
	 * Shared click handler for the concierge card, popup background, row contents, check-in bar
	 * and message views, chosen by view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_concierge_card:
				// When the chat head cannot be shown, an explanation dialog is opened with
				// overlayRequest, whose OK result leads to the permission screen in
				// onActivityResult.
				if (HottelUtil.showChatHead(
						InitialResultActivity.this,
						String.format(
								getString(R.string.ga_search_initial), keyword))) {
				} else {
					Intent intent = new Intent(InitialResultActivity.this,
							DialogImage.class);
					intent.putExtra(
							"title",
							InitialResultActivity.this
									.getResources()
									.getString(
											R.string.dialog_permission_overlay_title));
					intent.putExtra(
							"desc",
							InitialResultActivity.this
									.getResources()
									.getString(
											R.string.dialog_permission_overlay_desc));
					intent.putExtra("img_res", R.drawable.img_popup_start);

					startActivityForResult(intent, overlayRequest);
				}
				break;
			case R.id.layout_popup_background:
				if (popupDepth != 0) {
					onBackPressed();
				}
				break;
			case R.id.layout_contents:
				Logger2.v(LogLevel.U, "layout_contents Clicked " + v.getTag());
				break;
			case R.id.layout_checkindate:
				Intent intent = new Intent(InitialResultActivity.this,
						CalendarV2Activity.class);
				// The calendar is always started with a stay of 1, whatever stayNights currently
				// is.
				intent.putExtra("calendar_stay", 1);
				startActivityForResult(intent, calendarRequest);
				break;
			case R.id.layout_message:
				Logger2.v(LogLevel.U, "layout_message Clicked " + v.getTag());
				if (bubbleShown) {
					bubbleShown = false;
					toggleMessageBubble(bubbleShown);
				} else {
					bubbleShown = true;
					// Converts the message's window position into an offset inside the list:
					// message at y 500 and list at y 180 give 320.
					int[] messageLocation = new int[2];
					int[] listLocation = new int[2];
					v.getLocationInWindow(messageLocation);
					listView.getLocationInWindow(listLocation);
					scrollOffset = messageLocation[1] - listLocation[1];
					toggleMessageBubble(bubbleShown);
				}
				break;
			}
		}
	};
}
