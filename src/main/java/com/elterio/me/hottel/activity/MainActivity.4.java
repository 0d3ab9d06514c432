package com.elterio.me.hottel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.assaabloy.mobilekeys.api.CardTechnology;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.session.SeosSession;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.network.ErrorResult;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.MessageHandler;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.EventPagerAdapter;
import com.elterio.me.hottel.bluetooth.EndpointKeys;
import com.elterio.me.hottel.callback.DataErrorListener;
import com.elterio.me.hottel.callback.GroupLocateItemListener;
import com.elterio.me.hottel.callback.MapButtonListener;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.JsonArrayRequest;
import com.elterio.me.hottel.server.JsonStringRequest;
import com.elterio.me.hottel.server.PromoLink;
import com.elterio.me.hottel.server.ReservationInfo;
import com.elterio.me.hottel.server.VerifyCodeRequest;
import com.elterio.me.hottel.widget.CirclePageIndicator_v2;
import com.elterio.me.hottel.widget.CustomSwipeToRefresh;
import com.elterio.me.hottel.widget.LoadingDialog;
import com.elterio.me.hottel.widget.ObservableListView;
import com.elterio.me.hottel.widget.ScrollCallbacks;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

public class MainActivity extends BaseActivity implements MessageHandler, DataErrorListener, GroupLocateItemListener, MapButtonListener, ScrollCallbacks {
	
	private static final LogHub logger = LogHub.INSTANCE;
	
	private HotelManager hotelData;
	
	private boolean bottomSheetShown;
	
	private ObservableListView listView;
	private CustomSwipeToRefresh swipeRefresh;
	private View headerview;
	private View bannerLayout;
	private ViewPager viewPager2;
	
	private final int paddingTop;
	private View progressView;

	private Toolbar toolbar;
	private CoordinatorLayout coordinatorLayout;
	private View checkinView;
	private TabLayout tabLayout;
	
	private String deepLinkCheckin;
	private String deepLinkWebUrl;
	private String deepLinkCouponCode;

    private ArrayList<MobileKey> mobileKeys;
  
    private AtomicLong keyCounter;
	
	/**
	 * Every failure path of a story call ends in requestLogin, so subclasses only need to handle
	 * success.
	 */
	private abstract class KakaoStoryCallback<T> extends StoryResponseCallback<T> {

		@Override
		public void onNotSignedUp() {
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

		@Override
		public void onFailure(ErrorResult errorResult) {
			requestLogin();
		}
	}
	
	/**
	 * Removes itself from the current session on either outcome, so it reacts once. The result
	 * reaches the handler as message 4001 (opened) or 4002 (failed).
	 */
	private class SessionCallback implements ISessionCallback {

		@Override
		public void onSessionOpenFailed(KakaoException exception) {
			if(exception != null) {
				Logger.e(exception);
			}
			
			Session.getCurrentSession().removeCallback(sessionCallback);
			handler.sendEmptyMessage(4002);
		}

		@Override
		public void onSessionOpened() {
			logger.addLogEntry(MainActivity.this.getClass(), "kakao onSessionOpened");
			if ( sessionCallback != null) {
				Session.getCurrentSession().removeCallback(sessionCallback);
			}
			
			handler.sendEmptyMessage(4001);
		}
	}
	
	private ArrayList<Hotel2> categoryItems2 = new ArrayList<Hotel2>();
	
	private View btnCheckoutSeos;

	private enum MainTab {
		HOTEL, CATEGORY, MENU
	}
	/**
	 * Shows the checkout button only while some reservation in today's rocket list has a status in
	 * the checkout range. A null or empty list hides it.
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
				
				// A status strictly between 101 and 230 (102 to 229) on any of today's
				// reservations is enough to show the checkout button. The loop does not stop at
				// the first match, so every status gets logged.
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
	
	private View dialogView;
	private LoadingDialog customWidget;
	
	private void showWaitingDialog() {

		Logger2.e(Logger2.LogLevel.UI, "showWaitingDialog");
		// Calling show on an already visible dialog is skipped, so repeated calls are harmless.
		if ( customWidget != null && !customWidget.isShowing() ) {
			customWidget.show();
		}
	}
	
	/**
	 * Dismisses in every case. If no dialog exists yet, one is created first, so later show calls
	 * find a widget.
	 */
	private void hideWaitingDialog() {

		Logger2.e(Logger2.LogLevel.UI, "cancelWaitingDialog");
		
		if ( customWidget != null && customWidget.isShowing() ) {
			customWidget.dismiss();
		} else if( customWidget == null ) {
			Logger2.e(Logger2.LogLevel.UI, "cancelWaitingDialog weired");
			customWidget = new LoadingDialog(GlobalApplication.getInstance());
			customWidget.dismiss();
		} else {
			Logger2.e(Logger2.LogLevel.UI, "cancelWaitingDialog weired not showing");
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
			// Inflated with the table as parent for its layout params but not attached, since the
			// row is added explicitly after its texts are set.
			TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.seos_key_info_table_row, keyInfoTable, false);
			
			TextView keyInfoTableRowLabel = (TextView) row.findViewById(R.id.keyInfoTableRowLabel);
			TextView keyInfoTableRowValue = (TextView) row.findViewById(R.id.keyInfoTableRowValue);

			keyInfoTableRowLabel.setText(pair.first);
			// A null value is shown as "none". The label is used as given.
			keyInfoTableRowValue.setText(pair.second == null ? "none" : pair.second);
			
			keyInfoTable.addView(row);
		}

