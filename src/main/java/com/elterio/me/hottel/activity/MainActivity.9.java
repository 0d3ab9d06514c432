package com.elterio.me.hottel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.a.u;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.network.ErrorResult;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;
import com.parse.FindCallback;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.MessageHandler;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.WeakHandler;
import com.elterio.me.hottel.adapter.AlphaInAnimationAdapter;
import com.elterio.me.hottel.adapter.EmptyAdapter;
import com.elterio.me.hottel.adapter.HotelListAdapter2;
import com.elterio.me.hottel.adapter.ScaleAnimationAdapter;
import com.elterio.me.hottel.adapter.SearchAdapter;
import com.elterio.me.hottel.callback.DataErrorListener;
import com.elterio.me.hottel.callback.GroupLocateItemListener;
import com.elterio.me.hottel.callback.MapButtonListener;
import com.elterio.me.hottel.data.ChatMessage;
import com.elterio.me.hottel.data.ConciergeManager;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.data.RecentPlaceList;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.server.ContentItem;
import com.elterio.me.hottel.server.GsonRequest;
import com.elterio.me.hottel.server.Hotel;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.server.HomeData2;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.HotelSearchIndex;
import com.elterio.me.hottel.server.JsonObjectRequest;
import com.elterio.me.hottel.server.JsonStringRequest;
import com.elterio.me.hottel.server.ReservationAction;
import com.elterio.me.hottel.server.UserProfile2;
import com.elterio.me.hottel.server.UserProfile3;
import com.elterio.me.hottel.widget.LoadingDialog;
import com.elterio.me.hottel.widget.ObservableListView;
import com.elterio.me.hottel.widget.ScrollCallbacks;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import me.elterio.textviewcustom.EditTextCustom;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements MessageHandler,
		DataErrorListener, GroupLocateItemListener, MapButtonListener, ScrollCallbacks {

	private static final LogHub logger = LogHub.INSTANCE;

	/**
	 * Message codes sent to the handler to report the Kakao login result.
	 */
	private static final int WHAT_KAKAO_LOGIN_COMPLETE = 4001;
	private static final int WHAT_KAKAO_LOGIN_CANCEL = 4002;

	private final int minItemWidth;
	private final int mapAnimDuration;
	private final int headerHeight;

	private boolean waitingForData;


	private ObservableListView listView;

	private View errorView;

	private ArrayList<Hotel2> hotelList = new ArrayList<Hotel2>();
	private ArrayList<Hotel2> categoryItems2 = new ArrayList<Hotel2>();
	private ArrayList<Hotel> hotelItems;
	private ArrayList<Hotel> categoryItems;



	private HotelListAdapter2 hotelAdapter = null;
	private SearchAdapter hotelAdapter2;
	private HotelSearchIndex listAdapter;




	private AtomicLong lastRequestTime;


	private WeakHandler handler;

	private boolean isRefreshing;
	private boolean isMapVisible;
	private boolean inviteFriend;
	private boolean emptyStateShown;
	private String deepLinkHotelId;
	private String deepLinkCheckin;
	private String deepLinkParam;
	private String deepLinkCouponCode;
	private String pendingActionJson;
	private String deepLinkWebTitle;
	private String deepLinkWebUrl;

	private HotelManager hotelData;

	private ViewPager viewPager2;
	private CoordinatorLayout coordinatorLayout;
	private View headerView;
	private View bannerLayout;
	private View searchBackground;

	private EditTextCustom searchEditText;




	private RecyclerView recyclerView;


	private LoadingDialog customWidget;

	private BroadcastReceiver seosReceiver;



	private View.OnClickListener clickListener;


	private AdapterView.OnItemClickListener itemClickListener;

	private AdapterView.OnItemClickListener menuItemClickListener;
	Runnable deepLinkWebRunnable;
	Runnable deepLinkHotelRunnable;

	/**
	 * Handles at most one pending action per call, in this priority order: invite, reservation
	 * result, web deep link, hotel deep link, coupon, then the stored JSON action. Lower-priority
	 * actions wait for a later call.
	 */
	private void handlePendingAction() {
		if (inviteFriend) {
			inviteFriend = false;
			openInvitePage();
		} else if (isRefreshing) {
			isRefreshing = false;
			openReserveResult();
		} else if (deepLinkWebUrl != null && deepLinkWebTitle != null) {
			// Removing before posting keeps at most one copy of the runnable queued, however often
			// this runs; it then fires after 100 ms.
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
			// A creation time of 0 means it was never stored, so the coupon is dropped rather than
			// applied.
			if (userCreated > 0) {
				Calendar utcNow = Calendar.getInstance();
				utcNow.setTimeInMillis(userCreated);
				Calendar koreaNow = HottelUtil.getToday();
				koreaNow.set(Calendar.HOUR_OF_DAY, 0);
				koreaNow.set(Calendar.MINUTE, 0);
				koreaNow.set(Calendar.SECOND, 0);
				koreaNow.set(Calendar.MILLISECOND, 0);
				long dayChange = HottelUtil.daysBetween(utcNow.getTime(),
						koreaNow.getTime());
				// A positive day count means the account was created before today's midnight, so
				// the coupon is discarded; only accounts created today request it.
				if (dayChange > 0) {
					logger.addLogEntry(getClass(),
							"ALREADY signed");
					deepLinkCouponCode = null;
				} else {
					requestCouponCode(deepLinkCouponCode);
				}
			} else {
				deepLinkCouponCode = null;
			}
		} else if (pendingActionJson != null
				&& pendingActionJson.length() > 0) {
			ReservationAction action = HottelServerApi.getGson()
					.fromJson(pendingActionJson, ReservationAction.class);
			if (action.getAction().equalsIgnoreCase("open_hotel")) {
				// Without a stored checkout date, the stay is one night: checkout is the check-in
				// date plus one day.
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
				webIntent.putExtra("url",
						action.getWebLinkUrl() + "?remove_close=1&os=android");
				startActivity(webIntent);
			}
			// Cleared after any action value, including unrecognised ones, so the same JSON is not
			// handled twice.
			pendingActionJson = null;
		}
	}




	private void loadHotelData() {
		hotelList.clear();
		hotelData = HotelManager.getInstance();
		// A missing manager means no home data yet: an error fragment is shown in the wait layout
		// and the list is marked as waiting.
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
				// Keeps today's content order, skipping non-hotel items and IDs that
				// findHotelSimple cannot resolve.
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

		// Runs whether or not data was found.
		refreshBookingInfo();
	}


	private void setupHotelList() {
		// Needs hotelData with a loaded hotel object; loadHotelData must have set it first.
		updateStayDateText();
		hotelAdapter = new HotelListAdapter2(this,
				hotelList, hotelData.getHotel().getCoinAmount(),
				hotelData.getHotel().getAreaList());

		if (listView == null) {
			listView = (ObservableListView)findViewById(R.id.recycler_view);
			listView.setScrollViewCallbacks(this);

		}
		else {
			// The list view is reused across calls, so the previous header is removed before a new
			// one is added; otherwise headers would stack.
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
		listView.smoothScrollToPosition(0);

		hotelList.clear();
		// The empty state is decided only once data has loaded; while waiting, the error fragment
		// covers the screen instead.
		if (!waitingForData) {
			if (hotelAdapter.getCount() < 1) {
				// With no hotels, the empty adapter replaces the list and the click listeners are
				// cleared, so taps on the placeholder do nothing.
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
			// Location counts as enabled when either the GPS or the network provider is on; any
			// exception is treated as disabled.
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			enabled = gpsEnabled || networkEnabled;
		} catch (Exception e) {
			e.printStackTrace();
			enabled = false;
		}
		return enabled;
	}

	private void openReserveResult() {
		Intent reserve = new Intent(this, ReserveResultActivity.class);
		startActivity(reserve);
	}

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
					case EditorInfo.IME_ACTION_SEARCH:
						if (categoryItems != null && categoryItems.size() > 0) {
							String searchString = searchEditText.getText().toString();
							if (searchString != null) {
								searchString = searchString.trim();
								if (!searchString.isEmpty()) {
									ArrayList<Hotel> filterList = new ArrayList<>();
									for (Hotel temp : categoryItems) {
										// Plain substring matching on the name or trimmed name, so
										// case must match exactly.
										if ((temp.getName().indexOf(searchString) >= 0 ||
												temp.getTrimName().indexOf(searchString) >= 0)) {
											filterList.add(temp);
										}
									}

									if (filterList.size() > 0) {
										// At most 50 results are passed to the search screen.
										if (filterList.size() > 50) {
											filterList.subList(50, filterList.size()).clear();
										}
										startSearch(filterList, searchString);
									} else {
										// When nothing matches, the search falls back to the whole
										// current result list, capped at 50 entries by trimming
										// that list itself.
										if (categoryItems.size() > 50) {
											categoryItems.subList(50, categoryItems.size()).clear();
										}
										startSearch(categoryItems, searchString);
									}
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


				// Each edit replaces the result list and builds a fresh adapter wrapped in alpha
				// and scale animation adapters, so the entry animation replays per keystroke.
				categoryItems = listAdapter.find(s.toString());
				logger.addLogEntry(MainActivity.this.getClass(), "afterTextChanged "+ categoryItems.size());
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

		requestSearchKeyword(false);


		searchBackground =  findViewById(R.id.layout_search_background);
		searchBackground.setVisibility(View.GONE);

		searchBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Background taps close the search view only while isMapVisible is set.
				if(isMapVisible) {
					setSearchView(false);
				}

			}
		});


		searchEditText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if(isMapVisible==false){
					setSearchView(true);
				}
				// Returning false lets the EditText still handle the touch itself, for focus and
				// cursor placement.
				return false;
			}
		});

	}


	final void requestLogin() {
		logger.addLogEntry(getClass(), "requestLoginVolley");
		String userId = HottelUtil.getPreference().getStringPreferences(
				"user_id", "");
		// Without a stored user id there is nothing to log in with, so this is reported as a
		// cancelled Kakao login.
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
			// Login type 3 sends the stored phone number and type 4 the stored email; other types
			// send neither.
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
							// Store the new key before the follow-up calls, because
							// queryConciergeMessages reads user_key back from preferences and
							// would otherwise query with the old or empty key.
							HottelUtil.getPreference().setPreferences(
									"user_key",
									server.getUserKey());

							logger.addLogEntry(MainActivity.this.getClass(),
									"requestLoginVolley UserKey " + server.getUserKey());

							// Runs only after a successful login, so these calls have a user key
							// to work with.
							registerInstallation();
							queryConciergeMessages();
							requestHotelList(true);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							NetworkResponse response = error.networkResponse;
							// Only failures that carry an HTTP response show a toast; failures
							// with no response are not reported here.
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

			// 2500 ms timeout with 3 retries and a backoff multiplier of 1.0: up to 4 attempts,
			// each waiting 2500 ms.
			loginRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 3, 1.0f));
			GlobalApplication.getInstance().addToRequestQueue(loginRequest,
					HottelServerApi.getTagLogin());
		}
	}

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
						// A parse failure of type u is swallowed and leaves the stored user
						// information unchanged.
						try {


							UserProfile3 parsedResult = HottelServerApi.getGson().fromJson(
									response.toString(), UserProfile3.class);

							hotelData.setUserInformation(parsedResult.getUserInformation());

						} catch (u parseException) {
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
				// The popular place list is replaced only when the response and its place list are
				// both present.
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
		// 2 retries at 2500 ms with no backoff growth: up to 3 attempts.
		placeLocRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1.0f));
		GlobalApplication.getInstance().addToRequestQueue(placeLocRequest,
				HottelServerApi.getTagPlaceKeyword());
	}

	private void queryConciergeMessages() {
		String userKey = HottelUtil.getPreference().getStringPreferences(
				"user_key", "");
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Concierge");
		// Fetches this user's 30 most recently updated concierge messages.
		query.whereEqualTo("user_key", userKey);
		query.addDescendingOrder("updatedAt");
		query.setLimit(30);
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> objects,
							 com.parse.ParseException e) {
				if (e == null) {
					ArrayList<ChatMessage> msgComment = ConciergeManager.convertMsg(objects);
					ConciergeManager instance = ConciergeManager.getInstance();
					// The first result creates the shared manager; later results are appended to
					// the existing one.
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


	/**
	 * Every Kakao Story failure path falls back to the server login built from the stored profile.
	 */
	private abstract class KakaoStoryCallback<T> extends StoryResponseCallback<T>{

		@Override
		public void onNotSignedUp() {
			requestLogin();
		}

		@Override
		public void onFailure(ErrorResult errorResult) {
			requestLogin();
		}

		@Override
		public void onSessionClosed(ErrorResult errorResult) {
			requestLogin();
		}

		@Override
		public void onNotKakaoStoryUser() {
			requestLogin();
		}
	}

	private class SessionCallback implements ISessionCallback {
		@Override
		public void onSessionOpened() {
			logger.addLogEntry(MainActivity.this.getClass(), "kakao onSessionOpened");
			// Unregisters itself so the session does not call back again after login completes.
			if (sessionCallback != null) {
				Session.getCurrentSession().removeCallback(sessionCallback);
			}
			handler.sendEmptyMessage(WHAT_KAKAO_LOGIN_COMPLETE);
		}

		@Override
		public void onSessionOpenFailed(KakaoException e) {
			if (e != null) {
				Logger.e(e);
			}
			// Unregisters on failure too before reporting the login as cancelled.
			Session.getCurrentSession().removeCallback(sessionCallback);
			handler.sendEmptyMessage(WHAT_KAKAO_LOGIN_CANCEL);
		}

	}

	private enum MainTab {
		HOTEL, CATEGORY, MENU
	}
}
