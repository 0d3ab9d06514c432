package com.elterio.me.hottel.activity;
import android.content.Intent;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.network.ErrorResult;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.MessageHandler;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.CategoryPagerAdapter;
import com.elterio.me.hottel.adapter.EmptyAdapter;
import com.elterio.me.hottel.adapter.MenuAdapter;
import com.elterio.me.hottel.adapter.HotelListAdapter2;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.listener.CheckinDateChangeListener;
import com.elterio.me.hottel.callback.GroupLocateItemListener;
import com.elterio.me.hottel.callback.MapButtonListener;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.server.GsonRequest;
import com.elterio.me.hottel.server.HotelListRequest;
import com.elterio.me.hottel.server.DailyHotelList;
import com.elterio.me.hottel.server.Hotel;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.service.CustomRecoIntelligenceService;
import com.elterio.me.hottel.widget.CustomSwipeToRefresh;
import com.elterio.me.hottel.widget.ObservableListView;
import com.elterio.me.hottel.widget.ScrollCallbacks;
import com.vellatra.recointelligence.RECOIntelligence;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class MainActivity extends BaseActivity implements MessageHandler,
		CheckinDateChangeListener, GroupLocateItemListener, MapButtonListener, ScrollCallbacks {
	private static final LogHub logger = LogHub.INSTANCE;
	/**
	 * These message codes are posted by SessionCallback to report whether the Kakao session opened
	 * or failed.
	 */
	private static final int MESSAGE_KAKAO_OPENED = 4001;
	private static final int MESSAGE_KAKAO_FAILED = 4002;
	private Toolbar toolbar;
	private View checkinView;
	private HotelManager hotelData;
	private enum MainTab {
		HOTEL, CATEGORY, MENU
	};
	private ViewPager viewPager;
	private View btnDomestic, btnForeign;
	private ObservableListView listView;
	private View headerView, progressView;
	private CustomSwipeToRefresh swipeRefresh;
	private ArrayList<Hotel2> hotelList = new ArrayList<Hotel2>(), categoryItems2 = new ArrayList<Hotel2>();
	private HotelListAdapter2 hotelAdapter = null;
	private boolean waitingForData, emptyStateShown, headerExpanded, isRefreshing;
	private View layoutCategory;
	private String deepLinkCouponCode;
	private boolean bottomSheetShown;
	private final int colorAccent;
	private MainTab currentTab, currentTab2;
	private View tabView;
	private View.OnClickListener clickListener;
	private CoordinatorLayout coordinatorLayout;
	private final boolean isFirstLaunch;
	private RECOIntelligence recoIntelligence;

	private AtomicLong keyCounter, lastRequestTime;
	private AdapterView.OnItemClickListener itemClickListener;
	private AdapterView.OnItemClickListener menuItemClickListener;
	private HashMap <String, String> hashMap;

	private View guideOverlay;
	private TextView countText;
	private View guideBubble;
	private ImageView guideArrow;

	private int bubbleOrder;


	private void openHotelDetail(String hotelId, String checkInDate, String checkOutDate, String fromType) {
		// Every hotel recorded while scrolling is logged, then the whole set is sent as
		// home-screen impressions before the detail screen opens.
		Iterator iterator = hashMap.entrySet().iterator();
		while  (iterator.hasNext()) {
			Map.Entry pairs = (Map.Entry)iterator.next();
			String key = (String) pairs.getKey();
			String value = (String)pairs.getValue();
			logger.addLogEntry(this.getClass(), "moveHotelDetail key "+key+", value "+value);
		}
		AnalyticsTracker.measureImpression(this, hashMap, getString(R.string.ga_home));

		Intent intent = new Intent(this, HotelDetailActivity.class);
		intent.putExtra("hotel_id", hotelId);
		if (fromType != null)
			intent.putExtra("ga_from_type", fromType);
		intent.putExtra("ga_from_locate_detail", getString(R.string.hotel_product_impression_home));
		intent.putExtra("search_checkin_date", checkInDate);
		intent.putExtra("search_checkout_date", checkOutDate);
		intent.putExtra("search_stay", stayNights);

		// The coupon code is forwarded only when present and non-empty, so an unset code adds no
		// extra.
		if (deepLinkCouponCode != null && !deepLinkCouponCode.isEmpty()) {
			intent.putExtra("deep_link_coupone_code", deepLinkCouponCode);
		}
		startActivity(intent);
	}

	private void startSearch(ArrayList<Hotel> keywordList, final String searchKeyword) {
		setSearchView(false);
		// The formatted check-in date is passed in the firstHotelCd position of the request.
		requestInitialSearch(keywordList, searchKeyword, HottelUtil.getReservationFormat(checkInDate));
	}

	private void requestInitialSearch(ArrayList<Hotel> keywordList, final String searchKeyword, final String firstHotelCd) {
		logger.addLogEntry(this.getClass(), "requestInitialSearchVolley progress show");
		showWaitingDialog();

		String deviceId = HottelUtil.getPreference().getStringPreferences("user_key", "");
		final HotelListRequest hotelListRequest = new HotelListRequest(deviceId, keywordList, firstHotelCd);
		GsonRequest<DailyHotelList> jsonObjectRequest = new GsonRequest<DailyHotelList>(Request.Method.POST,
				HottelServerApi.getUrlSearchKeyword(), DailyHotelList.class, null, null, HottelServerApi.getGson().toJson(hotelListRequest),
				new Response.Listener<DailyHotelList>() {
					@Override
					public void onResponse(DailyHotelList response) {
						logger.addLogEntry(MainActivity.this.getClass(), "requestInitialSearchVolley progress hide ");
						// The waiting dialog is hidden before navigating, and the response is
						// passed on as a JSON string because the extras hold only serializable
						// values.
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
				// On error, only the dialog is dismissed; the user stays on this screen with no
				// navigation.
				hideWaitingDialog();
			}
		});
		GlobalApplication.getInstance().addToRequestQueue(jsonObjectRequest, HottelServerApi.getTagHottelSearchKeyword());
	}

	private class SessionCallback implements ISessionCallback {
		@Override
		public void onSessionOpened() {
			// The callback removes itself once the session opens, so it reacts to a single result.
			// The follow-up work is posted to the handler instead of running inside the SDK
			// callback.
			logger.addLogEntry(MainActivity.this.getClass(), "kakao onSessionOpened");
			if (sessionCallback != null)
				Session.getCurrentSession().removeCallback(sessionCallback);

			handler.sendEmptyMessage(MESSAGE_KAKAO_OPENED);
		}

		@Override
		public void onSessionOpenFailed(KakaoException exception) {
			if(exception != null) {
				Logger.e(exception);
			}

			// A failed open also unregisters the callback before the failure is reported through
			// the handler.
			Session.getCurrentSession().removeCallback(sessionCallback);

			handler.sendEmptyMessage(MESSAGE_KAKAO_FAILED);
		}
	}

	private void setupListView(boolean isAnimation) {
		listView = (ObservableListView) findViewById(R.id.recycler_view);
		// The previous tab's header is removed first; otherwise each call would stack another
		// header above the list.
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
				// A scroll state of 0 is SCROLL_STATE_IDLE, so impressions are collected only when
				// scrolling stops, not on every frame.
				if(scrollState == 0 && listView != null) {
					int lastItem = listView.getChildCount() - 1;
					for (int i=0; i<=lastItem; i++)
					{
						View vv = view.getChildAt(i);
						int pos = listView.getPositionForView(vv);

						int header = listView.getHeaderViewsCount();
						logger.addLogEntry(MainActivity.this.getClass(), "onScrollStateChanged header "+header);
						// With a header, list position 0 is the header itself, so it is skipped,
						// and every other position is shifted down by one to get the adapter
						// index. For example, list position 3 maps to adapter item 2.
						if (header > 0) {
							if (pos <= 0)
								continue;
							pos--;
						}
						if (hotelAdapter == null)
							return;
						if (pos < hotelAdapter.getCount()) {
							Hotel2 hotel2 = hotelAdapter.getItem(pos);
							if (hotel2 != null) {
								logger.addLogEntry(MainActivity.this.getClass(), "onScrollStateChanged "+hotel2.getName());
								// The map is keyed by hotel id, so a hotel seen again across
								// scrolls overwrites its entry instead of adding a duplicate.
								hashMap.put(hotel2.getId(), hotel2.getName());
							}
						}
					}
				}
			}
		});

		swipeRefresh = (CustomSwipeToRefresh) findViewById(R.id.swipe_refresh);

		// currentTab2 selects which content the shared list and pager show: the hotel list, the
		// category pager or the menu.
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
			// The spinner starts just above the bottom of the toolbar and check-in view and
			// travels 120 px further. For example, with a 168 px bar and a 40 px circle it moves
			// from 128 to 248.
			swipeRefresh.setProgressViewOffset(false, action_bar - swipe_margin, action_bar - swipe_margin + 120);

			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// The refresh spinner is cleared at once, and the reload runs without it.
					swipeRefresh.setRefreshing(false);
					reloadData(false);
				}
			});
			animateToolbarUp();
			headerExpanded = true;
			// If no data is pending and the list is empty, an EmptyAdapter is swapped in and the
			// click listeners are detached, so taps never index into an empty hotel list.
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
			// This assumes hotelAdapter was already built by an earlier HOTEL setup; otherwise
			// this line throws.
			hotelAdapter.removeAll();
			listView.setAdapter(null);
			swipeRefresh.setEnabled(false);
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
					// Page 0 is the domestic page and any other page is foreign. The two buttons
					// always mirror the selected page.
					if (position == 0) {
						btnDomestic.setSelected(true);
						btnForeign.setSelected(false);
					} else {
						btnDomestic.setSelected(false);
						btnForeign.setSelected(true);
						// This runs only the first time the foreign page is opened. It records
						// that the page was seen and hides the "new" badge for good.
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
			// When not animating, the check-in view is placed directly, and the header counts as
			// expanded.
			if (!isAnimation) {
				positionCheckinView();
				headerExpanded = true;
			}
		} else {
			viewPager.setAdapter(null);
			layoutCategory.setVisibility(View.GONE);
			hotelAdapter.removeAll();
			listView.setOnItemClickListener(null);
			hotelAdapter.setOptionClickListener(null);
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
		if (bubbleOrder <1 || bubbleOrder > 3)
			return;

		if (show) {
			guideOverlay.setVisibility(View.VISIBLE);
			guideOverlay.setClickable(true);
			guideOverlay.setOnClickListener(clickListener);
			CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(
					CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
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
				// This flag is written as soon as the last step is shown, before the user
				// dismisses it.
				HottelUtil.getPreference().setPreferences("show_guide_v040012", true);
			}
			guideBubble.setLayoutParams(lp);
			guideBubble.setVisibility(View.VISIBLE);
		} else {
			guideOverlay.setVisibility(View.GONE);
			guideOverlay.setClickable(false);
			guideOverlay.setOnClickListener(null);
		}

		Animation scaleAnimation;
		Animation alphaAnimation;
		if (show) {
			alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			// Scale pivots follow each bubble's gravity. Step 2 grows from its top-right corner
			// (1.0, 0.0), step 1 from top centre (0.5, 0.0) and step 3 from bottom centre (0.5,
			// 1.0).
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
		animation.setFillAfter(true);
		guideBubble.startAnimation(animation);

		if (!show) {
			// The step advances and is persisted only on hide, so a bubble that is shown but never
			// dismissed is shown again at the same step next time.
			bubbleOrder++;
			HottelUtil.getPreference().setPreferences("show_guide_bubble_order", bubbleOrder);

			// The listener is attached after startAnimation, but the animation runs for 200 ms, so
			// it is in place before onAnimationEnd fires. It turns the bubble GONE because
			// setFillAfter alone would leave an invisible view in the layout.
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
			// A 300 ms delay lets the 200 ms hide animation finish before the next bubble appears.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showGuideBubble(true, false);
				}
			}, 300);
		}
	}

	private void animateToolbarTranslation(float destTranslationY) {
		// This returns early when the toolbar is already at the target, so no animator starts for
		// a no-op.
		if (ViewHelper.getTranslationY(toolbar) == destTranslationY) {
			return;
		}

		ValueAnimator toolbarAnimator = ValueAnimator.ofFloat(ViewHelper.getTranslationY(toolbar), destTranslationY).setDuration(300);
		toolbarAnimator.setInterpolator(new DecelerateInterpolator());
		toolbarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				// The toolbar and the check-in view get the same translation on every frame, so
				// they move as one block.
				float translationY = (Float) animator.getAnimatedValue();
				ViewHelper.setTranslationY(toolbar, translationY);
				ViewHelper.setTranslationY(checkinView, translationY);
			}
		});

		toolbarAnimator.start();
	}

	/**
	 * Every Kakao Story failure path, including a closed session, no sign-up and a user with no
	 * story account, falls back to requesting login.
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
		public void onNotKakaoStoryUser() {
			requestLogin();
		}

		@Override
		public void onFailure(ErrorResult errorResult) {
			requestLogin();
		}
	}

	private List<Pair<String, String>> getKeyInfoList(final MobileKey key) {
		// The capacity of 11 matches the eleven pairs added below. The order in which they are
		// added is the order they are listed in.
		List<Pair<String, String>> keyInfoList = new ArrayList<>(11);

		keyInfoList.add(Pair.create(getString(R.string.keyInfoIdentifier), key.getIdentifier().value()));
		keyInfoList.add(Pair.create(getString(R.string.keyInfoExternalId), key.getExternalId()));
		keyInfoList.add(Pair.create(getString(R.string.keyInfoLabel), key.getLabel()));
		keyInfoList.add(Pair.create(getString(R.string.keyInfoType), key.getType()));
		keyInfoList.add(Pair.create(getString(R.string.keyInfoCardTechnology), getTechnologyName(key.getCardTechnology())));
		keyInfoList.add(Pair.create(getString(R.string.keyInfoIssuer), key.getIssuer()));
		keyInfoList.add(Pair.create(getString(R.string.keyInfoCardNumber), key.getCardNumber()));
		// Validity dates are shown with year, date and time, formatted for the device locale.
		String infoValidFrom = DateUtils.formatDateTime(this, key.getBeginDate().getTime().getTime(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
		keyInfoList.add(Pair.create(getString(R.string.keyInfoValidFrom), infoValidFrom));

		String infoValidTo = DateUtils.formatDateTime(this, key.getEndDate().getTime().getTime(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
		keyInfoList.add(Pair.create(getString(R.string.keyInfoValidTo), infoValidTo));

		keyInfoList.add(Pair.create(getString(R.string.keyInfoConfigurationUrl), key.getConfigurationURL()));
		keyInfoList.add(Pair.create(getString(R.string.keyInfoReadbackUrl), key.getReadbackURL()));

		return keyInfoList;
	}

	private void initRecoIntelligence() {
		// The application context is used so the service does not hold a reference to this
		// activity.
		recoIntelligence = RECOIntelligence.getInstance(getApplicationContext(),
				CustomRecoIntelligenceService.class, "YOUR_RECO_API_KEY");
	}
}