		return keyInfoView;
	}
	
    /**
     * Only technology code 0 has a name. Every other code reads "Unknown".
     */
    private String getTechnologyName(CardTechnology technology) {
        switch (technology.code()) {
            case 0:
                return "Seos";
            default:
                return "Unknown";
        }
    }

    // Animates the toolbar and the header with it, unless the toolbar is already scrolled up
    private void animateToolbar(float translationY) {
        if (!(ViewHelper.getTranslationY(toolbar) < 0.0F)) {
            // Starts from the current translation, so the motion continues from wherever the
            // toolbar is. The header gets the same value each frame and stays aligned with it.
            ValueAnimator animator = ValueAnimator.ofFloat(ViewHelper.getTranslationY(toolbar), translationY).setDuration(300L);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    ViewHelper.setTranslationY(toolbar, value);
                    ViewHelper.setTranslationY(headerview, value);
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

        // doInBackground runs on a worker thread, while onPostExecute runs on the UI thread. As a
        // result, mobileKeys and the views are only touched from the UI thread.
        new AsyncTask<Void, Void, EndpointKeys>() {

			@Override
            protected EndpointKeys doInBackground(Void... params) {
                return readSeosKeys();
            }

            @Override
            protected void onPostExecute(EndpointKeys endpointKeys) {
                onKeysLoaded(endpointKeys);
            }

            // The session is closed in finally whether listing succeeded or threw. A
            // MobileKeysException yields an EndpointKeys with nulls, never a null result.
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

            private void onKeysLoaded(EndpointKeys endpointKeys) {
	           
	            // Reset before refilling, so each read replaces the previous key set. A failed
	            // read arrives as EndpointKeys with null parts and leaves the list empty.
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
                			// The remove prefix only filters a key when its label has at least two
                			// parts. A single-part label equal to the prefix is kept and handled
                			// further down.
                			if ( label != null && label.length > 1 && label[0].equalsIgnoreCase(HottelUtil.VISIONLINE_ROOM_REMOVE_PREFIX)) {
                				bRemoved = true;
                			}
                			
                			Calendar today = HottelUtil.getToday();
                			Calendar endDate = key.getEndDate();
                			logger.addLogEntry(MainActivity.this.getClass(), "readEndpointData endDate " + endDate.getTime());
                			
                    		// A key is kept only if it is activated, not marked with the remove
                    		// prefix, and today is not after its end date. Because after() is
                    		// strict, a key ending today still counts.
                    		if ( key.isActivated() && !bRemoved && !today.after(endDate)) {
                    			mobileKeys.add(key);
                    		}
                    	}
                    }
                }

                logger.addLogEntry(MainActivity.this.getClass(), "readEndpointData Key size : " + mobileKeys.size());
                
                // With no usable key, the sheet is hidden and the method returns, so a mode 3
                // request shows no dialog either.
                if ( mobileKeys == null || mobileKeys.isEmpty() ) {
                	
                	hideBottomSheet(false);
                	return;
                }	
            	
                
                // Only the first kept key, in the order listMobileKeys returned, drives the views
                // below.
                MobileKey key = mobileKeys.get(0);
                Calendar beginDate = key.getBeginDate();
                
                logger.addLogEntry(MainActivity.this.getClass(), "readEndpointData beginDate " + beginDate.getTime());
            	
                // 아직 체크아웃을 하지 않은 키를 찾아야 한다. 
                String checkoutKey = HottelUtil.getPreference().getStringPreferences("preference_seos_key_checkout_purchase_key", "");
        		
        		// An empty preference means no checkout has been recorded, so the comparison
        		// against label[1] is skipped.
        		if ( checkoutKey != null && !checkoutKey.isEmpty() ) {
        			String[] label = HottelUtil.getKeyLabel(key.getLabel());
        			if ( label != null && label.length > 1 && label[1].equalsIgnoreCase(checkoutKey)) {
        				// 이것은 체크아웃된 키
        				logger.addLogEntry(MainActivity.this.getClass(), "readEndpointData " + "key was checkout");
        				hideBottomSheet(false);
        				return;
        			} // else 아직 남아 있는 키로 판단
        		}
        		
        		String[] label = HottelUtil.getKeyLabel(key.getLabel());
        		// The room number is stored before the validity check, so it is saved even when
        		// the sheet is then hidden.
        		HottelUtil.getPreference().setPreferences("preference_seos_key_room_number", label[0]);
        		
        		int status = HottelUtil.isMobileKeyValid(MainActivity.this, key);
        		
        		// Keys with a multi-part remove-prefix label were dropped earlier, so only a
        		// single-part label reaches this branch.
        		if ( label[0].equalsIgnoreCase(HottelUtil.VISIONLINE_ROOM_REMOVE_PREFIX)) {
        			// 프로그레스바를 해제 하라는 표시이다.
        			showRocketCardLoading(false);
        		} else if ( status == 3 ) {
    				hideBottomSheet(false);
        		} else {
        			// The Handler is created in onPostExecute on the UI thread, so
        			// updateMobileKeyInfo runs there after 100 ms.
        			new Handler().postDelayed(new Runnable() {
    	
    					@Override
    					public void run() {
    						updateMobileKeyInfo();
    					}
    	            	
    	            }, 100);
        		}
            	
                // This runs after any of the three branches above, but never when an earlier
                // return fired.
                if ( mode == 3 ) {
                	showKeyInfoDialog(key);
                }
            }
        }.execute();
    }

    /**
     * The resource ids are resolved to strings here, so DialogCommon receives plain text. Its
     * result comes back under requestCode.
     */
    private void showDialog(int title, int desc, int btnRight, int requestCode, boolean cancelable) {

		Intent testIntent = new Intent(this, DialogCommon.class);
		testIntent.putExtra("title", getResources().getString(title));
		testIntent.putExtra("content", getResources().getString(desc));
		testIntent.putExtra("btn", getResources().getString(btnRight));
		// The cancelable argument is passed under the "oneBtn" extra.
		testIntent.putExtra("oneBtn", cancelable);
		this.startActivityForResult(testIntent, requestCode);
	}

	private void searchHotels(final int type, final String typeName, final String keyword, final String mainLocate) {
		
		String stayDate = HottelUtil.getReservationFormat(checkInDate);
		requestHotelSearch(type, typeName, stayDate, keyword, mainLocate);
	}
	
		
	private void requestHotelSearch(final int type, final String typeName, final String stayDate, final String keyword, final String mainLocate) {
		logger.addLogEntry(this.getClass(), "requestHotelSearchVolley progress show");
		showWaitingDialog();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("datenum", stayDate);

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
		
		 JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET,
		 HottelServerApi.getUrlHottelSearchList(), HottelUtil.checkHashMapParams(params), new Response.Listener<JSONArray>(){
		
		 @Override
		 public void onResponse(JSONArray response) {
		 logger.addLogEntry(MainActivity.this.getClass(),
		 "requestHotelSearchVolley progress hide ");
		 // The waiting dialog is hidden on both the success and the error path, so it never
		 // outlives the request.
		 hideWaitingDialog();
		
		 Intent intent = new Intent(MainActivity.this, LocateResultActivity.class);
		 intent.putExtra("main_locate", mainLocate);
		 intent.putExtra("tag", keyword);
		 intent.putExtra("type", type);
		 intent.putExtra("parent", typeName);
		 // The raw search result is passed on as a JSON string, together with the dates and nights
		 // used for this search.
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

		// A banner flag of 0 hides the banner. Otherwise it is also hidden when the banner list is
		// null or empty.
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
						// While a finger is down on the banner, the list is told not to intercept
						// touches, so horizontal swipes page the banner. The flag is released on
						// ACTION_UP. Returning false leaves the event to the pager.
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
	private View.OnClickListener clickListener;
	private AdapterView.OnItemClickListener itemClickListener;
	
	/**
	 * Recursively sets enabled on v and every descendant, skipping only views whose id is in ids.
	 * The children of a skipped view are still visited. A null v does nothing.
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
    
    private void requestCouponCode(final String couponCode) {
		// Sent with an empty user key if none is stored.
		String userKey = HottelUtil.getPreference().getStringPreferences("user_key", "");
		VerifyCodeRequest verifyCodeRequest = new VerifyCodeRequest(userKey, couponCode);
		GlobalApplication.getInstance().addToRequestQueue(
				new JsonStringRequest(Request.Method.POST, HottelServerApi.getUrlCoinPromotion(), null, HottelServerApi.getGson().toJson(verifyCodeRequest),
						new Response.Listener<String>() { @Override public void onResponse(String response) {
								// Cleared on success and failure alike, so the pending deep-link
								// coupon is consumed by this one request.
								deepLinkCouponCode = null;
								AnalyticsTracker.GA_eventTracker(MainActivity.this, getString(R.string.ga_home), "\uc801\ub9bd\ucf54\uc778", "\ucfe0\ud3f0\ucf54\ub4dc\uc785\ub825", couponCode, -1L);
								String title = getString(R.string.dialog_confirm_title_coupone_succeed);
								String desc = getString(R.string.dialog_confirm_desc_coupone_succeed);
								// Request code 2009 identifies this confirm dialog when its result
								// comes back.
								startConfirmDialog(title, null, desc, null, getString(android.R.string.ok), 2009, true, R.drawable.icon_popup_present);
						}
					}, new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error) {
							deepLinkCouponCode = null;
							NetworkResponse response = error.networkResponse;
							if ( response != null ) {
								Logger2.v(Logger2.LogLevel.UI, "couponeRequest VolleyError " + response.statusCode);
							}
						}
					}
				),HottelServerApi.getTagCoinPromotion());
	}
}
