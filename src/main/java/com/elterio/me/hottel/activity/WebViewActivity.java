/*
 * Screen that shows either a static tutorial image, when no url extra is given, or a WebView page.
 * The page talks back to the app through URLs: special scheme prefixes are intercepted in
 * shouldOverrideUrlLoading, and suffixes or hash markers seen in onPageFinished open native
 * screens such as coin charging, rocket deal results, hotel detail, external links and video.
 * Search dates from the intent fill the BaseActivity fields, so the day checks in onResume run.
 * Banner analytics time the stay from onCreate to the first onPause. A layout listener shifts the
 * WebView on the coin page when the keyboard appears, and the back key can walk web history or
 * signal the page.
 */
package com.elterio.me.hottel.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.Logger2.LogLevel;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.CoinAmount;
import com.elterio.me.hottel.widget.LoadingDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class WebViewActivity extends BaseActivity {
	
	private Toolbar toolbar; 
	private WebView webView;
	private LoadingDialog loadingDialog;
	
	/**
	 * Debounce timestamp shared by the open_external and youtube branches of onPageFinished.
	 */
	private long lastExternalOpenTime;
	
	/**
	 * Injected into the page once after the first ordinary page load, then cleared.
	 */
	private String userKey;
	private CoinAmount paymentCoinAmount;
	private boolean fromBannerGa;
	private String title;
	private boolean fromMagazine;
	private boolean useHistory;
	
	private View contentLayout;
	/**
	 * lastKeyboardHeight holds the last measured hidden height, so the layout listener acts only
	 * when it changes.
	 */
	private int keyboardHeight;
	private boolean keyboardHeightKnown;
	private int lastKeyboardHeight;
	
	private View.OnClickListener emptyClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
				
			
			}
			
		}
	};
	
	/**
	 * Runs a 100 ms linear animation that sets the target's translationY on every frame through
	 * the nineoldandroids ViewHelper, moving it from from to to.
	 */
	private void animateTranslationY (final View target, float from, float to) {
		
		final com.nineoldandroids.animation.ValueAnimator animator = com.nineoldandroids.animation.ValueAnimator.ofFloat(from, to).setDuration(100);
		animator.setInterpolator(new LinearInterpolator());
		
		animator.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
				float translationY = (Float)animation.getAnimatedValue();
				com.nineoldandroids.view.ViewHelper.setTranslationY(target, translationY);
			}
		});
		
		animator.start();
		
	}
	
	@Override
	public void finish() {

		super.finish();
		// Plays the reverse of the transition set in onCreate.
		overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 8001 is the request code used when starting CoinChargeActivity, so returning from it
		// closes this page whatever the result.
		if (requestCode == 8001) {
			finish();
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// A non-null state means the system recreated the activity; it closes instead of
		// rebuilding the page.
		if (savedInstanceState != null) {
			finish();
			return;
		}
		
		overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);
		
		// Keeps the status bar visible even when the theme or a previous screen asked for
		// fullscreen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_webview);
		
		toolbar = (Toolbar)findViewById(R.id.tool_bar);
		
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		title = getIntent().getStringExtra("title");
		((TextView)findViewById(R.id.toolbar_title)).setText(title);
		
		toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.btn_back));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		loadingDialog = new LoadingDialog(this);
		
		// Kept only to be forwarded with the rocket deal results.
		paymentCoinAmount = getIntent().getParcelableExtra("payment_coin_amount");
		
		String reserveCheckin = getIntent().getStringExtra("search_checkin_date");
		String reserveCheckout = getIntent().getStringExtra("search_checkout_date");
		
		// Stored in the BaseActivity fields, which also enables the day checks in onResume.
		if (reserveCheckin != null && !reserveCheckin.isEmpty())
			checkInDate = HottelUtil.getReservationDate(reserveCheckin);
		
		if (reserveCheckout != null && !reserveCheckout.isEmpty())
			checkOutDate = HottelUtil.getReservationDate(reserveCheckout);

		// Defaults to one night when the caller sends no stay length.
		stayNights = getIntent().getIntExtra("search_stay", 1);
		
		fromBannerGa = getIntent().getBooleanExtra("ga_from_type", false);
		
		if (fromBannerGa) {
			// Starts the dwell timer that onPause reads to report time spent on the banner page.
			AnalyticsTracker.init_duration_GA_New();
			AnalyticsTracker.getDuration_GA_New();
			AnalyticsTracker.GA_screenTracker(this, String.format(getString(R.string.ga_banner), title));
			AnalyticsTracker.GA_eventTracker(
				this, String.format(getString(R.string.ga_banner), title),
				"홈배너", "클릭", title, -1
			);
		}
		
		final String url = getIntent().getStringExtra("url");

		// No url means the static tutorial image is shown and no WebView setup happens.
		if (url == null || url.length() <= 0) {
			
			((ImageView)findViewById(R.id.imageview)).setImageResource(R.drawable.img_reservation_tutorial);
			findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
			
		}
		else {
			
			// The dialog is dismissed when a page finishes, at the end of onPageFinished or by the
			// loading_finish suffix.
			loadingDialog.show();
			useHistory = getIntent().getBooleanExtra("history", false);
			fromMagazine = getIntent().getBooleanExtra("magazine", false);
			userKey = getIntent().getStringExtra("user_key");
			contentLayout = findViewById(R.id.layout_content);
			webView = (WebView)findViewById(R.id.webview);
			
			webView.setWebViewClient(new PageLoadClient());
			webView.setWebChromeClient(new WebChromeClient());
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.getSettings().setBuiltInZoomControls(false);
			webView.getSettings().setSupportMultipleWindows(false);
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setBlockNetworkImage(false);
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.getSettings().setAllowContentAccess(true);
			webView.getSettings().setUseWideViewPort(false);
			webView.getSettings().setLoadWithOverviewMode(false);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setAppCacheEnabled(true);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// These two calls exist only from API 21, hence the version guard.
				CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
				webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			}
			
			webView.loadUrl(url);
			
			final View rootView = getWindow().getDecorView().getRootView();
			
			// Estimates the keyboard height as the part of the root view not covered by the
			// visible window frame.
			rootView.getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener () {
				
				@Override
				public void onGlobalLayout() {
					
					Rect r = new Rect();
					
					rootView.getWindowVisibleDisplayFrame(r);
					
					int contentHeight = rootView.getRootView().getHeight();
					// Example: root height 1920 with a visible frame from 0 to 1100 gives 820
					// hidden pixels, which counts as a keyboard.
					int heightDifference = contentHeight - (r.bottom - r.top);
					
					if (!keyboardHeightKnown) {
						keyboardHeightKnown = true;
						keyboardHeight = heightDifference;
					}
					
					// Repeated layout passes with the same hidden height are ignored, so each
					// shift animation runs once per keyboard show or hide.
					if (heightDifference != lastKeyboardHeight) {
						
						if (heightDifference > 160) { // more than 160 pixels hidden, probably a keyboard
							
							// Only the coin page moves, upward by margin_coin_input; other pages
							// stay in place.
							if (url.equalsIgnoreCase(getString(R.string.url_user_coin))) {
								float translationY = -getResources().getDimensionPixelSize(R.dimen.margin_coin_input);
								animateTranslationY(webView, 0, translationY);
							}
							
						}
						else {
							
							// When the keyboard hides, the bottom margin is reset to 0 and the
							// coin page slides back to 0.
							ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)webView.getLayoutParams();
							marginLayoutParams.bottomMargin = 0;
							webView.setLayoutParams(marginLayoutParams);
							
							if (url.equalsIgnoreCase(getString(R.string.url_user_coin))) {
								float translationY = -getResources().getDimensionPixelSize(R.dimen.margin_coin_input);
								animateTranslationY(webView, translationY, 0);
							}
							
						}
						
						lastKeyboardHeight = heightDifference;
						
					}
					
				}
			});
			
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean result;
		
		// Order of choice: web history if enabled and available, then a history_back hash for
		// magazine pages so the page handles it, otherwise the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (useHistory && webView.canGoBack()) {
				webView.goBack();
				result = true;
			}
			else if (fromMagazine) {
				webView.loadUrl("javascript:new function() {document.location.hash='history_back'}");
				result = true;
			}
			else
				result = super.onKeyDown(keyCode, event);
			
		}
		else
			result = super.onKeyDown(keyCode, event);
		
		return result;
		
	}
	
	private class PageLoadClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			boolean result;
			
			// Returning true stops the WebView from loading these purchase URLs and opens the
			// native coin charge screen instead, with request code 8001 handled in
			// onActivityResult.
			if (url.startsWith("kakao<KAKAO_APP_KEY>p://purchase_coin_start")
				||
				url.startsWith("kakao<KAKAO_APP_KEY>://purchase_coin_start"))
			{
				Intent intent = new Intent(WebViewActivity.this, CoinChargeActivity.class);
				startActivityForResult(intent, 8001);
				
				result = true;
			}
			else
				result = super.shouldOverrideUrlLoading(view, url);
			
			return result;
			
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			
			super.onPageFinished(view, url);
			
			Logger2.e(LogLevel.U, "WebView onPageFinished " + url);
			
			// The branches test the finished URL in order and the first match wins; every path
			// except the early returns ends by dismissing the loading dialog.
			if (url.endsWith("loading_finish"))
				loadingDialog.dismiss();
			else if (url.endsWith("closed"))
				finish();
			else if (url.endsWith("#rocket_list_done")) {
				
				// A check-out missing from the intent is filled as the day after check-in, and the
				// value is stored, so later runs reuse it.
				if (checkInDate == null)
					return;
				
				Intent intent = new Intent(WebViewActivity.this, RocketDealResultActivity.class);
				intent.putExtra("search_checkin_date", HottelUtil.getReservationFormat(checkInDate));
				
				if (checkOutDate == null) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(checkInDate);
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					checkOutDate = calendar.getTime();
				}
				
				intent.putExtra("search_checkout_date", HottelUtil.getReservationFormat(checkOutDate));
				intent.putExtra("search_stay", stayNights);
				intent.putExtra("payment_coin_amount", paymentCoinAmount);
				startActivity(intent);
				
			}
			else if (url.contains("#open_hotel:")) {
				
				// Parses a URL containing #open_hotel:123:X into hotelId 123 and check-in X,
				// taking the first and last colon-separated parts after the marker; at least two
				// parts are required.
				String[] splits1 = url.split("#open_hotel:");
				
				if (splits1 != null && splits1.length > 1) {
				
					String[] splits2 = splits1[splits1.length - 1].split(":");
					
					if (splits2 != null && splits2.length > 1) {
					
						String hotelId = splits2[0];
						String checkin = splits2[splits2.length - 1];
						
						if (checkin == null || hotelId == null)
							return;
						
						Date checkinDate = HottelUtil.getReservationDate(checkin);
						
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(checkinDate);
						
						Calendar today = HottelUtil.getToday();
						
						String checkout;
						
						// A check-in already past is moved to today with check-out tomorrow;
						// otherwise check-out is the day after the given check-in.
						if (calendar.before(today)) {
							checkin = HottelUtil.getReservationFormat(today.getTime());
							
							today.add(Calendar.DAY_OF_MONTH, 1);
							checkout = HottelUtil.getReservationFormat(today.getTime());
						}
						else {
							calendar.add(Calendar.DAY_OF_MONTH, 1);
							checkout = HottelUtil.getReservationFormat(calendar.getTime());
						}
						
						Intent intent = new Intent(WebViewActivity.this, HotelDetailActivity.class);
						intent.putExtra("hotel_id", hotelId);
						
						intent.putExtra("ga_from_type", "배너");
						intent.putExtra("ga_from_locate_detail", getString(R.string.hotel_product_impression_home));
						
						intent.putExtra("search_checkin_date", checkin);
						intent.putExtra("search_checkout_date", checkout);
						intent.putExtra("search_stay", stayNights);
						startActivity(intent);
						
					}
					
				}
				
			}
			else if (userKey != null && userKey.length() > 0) {
				// Sets window.user_key in the page through a javascript URL; clearing userKey
				// makes this happen only once, and the early return leaves the loading dialog
				// showing.
				webView.loadUrl("javascript:new function() {window.user_key=\"" + userKey + "\";}");
				userKey = null;
				return;
			}
			else {
				
				int i = url.indexOf("#open_external:");
				
				if (i >= 0) {
					
					long currentTime = System.currentTimeMillis();
					
					// Ignores repeats within 300 ms; the timestamp is updated even when a repeat
					// is ignored, so a steady stream of repeats keeps being suppressed.
					if (currentTime - lastExternalOpenTime > 300) {
						
						String address = url.substring(i + "#open_external:".length());
						
						// Only addresses starting with kakaolink or market are opened; any other
						// address is ignored.
						if (address.startsWith("kakaolink"))
							HottelUtil.kakaoLink(WebViewActivity.this, address);
						else if (address.startsWith("market"))
							HottelUtil.marketLink(WebViewActivity.this, address);
						
					}
					
					lastExternalOpenTime = currentTime;
					
				}
				else {
					
					i = url.indexOf("#youtube=");
					
					if (i >= 0) {
						
						long currentTime = System.currentTimeMillis();
						
						if (currentTime - lastExternalOpenTime > 300) {
							
							String videoId = url.substring(i + "#youtube=".length());
							
							// The video id is everything after the marker and is opened only if an
							// app can resolve the play intent; otherwise nothing happens.
							if (com.google.android.youtube.player.YouTubeIntents.canResolvePlayVideoIntent(WebViewActivity.this)) {
								Intent intent = com.google.android.youtube.player.YouTubeIntents.createPlayVideoIntentWithOptions(WebViewActivity.this, videoId, true, true);
								startActivity(intent);
							}
							
						}
						
						lastExternalOpenTime = currentTime;
						
					}
					
				}
			
			}
			
			loadingDialog.dismiss();
			
		}
		
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
		// Reports the banner stay once, in seconds, for example 95000 ms becomes 95; clearing
		// fromBannerGa stops later pauses from sending it again.
		if (fromBannerGa) {
			
			long duration = TimeUnit.MILLISECONDS.toSeconds(AnalyticsTracker.getDuration_GA_New());
			AnalyticsTracker.init_duration_GA_New();
			AnalyticsTracker.GA_eventTracker(
				this, String.format(getString(R.string.ga_banner), title),
				"홈배너", "체류시간", title, duration
			);
			
			fromBannerGa = false;
			
		}
		
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Records this page's title as the current funnel screen and clears the funnel hotel; it
		// relies on the preference object created in BaseActivity.onCreate.
		HottelUtil.getPreference().setPreferences("chathead_funnel_screen", title);
		HottelUtil.getPreference().setPreferences("chathead_funnel_hotel", null);
		
	}
	
}
