/*
 * Lists hotels for one chosen area. On create it reads the area fields, the stay dates and a JSON
 * hotel list from the launching intent, parses the list with Gson into `hotels`, and binds it to
 * an observable list view that has a map header and a concierge footer. Later searches (swipe
 * refresh, date reset, calendar result, sub-area pick) all go through loadHotels and
 * requestHotelList, a Volley GET whose response rebuilds the adapter in showHotelList. A sub-area
 * dropdown is a fragment that is added and removed with slide and fade animations, and mIsDown
 * tracks whether it is open. The toolbar and check-in bar slide together by scroll direction.
 * Hotels on screen when scrolling stops are collected into impressionParams and reported on the
 * next item click.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.EmptyAdapter;
import com.elterio.me.hottel.adapter.HotelListAdapter3;
import com.elterio.me.hottel.callback.GroupLocateItemListener;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.server.CoinAmount;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.JsonArrayRequest;
import com.elterio.me.hottel.server.LocationCategory;
import com.elterio.me.hottel.server.Post;
import com.elterio.me.hottel.widget.LoadingDialog;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * <ui>
 * <li> 서브 지역 선택
 * <li> 메인 지역 이름 타이틀 표시
 * <li> 호텔 리스트
 * <li> 메시지
 * <li> 날짜 선택
 * <li> 지도 보기
 * <li> 컨시어지 문의
 * </ui>
 */
public class LocateResultActivity extends BaseActivity implements GroupLocateItemListener, ObservableScrollViewCallbacks {
	/**
	 * Shared log hub that receives the scroll-impression and item-click debug entries.
	 */
	private static final LogHub logger3 = LogHub.INSTANCE;
	
	/**
	 * Stays null until a non-empty hotel list is bound. The scroll listener stops early while it
	 * is null, and the item click listener is only installed together with a non-null adapter.
	 */
	private HotelListAdapter3	adapter						= null;
	
    /**
     * Index into the HotelManager area list. Value 0 means sub-areas are matched by parent
     * category name (see countSubAreas and updateLatLng); any other value uses the whole sub-area
     * list.
     */
    private int 				locateType;						///< 메인 지역 타입
    /**
     * May hold several tags separated by ':'. requestHotelList sends each one as its own
     * target_loc[i] parameter.
     */
    private String 				locateTag; 						///< 호텔 리스트를 가져오기 위한 지역 태그
    private String 				parentLocate; 					///< 부모 지역 (부산, 경기) 
    private String 				mainLocate; 					///< 메인 지역명 (해운대, 일산)
    final private boolean 		sessionActive = false;
    
    /**
     * Set by updateLatLng from the first post whose first tag matches locateTag. It keeps its old
     * value when nothing matches.
     */
    private LatLng 				latLng;
    private HotelManager 		hotelData = null;
    final private int 			defaultCount = 0;
    
	private int 				subLocateCount;						///< 서브 지역 항목 수
	/**
	 * Computed only in expandSubLocate. collapseSubLocate slides the list to its negative, so an
	 * expand must run before a collapse has a real target.
	 */
	private int 				subLocateHeight;					///< 팝업 리스트 높이	
    private int 				subLocateHeightCache;
    /**
     * The popup background click only goes back when this is nonzero. It starts at 0 and is not
     * assigned anywhere in this class.
     */
    private int 				popupState = 0;
    /**
     * Milliseconds shared by the header slide, the dropdown slide and the fades, so the dim layer
     * and the list move in step.
     */
    final private int 			animationDuration = 300;
    
    private View 				headerView;							///< 리스트 header view
    
    private CoinAmount          coinAmount;
    final private int           pageSize = 20;
    final private int           maxCount = 100;
    
    private ArrayList<Hotel2>	hotels;							///< 호텔 정보
    
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. The overlay settings
     * screen uses the literal 9998 instead.
     */
    final private int           dateChangeRequest      = 2006;
    final private int           overlayPermissionRequest = 3001;
    final private int           calendarRequest = 3003;
    /**
     * Maps hotel id to hotel name, so a hotel seen in several scroll stops is stored only once. It
     * is cleared in onPause and onResume, so each visible period is reported separately.
     */
    private HashMap<String, String> impressionParams = new HashMap<String, String>();
    
    // UI Layout
    private Toolbar 			toolbar;
    private ObservableListView 	listView;
    
    private View 				disableLayout;						///< Popup의 배경을 가리는 레이아웃
    private View 				dropdownLayout;						///< dropdown layout (list와 icon)
    private View 				subLocateLayout;					///< dropdown list layout
    private View 				checkinLayout;
    private TextView 			checkinText;

    private View 				popupBackground;					///< Popup 배경 선택 시 숨기기 위한 layout
    private ImageView 			dropdownIcon;						///< 펼치기/접기 아이콘
    /**
     * True from a successful expandSubLocate until collapseSubLocate. Back, the dim layer, a
     * calendar result and an area pick all collapse the dropdown first when this is set.
     */
    private boolean 			mIsDown = false;					///< drop down이 펼쳐졌는지 여부
    
