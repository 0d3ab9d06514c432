/*
 * Shows a hotel's images in a vertical list and hides or shows the toolbar as the user scrolls.
 * onCreate reads the hotel id from the intent, loads the image cache, wires the adapter and layout
 * manager, and records a screen view named after the hotel. onScrollChanged compares each scroll
 * position with the last one. Through the toolbarVisible flag it calls hideToolbarOnly or
 * showToolbarOnly, which slide the toolbar by its height and fade it at the same time.
 */
package com.elterio.me.hottel.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.adapter.DetailAdapter;
import com.elterio.me.hottel.data.HotelImageCache;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.elterio.me.hottel.widget.ScrollSmoothLineaerLayoutManager;

public class DetailImageActivity extends AppCompatActivity implements ObservableScrollViewCallbacks {

	private Toolbar toolbar;
	private ObservableRecyclerView recyclerView;
	private ScrollSmoothLineaerLayoutManager layoutManager;
	private HotelImageCache hotelData;
	private String hotelId;
	private boolean toolbarVisible;
	private int lastScrollY;

	private DetailAdapter adapter = null;

	/**
	 * Fade duration in milliseconds; the slide duration is a separate literal 150 in both animate
	 * methods.
	 */
	private final int animationDuration = 150;

	private final int largeDuration = 700;

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance closes instead of rebuilding the list.
		if (savedInstanceState != null) {
			finish();
		} else {
			overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);

			setContentView(R.layout.activity_detail_image);

			toolbar = (Toolbar)findViewById(R.id.tool_bar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			TextView titleText = (TextView)findViewById(R.id.toolbar_title);
			titleText.setText(R.string.detail_image_title);
			toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.btn_back));
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DetailImageActivity.this.onBackPressed();
				}
			});

			toolbarVisible = true;
			hotelId = getIntent().getStringExtra("hotel_id");

			hotelData = HotelImageCache.getInstance(this, hotelId);

			layoutManager = new ScrollSmoothLineaerLayoutManager(this, LinearLayoutManager.VERTICAL, false, 300);

			recyclerView = (ObservableRecyclerView) findViewById(R.id.recycler_view);
			recyclerView.setHasFixedSize(true);
			adapter = new DetailAdapter();

			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setScrollViewCallbacks(this);
			recyclerView.setAdapter(adapter);

			// The adapter receives only the hotel id and does its own lookup of the images.
			adapter.setHotelIdBinderData(hotelId);

			String hotelName = getIntent().getStringExtra("hotel_name");
			String gaKey = String.format(getString(R.string.ga_hotel_image_info), hotelName);
			AnalyticsTracker.GA_screenTracker(this, gaKey);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * setFillAfter keeps the final alpha once the animation ends, so a faded-out toolbar stays
	 * invisible until the next fade-in.
	 */
	private void fadeView(View target, boolean fadeIn, int duration) {
		AlphaAnimation fadeBtnAnimation = null;
		if (fadeIn) {
			fadeBtnAnimation = new AlphaAnimation(0.0f, 1.0f);
		} else {
			fadeBtnAnimation = new AlphaAnimation(1.0f, 0.0f);
		}
		fadeBtnAnimation.setDuration(duration);
		fadeBtnAnimation.setFillAfter(true);
		target.startAnimation(fadeBtnAnimation);
	}

	protected void animateToolbarOut(float newY) {
		float y = ViewHelper.getTranslationY(toolbar);
		// Runs only when the translation is not already negative, so it does not start again while
		// the toolbar is hidden or already sliding out.
		if (!(y < 0)) {
			ValueAnimator animY = ValueAnimator.ofFloat(ViewHelper.getTranslationY(toolbar), newY).setDuration(150);
			animY.setInterpolator(new LinearInterpolator());
			animY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					float y = (Float) animator.getAnimatedValue();
					ViewHelper.setTranslationY(toolbar, y);
				}
			});
			animY.start();

			fadeView(toolbar, false, animationDuration);
		}
	}

	protected void animateToolbarIn(float newY) {
		float y = ViewHelper.getTranslationY(toolbar);
		// Skips the animation when the toolbar is already at its target position.
		if (y != newY) {
			ValueAnimator animY = ValueAnimator.ofFloat(ViewHelper.getTranslationY(toolbar), newY).setDuration(150);
			animY.setInterpolator(new LinearInterpolator());
			animY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					float y = (Float) animator.getAnimatedValue();
					ViewHelper.setTranslationY(toolbar, y);
				}
			});
			animY.start();

			fadeView(toolbar, true, animationDuration);
		}
	}

	public void showToolbarOnly() {
		animateToolbarIn(0);
	}

	public void hideToolbarOnly() {
		// A negative translation equal to the toolbar's height moves it fully up out of its own
		// space.
		animateToolbarOut(-toolbar.getHeight());
	}

	private final int scrollDelta = 20;
	private final int extraScrollOffset = 100;

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
		// Below this scroll position the toolbar is never hidden.
		int offset = getResources().getDimensionPixelSize(R.dimen.height_top_layer);
		if (dragging) {
			// While dragging, a change must exceed 20 px between callbacks. For example, from 100
			// a move to 125 hides the toolbar (if 125 is at least the offset), a move to 115
			// changes nothing, and a move to 75 shows it.
			if (scrollY > (lastScrollY + scrollDelta) ) {
				if (scrollY >= offset && toolbarVisible) {
					toolbarVisible = false;
					hideToolbarOnly();
				}
			} else if (scrollY < (lastScrollY - scrollDelta) ) {
				if (!toolbarVisible) {
					toolbarVisible = true;
					showToolbarOnly();
				}
			}
		} else {
			// Without a drag, the toolbar can only be hidden, and only within a 100 px band past
			// the offset. For example, with an offset of 150, reaching 200 hides it but reaching
			// 300 does not.
			if (scrollY > lastScrollY) {
				if (scrollY >= offset) {
					if (scrollY < offset + extraScrollOffset && toolbarVisible) {
						toolbarVisible = false;
						hideToolbarOnly();
					}
				}
			}
		}
		// Updated on every callback, so each threshold applies to the step since the last callback
		// rather than to a running total.
		lastScrollY = scrollY;
	}

	@Override
	public void onDownMotionEvent() {
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollDirection) {
	}

}