    /**
     * Set to true in onCreate to match the bars' untranslated start, then flipped by scroll
     * direction so a hide or show animation starts only once per change.
     */
    private boolean 			toolbarShown;						///< 호텔 리스트 상단 visibility를 나타냄
    private boolean             messageShown = false;               ///< 호텔 메시지 visibility를 나타냄
    /**
     * Vertical pixel distance from the list top to the tapped message view, in window coordinates.
     * It is set only when the bubble opens and is reused to place it on close.
     */
    private float               scrollOffset;                       ///< 호텔 리스트 스크롤 offset
    
    /**
     * Created in onResume or onActivityResult. While it is null, waitingDialog() shows nothing, so
     * the loading indicator is skipped until then.
     */
    private LoadingDialog 		waitingDialog;
    
    /**
     * Animates the toolbar and check-in bar from their current Y to the target with an
     * accelerating curve. It does nothing once the toolbar is already above 0, so repeated hides
     * don't restart. Example: with a toolbar height of 168, hideToolbar passes -168, and a second
     * call sees -168 < 0 and returns.
     */
    private void setHeaderTranslation(float translationY) {
		if (ViewHelper.getTranslationY(toolbar) < 0.f) {
			return;
		}
		
		float from = ViewHelper.getTranslationY(toolbar);
		float to   = translationY;
		
		ValueAnimator animator = ValueAnimator.ofFloat(from, to).setDuration(animationDuration);
		animator.setInterpolator(new AccelerateInterpolator());
		// Both views take the same animated value each frame, so the check-in bar stays glued
		// under the toolbar.
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float translationY = (float) animator.getAnimatedValue();
                ViewHelper.setTranslationY(toolbar, translationY);
                ViewHelper.setTranslationY(checkinLayout, translationY);
            }
        });
        animator.start();
	}	
    
    /**
     * Fades the dim layer between 0.3 and 1 alpha, slides v linearly between the two Y values, and
     * fades v itself through fadeView. On hide, the sub-area fragment is removed only after the
     * slide ends.
     */
    private void animateSubLocate(final View v, float fromTranslationY, float toTranslationY, final boolean show) {
		AlphaAnimation animation = null;
		
		if (show)
			animation = new AlphaAnimation(0.3f, 1.f);
		else
			animation = new AlphaAnimation(1.f, 0.3f);
		
		animation.setDuration(animationDuration);
		
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// The dim layer becomes visible and clickable as soon as showing starts, so a tap
				// outside the list reaches the layout_disable case and collapses it.
				if (show) {
					disableLayout.setVisibility(View.VISIBLE);
					disableLayout.setOnClickListener(optionClickListener);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// On hide, the layer stays tappable until the fade ends, then it is hidden and its
				// listener dropped.
				if (!show) {
					disableLayout.setVisibility(View.GONE);
					disableLayout.setOnClickListener(null);
				}
			}
		});
		
		disableLayout.startAnimation(animation);
		
		ValueAnimator animator = ValueAnimator.ofFloat(fromTranslationY, toTranslationY).setDuration(animationDuration);
		
		animator.setInterpolator(new LinearInterpolator());
		
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float translationY = (float) animator.getAnimatedValue();
                
                ViewHelper.setTranslationY(v, translationY);
            }
        });
		
		// Removal waits for the slide to finish so the list content stays visible while it moves
		// out. The lookup uses the same tag expandSubLocate adds with, and the null check covers
		// the case where no fragment is attached.
		if (!show) {
			// remove the sub locate fragment once the list has slid out
			animator.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator arg0) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animator arg0) {
					
				}
				
				@Override
				public void onAnimationEnd(Animator arg0) {
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction Ft = fm.beginTransaction();
					Fragment subFragment = fm.findFragmentByTag("subLocateFragment");
					
					if (subFragment != null) {
						Ft.remove(subFragment);
						Ft.commit();
					}
				}
				
				@Override
				public void onAnimationCancel(Animator arg0) {
					
				}
			});
		}
		
		animator.start();
		
		fadeView(v, show);
	}
    
    /**
     * fillAfter keeps the final alpha, so a faded-out view stays transparent while its visibility
     * is unchanged.
     */
    private void fadeView(View v, boolean show) {
		AlphaAnimation animation;
		
		if (show)
			animation = new AlphaAnimation(0.0f, 1.0f);
		else
			animation = new AlphaAnimation(1.0f, 0.0f);
		
		animation.setDuration(animationDuration);
		animation.setFillAfter(true);
		v.startAnimation(animation);
	}
    
    /**
     * The TypeToken keeps the generic element type so Gson builds Hotel2 objects. The result
     * replaces `hotels` outright.
     */
    private void parseHotels(String jsonString) {
		Type hotelType = new TypeToken<ArrayList<Hotel2>>() {
		}.getType();
		hotels = HottelServerApi.getGson().fromJson(jsonString, hotelType);
	}// of parseHotels
    
    /**
     * Shows the loading dialog, then sends datenum plus one lowercased target_loc[i] per
     * ':'-separated tag. Example: "A:B" gives target_loc[0]="a" and target_loc[1]="b". A response
     * replaces the list; an error only logs and hides the dialog, leaving the current list shown.
     */
    private void requestHotelList(String checkinDateString, String locateTag) {
    	waitingDialog();
    	
    	HashMap<String, String> params = new HashMap<String, String>();
		params.put("datenum", checkinDateString);
		// split never returns null, and an empty tag yields one empty element, so the loop always
		// sends at least target_loc[0].
		String[] locateTags = locateTag.split(":");
		
		if (locateTags != null && locateTags.length > 0) {
			for (int i = 0; i < locateTags.length; i++) {
				String covertedTag = locateTags[i];
				if (covertedTag != null)
					covertedTag = covertedTag.toLowerCase();
				
				params.put("target_loc[" + i + "]", covertedTag);
			}
		}

		JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET,
				HottelServerApi.getUrlHottelSearchList(), HottelUtil.checkHashMapParams(params), new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						hideWaitingDialog();
						showHotelList(response.toString());
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger2.e(Logger2.LogLevel.U, "onErrorResponse " + error.toString());
						hideWaitingDialog();
					}
				});
		
		// Queued on the app-wide request queue under the search-list tag.
		GlobalApplication.getInstance().addToRequestQueue(jsonRequest, HottelServerApi.getTagHottelSearchList());
    }
    
    /**
     * Places the bubble below the tapped message when message + bubble fits inside the list
     * height, otherwise above it on the green background. Example: offset 900, message 120, bubble
     * 300 and list 1200 give 1320 > 1200, so it goes above with topMargin 900 - 300 = 600.
     * Otherwise topMargin is 120 + offset.
     */
    private void showMessageBubble(boolean show) {
        int messageHeight = getResources().getDimensionPixelSize(R.dimen.height_hotel_message);
        int bubbleHeight = getResources().getDimensionPixelSize(R.dimen.height_hotel_bubble);
        boolean isOverLimit = scrollOffset+messageHeight+bubbleHeight >listView.getHeight();
        
        View bubbleLayout = findViewById(R.id.layout_bubble);
        ViewGroup.MarginLayoutParams bubbleParams = (ViewGroup.MarginLayoutParams)
        bubbleLayout.getLayoutParams();
        
        if (isOverLimit) {
            bubbleLayout.setBackgroundResource(R.drawable.bubble_green);
            bubbleParams.topMargin = (int) scrollOffset- bubbleHeight;
        } else {
            bubbleLayout.setBackgroundResource(R.drawable.bubble_yellow);
            bubbleParams.topMargin = messageHeight + (int) scrollOffset;
        }
        
        bubbleLayout.setLayoutParams(bubbleParams);
        bubbleLayout.setVisibility(View.VISIBLE);
        
        ScaleAnimation scale;
        AlphaAnimation alpha;
        
        if (show) {
            alpha = new AlphaAnimation(0f, 1f);
            if (isOverLimit) {
                // The pivot sits at the bubble's right edge and at its bottom when above the
                // message, or its top when below, so it grows from the edge nearest the message.
                scale = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
            } else {
                scale = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.f);
            }
        } else {
            alpha = new AlphaAnimation(1f, 0f);
            if (isOverLimit) {
                scale = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
            } else {
                scale = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.f);
            }
        }
        
        // true makes scale and alpha share the set's interpolator. fillAfter keeps the hidden end
        // state, because the layout is set VISIBLE on every call.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scale);
        animationSet.addAnimation(alpha);
        
        if (show) {
            animationSet.setInterpolator(new OvershootInterpolator());
        } else {
            animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        
        animationSet.setDuration(200L);
        animationSet.setFillAfter(true);
        bubbleLayout.startAnimation(animationSet);
    }
    
    /**
     * Parses the intent's hotel list, wires the list with its scroll listener, header, footer and
     * adapter, sets up swipe refresh, then resolves coordinates. An earlier header is removed
     * first so a rerun does not stack headers; listView is set whenever headerView is.
     */
    private void initViews() {
		String jsonString = getIntent().getStringExtra("searchHotel");    	
    	parseHotels(jsonString);
    	
    	if (headerView != null)
    		listView.removeHeaderView(headerView);
    	
		listView = (ObservableListView) findViewById(R.id.recycler_view);
		listView.setScrollViewCallbacks(this);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState){
                // collect the hotels visible when scrolling stops for the impression report
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && listView != null){
                    // Converts each on-screen child to an adapter index. With a header, list
                    // position 0 is the header and is skipped, and later positions shift down by
                    // one. Example: list position 3 with one header gives adapter index 2.
                    int first = 0;
                    int last = listView.getChildCount() - 1;

                    for (int i=first; i<=last; i++)
                    {
                        View viewAt = view.getChildAt(i);
                        int position = listView.getPositionForView(viewAt);
                        int header = listView.getHeaderViewsCount();
                        
                        logger3.addLogEntry(LocateResultActivity.this.getClass(), "onScrollStateChanged header " + header);
                        
                        if (header > 0) {
                            if (position > 0) {
                                position--;
                            } else
                                continue;
                        }
                        
                        // A null adapter means the empty adapter is shown, so there are no hotel
                        // rows to record.
                        if (adapter == null) {
                            return;
                        }
                        
                        // The footer's position falls at or beyond the adapter count and is
                        // skipped here.
                        if (position < adapter.getCount()) {
	                        Hotel2 hotel       = adapter.getItem(position);
	                        
	                        if (hotel != null) {
	                        	logger3.addLogEntry(LocateResultActivity.this.getClass(), "onScrollStateChanged " + hotel.getName());
	                        	impressionParams.put(hotel.getId(), hotel.getName());
	                        }
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
		
		// The header carries the map entry (layout_map) and the footer the concierge card. Both
		// route to optionClickListener.
		headerView = getLayoutInflater().inflate(
				R.layout.view_empty_header_checkin_map, null);
		listView.addHeaderView(headerView);
		
		View footerView = getLayoutInflater().inflate(R.layout.view_concierge_card, null);
		listView.addFooterView(footerView);
		View conciergeCard = footerView.findViewById(R.id.layout_concierge_card);
		conciergeCard.setOnClickListener(optionClickListener);
		View header = headerView.findViewById(R.id.layout_map);
		header.setOnClickListener(optionClickListener);

		// With no hotels, EmptyAdapter is shown with no item clicks, and adapter stays null.
		if (hotels.size() < 1) {
			listView.setAdapter(new EmptyAdapter(this));
			listView.setOnItemClickListener(null);
		} else {
			adapter = new HotelListAdapter3(this, hotels, coinAmount);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(itemClickListener);
			adapter.setOptionClickListener(optionClickListener);
		}

		final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeLayout.setEnabled(true);
        swipeLayout.setColorSchemeResources(R.color.hottel_color, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // The spinner starts where the toolbar/check-in area ends minus the circle size, so it
        // appears under the bars, and it travels 120 px further when pulled.
        int startOffset = getResources().getDimensionPixelSize(R.dimen.height_toolbar_checkinview) -
        		getResources().getDimensionPixelSize(R.dimen.height_swipe_refresh_circle);
        final int endOffset = startOffset + 120;
        swipeLayout.setProgressViewOffset(false, startOffset, endOffset);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The spinner is stopped at once because progress is shown by the loading dialog
				// instead. The reload uses the current locateTag and checkInDate.
				swipeLayout.setRefreshing(false);
				loadHotels(locateTag);
			}
        });
        
        updateLatLng();
	}
    
    /**
     * Linear slide of the toolbar and check-in bar that skips only when already at the target, so
     * unlike setHeaderTranslation it can bring hidden bars back. showToolbar passes 0.
     */
    private void animateHeader(float translationY) {
		if (ViewHelper.getTranslationY(toolbar) == translationY) {
			return;
		}
		
		float from = ViewHelper.getTranslationY(toolbar);
		float to   = translationY;
		
		ValueAnimator animator = ValueAnimator.ofFloat(from, to).setDuration(animationDuration);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float translationY = (float) animator.getAnimatedValue();
                ViewHelper.setTranslationY(toolbar, translationY);
                ViewHelper.setTranslationY(checkinLayout, translationY);
            }
        });
        animator.start();
	}

    /**
     * Response path of requestHotelList. Only the adapter is replaced, so the header and footer
     * added in initViews stay. It scrolls to the top for the new list.
     */
    private void showHotelList(String jsonString) {
        Type hotelType = new TypeToken<ArrayList<Hotel2>>() {
        }.getType();
        hotels = HottelServerApi.getGson().fromJson(jsonString, hotelType);

		if (hotels.size() < 1) {
			listView.setAdapter(new EmptyAdapter(this));
			listView.setOnItemClickListener(null);
		} else {
			adapter = new HotelListAdapter3(this, hotels, coinAmount);
			listView.setAdapter(adapter);
			listView.smoothScrollToPosition(0);
			listView.setOnItemClickListener(itemClickListener);
			adapter.setOptionClickListener(optionClickListener);
		}
    }
    
    private void updateDateText() {
		// A missing check-in date defaults to today. The preference store is created first, as
		// everywhere before getToday is called here. checkOutDate is not defaulted.
		if (checkInDate == null) {
			if (HottelUtil.getPreference() == null) {
				HottelUtil.createPreference(this);
			}
			
			Calendar checkin = HottelUtil.getToday();
			checkInDate = checkin.getTime();
		}
		
		// Text is "checkin - checkout / " followed by the stay-nights string formatted with
		// stayNights.
		String checkInString = HottelUtil.getDateCheckinDetailFormat(checkInDate) + " - " + HottelUtil.getDateCheckinDetailFormat(checkOutDate);
		checkInString += " / " + String.format(getString(R.string.calendar_info_stay_text), stayNights);
		checkinText.setText(checkInString);
	}
    
    /**
     * Only the check-in date, in reservation format, is sent to the server.
     */
    private void loadHotels(String locateTag) {
    	requestHotelList(HottelUtil.getReservationFormat(checkInDate), locateTag);
    }
    
    private void expandSubLocate() {
    	// Does nothing when there are no sub-areas, so mIsDown stays false and a tap on the
    	// dropdown does nothing.
    	subLocateCount = countSubAreas();
		
		if (subLocateCount > 0) {
			// The bars are brought back first so the dropdown opens under a visible toolbar.
			if (!toolbarShown) {
				toolbarShown = true;
				showToolbar();
			}
			
			dropdownIcon.setBackgroundResource(R.drawable.btn_dropdown_on);
			mIsDown = true;
			
			subLocateLayout.setVisibility(View.VISIBLE);
			// Height is half the count, rounded, times one item height. Example: 5 sub-areas give
			// round(2.5) = 3 item heights, and 4 give 2.
			subLocateHeight = (int) Math.round(subLocateCount / (double)2) * getResources().getDimensionPixelSize(R.dimen.item_sub_locate_height); 
			
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)subLocateLayout.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = subLocateHeight;
			subLocateLayout.setLayoutParams(params);
			
	    	// A fresh fragment with the current area fields is added on every expand under the tag
	    	// that animateSubLocate removes after collapsing.
	    	FragmentManager fm = getSupportFragmentManager();
			SubLocateFragment subFragment = new SubLocateFragment();
			Bundle extras = new Bundle();
			extras.putString("search_locate_parent", parentLocate);
			extras.putString("search_locate", mainLocate);
			extras.putInt("search_locate_type", locateType);
			subFragment.setArguments(extras);
			FragmentTransaction Ft = fm.beginTransaction();
			Ft.add(R.id.layout_sublocate, subFragment, "subLocateFragment");
			Ft.commit();
			
			// Starts a full list height above its slot and slides down to 0.
			float fromTranslationY = -subLocateHeight;
			float toTranslationY = 0;
			
			animateSubLocate(subLocateLayout, fromTranslationY, toTranslationY, true);
		}
    }
    
    private void collapseSubLocate() {
    	dropdownIcon.setBackgroundResource(R.drawable.btn_dropdown);
		mIsDown = false;
		
		// Starts from the current Y, which may be mid-slide, and ends a full list height above.
		float fromTranslationY = ViewHelper.getTranslationY(subLocateLayout);
		float toTranslationY = -subLocateHeight;
		
		Logger2.v(Logger2.LogLevel.U, "hideChooseCity fromTranslationY " + fromTranslationY + ", toTranslationY " + toTranslationY + ", mSubLocateHeight " + subLocateHeightCache);
		
		animateSubLocate(subLocateLayout, fromTranslationY, toTranslationY, false);
    }
    
    /**
     * For type 0, returns the group count of the sub-area whose category equals parentLocate
     * (ignoring case), or 0 when none matches or it has no groups. For other types, returns the
     * size of the sub-area list. Without HotelManager it toasts, finishes and returns 0.
     */
    private int countSubAreas() {
		int count = 0;
		
		if (hotelData == null)
			hotelData = HotelManager.getInstance();
		
		if (hotelData == null) {
			Toast.makeText(LocateResultActivity.this, R.string.hotel_date_error, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			ArrayList<LocationCategory> mSubAreaList = hotelData.getHotel().getAreaList().get(locateType).getSubAreaList();
			
			if (locateType == 0) {
				for (LocationCategory subArea : mSubAreaList) {
					if (subArea.getCategory().equalsIgnoreCase(parentLocate)) {
						count = subArea.getGroups() == null ? 0 : subArea.getGroups().size();
						break;
					}
				}
			} else {
				count = mSubAreaList == null ? 0 : mSubAreaList.size();
			}
		}
		
		return count;
	}
    
    /**
     * Runs the same sub-area lookup as countSubAreas and stores the coordinates of the first post
     * whose first tag matches locateTag, ignoring case, then returns. Without HotelManager it
     * toasts and finishes.
     */
    private void updateLatLng() {
    	if (hotelData == null)
			hotelData = HotelManager.getInstance();
    	
    	if (hotelData != null) {
			ArrayList<LocationCategory> mSubAreaList = hotelData.getHotel().getAreaList().get(locateType).getSubAreaList();

			if (locateType == 0) {
				for (LocationCategory subArea : mSubAreaList) {
					if (subArea.getCategory().equalsIgnoreCase(parentLocate)) {
						for (Post post : subArea.getGroups()) {
							if (post.getTag().get(0).equalsIgnoreCase(locateTag)) {
								latLng = new LatLng(post.getLatitude(), post.getLongitude());
								return;
							}
						}
					}
				}
			} else {
				for (LocationCategory subArea : mSubAreaList) {
					for (Post post : subArea.getGroups()) {
						if (post.getTag().get(0).equalsIgnoreCase(locateTag)) {
							latLng = new LatLng(post.getLatitude(), post.getLongitude());
							return;
						}
					}
				}
			}
		} else {
			Toast.makeText(LocateResultActivity.this, R.string.hotel_date_error, Toast.LENGTH_SHORT).show();
			finish();
		}
    }
    
    private void showToolbar() {
		animateHeader(0.f);
	}
	
	private void hideToolbar() {
		setHeaderTranslation(-toolbar.getHeight());
	}
	
	private void waitingDialog() {
    	Logger2.e(Logger2.LogLevel.U, "showWaitingDialog");
    	// Shown only when already created and not yet visible.
    	if (waitingDialog != null && !waitingDialog.isShowing())
    		waitingDialog.show();
	}
	
	/**
	 * Every non-null branch dismisses. When the field is null it creates a dialog on the
	 * application context and dismisses it, so the field is non-null afterwards.
	 */
	private void hideWaitingDialog() {
	    Logger2.e(Logger2.LogLevel.U, "cancelWaitingDialog");
	    
		if (waitingDialog != null && waitingDialog.isShowing()) {
			waitingDialog.dismiss();
		} else if (waitingDialog == null) {
		    Logger2.e(Logger2.LogLevel.U, "cancelWaitingDialog weired");
		    waitingDialog = new LoadingDialog(GlobalApplication.getInstance());
		    waitingDialog.dismiss();
		} else {
		    Logger2.e(Logger2.LogLevel.U, "cancelWaitingDialog weired not showing");
	        waitingDialog.dismiss();
		}
	}
	
	/**
	 * Resets check-in to today and check-out to today plus stayNights. Example: stayNights 2
	 * checks out two days after today. Then it refreshes the text and reloads.
	 */
	@Override
	public void dateChangeListener() {
		super.dateChangeListener();
		
		if (HottelUtil.getPreference() == null) {
			HottelUtil.createPreference(this);
		}
		
		Calendar today = HottelUtil.getToday();
		checkInDate = today.getTime();
		Calendar checkin = Calendar.getInstance();
		checkin.setTime(checkInDate);
		checkin.add(Calendar.DATE, stayNights);
		checkOutDate = checkin.getTime();
		
		updateDateText();
		loadHotels(locateTag);
	}
	
	@Override
	public void finish() {
		super.finish();
		// Reverse of the transition set in onCreate.
		overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
	}
	
	/**
	 * Ignores a null or empty tag. Otherwise it closes the dropdown, replaces all four area
	 * fields, retitles the toolbar, records the screen, reloads hotels and re-resolves
	 * coordinates.
	 */
	@Override
	public void groupLocateItemListener(int type, String parent, String locate, String displayLocate) {
    	if (locate == null || locate.isEmpty())
    		return;
    	
    	if (mIsDown)
			collapseSubLocate();
		
		locateType = type;
		parentLocate = parent; 
		locateTag = locate;
		mainLocate = displayLocate;
		
		TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		
		toolbarTitle.setText(mainLocate);
		AnalyticsTracker.GA_screenTracker(this, String.format(getString(R.string.ga_search_locate), parentLocate, mainLocate));
		loadHotels(locateTag);
		updateLatLng();
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// A result can arrive before onResume, which is where the dialog is otherwise created.
    	if (waitingDialog == null)
    	    waitingDialog = new LoadingDialog(this);
    	
    	// Back from the overlay settings screen. Showing the chat head is retried whatever the
    	// result code.
    	if (requestCode == 9998) {
    	    if (!HottelUtil.showChatHead(this, String.format(getString(R.string.ga_search_locate), parentLocate, mainLocate))) {
    	    }
        } else if (requestCode == overlayPermissionRequest && resultCode == Activity.RESULT_OK) {
            // The permission explanation dialog was accepted, so the system overlay-permission
            // screen for this package opens under request 9998.
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 9998);
        } else if (requestCode == calendarRequest && resultCode == Activity.RESULT_OK) {
            if (mIsDown)
                collapseSubLocate();
            
            // Dates arrive as epoch millis. A missing or non-positive value leaves both dates and
            // the list unchanged, and the stay defaults to 1.
            long checkin = data.getLongExtra("user_checkin_date", 0L);
            long checkout = data.getLongExtra("user_checkout_date", 0L);
            int stay = data.getIntExtra("user_stay", 1);

            if (checkin < 1L || checkout < 1L)
                return;
            
            Calendar tmp = Calendar.getInstance();
            tmp.setTimeInMillis(checkin);
            checkInDate = tmp.getTime();

            tmp.setTimeInMillis(checkout);
            checkOutDate = tmp.getTime();

            stayNights = stay;
            
            updateDateText();
            loadHotels(locateTag);
        } else if (requestCode == dateChangeRequest) {
			if (HottelUtil.getPreference() == null) {
				HottelUtil.createPreference(this);
			}
			
			Calendar today = HottelUtil.getToday();
			checkInDate = today.getTime();
			Calendar checkin = Calendar.getInstance();
			checkin.setTime(checkInDate);
			checkin.add(Calendar.DATE, stayNights);
			checkOutDate = checkin.getTime();
			
			updateDateText();
			loadHotels(locateTag);
		}
    }
	
	/**
	 * Reports the collected impressions first, then maps the click past the header, ignores the
	 * header and footer, and opens hotel details with dates and tracking labels.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Logger2.v(Logger2.LogLevel.U, "mOnHotelClickListener " + position);
			
			for (Map.Entry<String, String> entry : impressionParams.entrySet()) {
				String key = entry.getKey();
			    String value = entry.getValue();
			    logger3.addLogEntry(LocateResultActivity.this.getClass(), "moveHotelDetail key " + key + ", value " + value);
			}
			
			AnalyticsTracker.measureImpression(LocateResultActivity.this, impressionParams, String.format(getString(R.string.ga_search_locate), parentLocate, mainLocate));

			if (headerView != null) {
				// One header is always added in initViews, so list position 1 is adapter index 0.
				position = position - 1;
			}
			if (position < 0 || position >= adapter.getCount()) return; // the map header or the concierge footer
			
			String selectedHotelId = adapter.getItem(position).getId();
			Intent intent = new Intent(LocateResultActivity.this, HotelDetailActivity.class);
			intent.putExtra("hotel_id", selectedHotelId);             // hotel id
			
			// For the "etc" sub-area, mainLocate is prefixed so the tracking label names the area.
			// Example: main "X" gives "X etc-tag".
			if (locateTag.equalsIgnoreCase(getString(R.string.sublocate_etc))) {
				String etcLocateTag = mainLocate+" "+locateTag; 
				
				intent.putExtra("ga_from_locate_detail", String.format(getString(R.string.hotel_product_impression_locate), etcLocateTag));
				intent.putExtra("ga_search_tag", etcLocateTag);
				intent.putExtra("ga_from_type", "지역상세_" + etcLocateTag);
			} else {
				intent.putExtra("ga_from_locate_detail", String.format(getString(R.string.hotel_product_impression_locate), locateTag));
				intent.putExtra("ga_search_tag", locateTag);
				intent.putExtra("ga_from_type", "지역상세_" + locateTag);
			}
			
			intent.putExtra("search_checkin_date", HottelUtil.getReservationFormat(checkInDate));
		    intent.putExtra("search_checkout_date", HottelUtil.getReservationFormat(checkOutDate));
		    intent.putExtra("search_stay", stayNights);
			
			startActivity(intent);
		}
	};
	
	/**
	 * Shared click handler for the dropdown, dim layer, map, popup background, check-in date,
	 * concierge card and message views, dispatched by view id.
	 */
	private View.OnClickListener optionClickListener = new View.OnClickListener() {

        @Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_dropdown:
				if (!mIsDown) {
					expandSubLocate();
				} else {
					collapseSubLocate();
				}
				break;
			case R.id.layout_disable:
				if (mIsDown)
					collapseSubLocate();
				break;
			case R.id.layout_map:
			case R.id.layer_mapview_btn:
				// The map screen receives the current list as JSON, so it shows the same hotels
				// without a new request.
				Intent intent = new Intent(LocateResultActivity.this, MapSubSearchActivity.class);
				
				intent.putExtra("search_checkin_date", HottelUtil.getReservationFormat(checkInDate));
			    intent.putExtra("search_checkout_date", HottelUtil.getReservationFormat(checkOutDate));
			    intent.putExtra("search_stay", stayNights);
			    intent.putExtra("payment_coin_amount", coinAmount);
                
			    intent.putExtra("searchHotel", HottelServerApi.getGson().toJson(hotels));
			    
                intent.putExtra("tag", locateTag);
                intent.putExtra("parent", parentLocate);
                intent.putExtra("main_locate", mainLocate);
                
				startActivity(intent);
				break;
			case R.id.layout_popup_background:
				if (popupState != 0)
					onBackPressed();
				break;
				
			case R.id.layout_checkindate:
				intent = new Intent(LocateResultActivity.this, CalendarV2Activity.class);
				
				// The calendar opens with a stay of 1, and its result returns under
				// calendarRequest.
				intent.putExtra("calendar_stay", 1);
				startActivityForResult(intent, calendarRequest);
				break;
				
			case R.id.layout_contents:
                Logger2.v(Logger2.LogLevel.U, "layout_contents Clicked " + v.getTag());
                break;
                
			case R.id.layout_concierge_card:
			    // When the chat head can't be shown, an explanation dialog opens. Its OK result
			    // leads to the overlay settings in onActivityResult.
			    if (!HottelUtil.showChatHead(LocateResultActivity.this, String.format(getString(R.string.ga_search_locate), parentLocate, mainLocate))) {
			        intent = new Intent(LocateResultActivity.this, DialogImage.class );
                    intent.putExtra("title", getResources().getString(R.string.dialog_permission_overlay_title));
                    intent.putExtra("desc", getResources().getString(R.string.dialog_permission_overlay_desc));
                    intent.putExtra("img_res", R.drawable.img_popup_start);
                    startActivityForResult(intent, overlayPermissionRequest);
			    }
			    break;
			    
            case R.id.layout_message:
                Logger2.v(Logger2.LogLevel.U, "layout_message Clicked " + v.getTag());
                
                if (messageShown) {
                    messageShown = false;
                    showMessageBubble(false);
                } else {
                    messageShown = true;
                    int[] messageLocation = new int[2];
                    int[] listLocation = new int[2];
                    v.getLocationInWindow(messageLocation);
                    listView.getLocationInWindow(listLocation);
                    // Window coordinates of both views give the message's offset inside the list,
                    // whatever the scroll position.
                    scrollOffset = messageLocation[1] - listLocation[1];
                    showMessageBubble(true);
                }
                
                break;
			}
		}
	};
	
	/**
	 * Back closes the dropdown first, then the message bubble, and only then leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (mIsDown) {
			collapseSubLocate();
		} else if (messageShown) {
            messageShown = false;
            showMessageBubble(false);
        } else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A screen recreated from saved state is closed immediately instead of rebuilt.
		if (savedInstanceState != null) {
			finish();
			return;
		} else {
			overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);
			setContentView(R.layout.activity_locate_result);
			
			toolbar = (Toolbar) findViewById(R.id.tool_bar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			mainLocate = getIntent().getStringExtra("main_locate");
	    	locateTag = getIntent().getStringExtra("tag");
			parentLocate = getIntent().getStringExtra("parent");
			locateType = getIntent().getIntExtra("type", 0);
			
			TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
			toolbarTitle.setText(mainLocate);
			toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.btn_back));
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed(); // Same as back behavior.
				}
			});
			
			dropdownLayout = findViewById(R.id.layout_dropdown);
			dropdownLayout.setOnClickListener(optionClickListener);	
			dropdownIcon = (ImageView) findViewById(R.id.view_dropdown);
			disableLayout = findViewById(R.id.layout_disable);
			subLocateLayout = findViewById(R.id.layout_sublocate);
			checkinLayout = findViewById(R.id.layout_checkin);
			View checkindate = findViewById(R.id.layout_checkindate);
			checkindate.setOnClickListener(optionClickListener);
			checkinText = (TextView) findViewById(R.id.checkin_text);
			// Shows today as a placeholder until updateDateText below writes the full range.
			checkinText.setText(HottelUtil.getDateCheckinDetailFormat(HottelUtil.getToday().getTime()));
			coinAmount = getIntent().getParcelableExtra("payment_coin_amount");
			
	    	String checkInDateString = getIntent().getStringExtra("search_checkin_date");
            String checkOutDateString = getIntent().getStringExtra("search_checkout_date");
	    	
	    	// Without a check-in date the screen goes back and initViews is never run.
	    	if (checkInDateString == null) {
                Toast.makeText(LocateResultActivity.this, R.string.hotel_date_error, Toast.LENGTH_SHORT).show();
                onBackPressed();
            } else {
                checkInDate = HottelUtil.getReservationDate(checkInDateString);
                checkOutDate = HottelUtil.getReservationDate(checkOutDateString);
                stayNights = getIntent().getIntExtra("search_stay", 1);
                
                popupBackground = findViewById(R.id.layout_popup_background);
                popupBackground.setOnClickListener(optionClickListener);
                
                toolbarShown = true;
                
                // Empty list until initViews replaces it with the intent's hotels.
                hotels = new ArrayList<Hotel2>();
                
                AnalyticsTracker.GA_screenTracker(this, String.format(getString(R.string.ga_search_locate), parentLocate, mainLocate));
                
                View mapView = findViewById(R.id.layer_mapview_btn);
                mapView.setOnClickListener(optionClickListener);
                updateDateText();
                initViews();
            }
		}
	}
	
	@Override
	protected void onPause() {
		impressionParams.clear();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (waitingDialog == null)
    	    waitingDialog = new LoadingDialog(this);
		
		// Records this screen's label for the chat-head funnel and clears the hotel entry, since
		// no hotel is selected here.
		HottelUtil.getPreference().setPreferences("chathead_funnel_screen", String.format(getString(R.string.ga_search_locate), parentLocate, mainLocate));
        HottelUtil.getPreference().setPreferences("chathead_funnel_hotel", null);
        
        impressionParams.clear();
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
	
	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}

	@Override
	public void onDownMotionEvent() {
		
	}

	/**
	 * Upward scroll hides the bars and downward scroll shows them. The flag keeps each animation
	 * from restarting on every gesture.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollDirection) {
		if (scrollDirection == ScrollState.UP) {
			if (toolbarShown) {
				toolbarShown = false;
				hideToolbar();
			}
		} else if (scrollDirection == ScrollState.DOWN) {
			if (!toolbarShown) {
				toolbarShown = true;
				showToolbar();
			}
		}
	}
}
