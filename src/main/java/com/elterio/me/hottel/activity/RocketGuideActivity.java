/*
 * Shows a swipeable guide of four card-key images and finishes either back to the previous screen
 * or into a fresh MainActivity task, depending on the "startMain" extra. onCreate binds a
 * GuidePagerAdapter to the ViewPager and hands the pager to the page indicator, which forwards
 * page changes to pageChangeListener. Opening the screen also stores "preference_rocket_guide" as
 * true.
 */
package com.elterio.me.hottel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.widget.CirclePageIndicator_v2;

/**
 * 카드키 사용 가이드 이미지를 보여주는 activity
 */
public class RocketGuideActivity extends AppCompatActivity {
	private static final LogHub logger = LogHub.INSTANCE;

	/**
	 * Drawable ids shown one per page; the array length is the pager's page count.
	 */
	private static int[] guideImages = new int[] {
			R.drawable.img_guide_cardkey_1, R.drawable.img_guide_cardkey_2, R.drawable.img_guide_cardkey_3, R.drawable.img_guide_cardkey_4
	};
	private View nextButton;
	private TextView nextText;
	private CirclePageIndicator_v2 pageIndicator;
	private ViewPager viewPager;

	/**
	 * Read from the "startMain" extra; when true, every exit path (back key, or the next button on
	 * the last page) clears the task and opens MainActivity instead of only finishing.
	 */
	private boolean startMainOnFinish;

	@Override
	public void finish() {
		super.finish();
		// Runs after every finish, including the one inside launchMainActivity, so leaving always
		// plays the reverse of the entry transition set in onCreate.
		overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
	}

	@Override
	public void onBackPressed() {
		if (startMainOnFinish) {
			launchMainActivity();
		} else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);

		setContentView(R.layout.activity_rocket_guide);

		nextButton = findViewById(R.id.btn_guide_next);
		nextText = (TextView) findViewById(R.id.textview_guide_next);
		nextButton.setOnClickListener(nextClickListener);
		nextButton.setVisibility(View.VISIBLE);

		pageIndicator = (CirclePageIndicator_v2) findViewById(R.id.circlepageindicator);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new GuidePagerAdapter());
		// The listener is set on the indicator, not on the pager, so page events reach it through
		// the indicator once setViewPager links the two.
		pageIndicator.setOnPageChangeListener(pageChangeListener);
		pageIndicator.setViewPager(viewPager);
		startMainOnFinish = getIntent().getBooleanExtra("startMain", false);

		HottelUtil.getPreference().setPreferences("preference_rocket_guide", true);
	}

	private void launchMainActivity() {
		Intent i = new Intent(this, MainActivity.class);
		// NEW_TASK together with CLEAR_TASK removes every activity in the task before MainActivity
		// starts, so back from MainActivity cannot return to this guide.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}

	private class GuidePagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return guideImages.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is inflated fresh and added to the container, and the view itself is
			// returned as the page key; destroyItem removes that same view and isViewFromObject
			// matches it by identity.
			View view = getLayoutInflater().inflate(R.layout.view_rocket_guide, container, false);
			ImageView imageView = (ImageView) view.findViewById(R.id.textview_image);
			imageView.setBackgroundResource(guideImages[position]);
			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return object == view;
		}
	}

	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int viewId = view.getId();
			if (viewId == R.id.btn_guide_next) {
				int position = viewPager.getCurrentItem();
				// On the last page (index 3 of 4) the button ends the guide the same way the back
				// key does; on any earlier page it advances by one.
				if (position == viewPager.getAdapter().getCount() - 1) {
					if (startMainOnFinish) {
						launchMainActivity();
					} else {
						finish();
					}
				} else {
					viewPager.setCurrentItem(position + 1);
				}
			}
		}
	};
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		private int targetPage;
		private int settledPage;
		private int lastPosition;
		private boolean pendingForward;

		@Override
		public void onPageScrollStateChanged(final int state) {
			int pageNow = viewPager.getCurrentItem();
			switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:
				if (settledPage == pageNow) {
				}
				break;
			case ViewPager.SCROLL_STATE_DRAGGING:
				// A new drag resets lastPosition to -1 so the first scroll callback of that drag
				// always records its pages.
				lastPosition = -1;
				targetPage = pageNow;
				break;
			}
		}

		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
			// Only the first nonzero offset seen for each left-page position is recorded, not
			// every frame.
			if (positionOffset != 0 && lastPosition != position) {
				lastPosition = position;

				// With position 1 and offset 0.7, page 2 is more than half visible, giving
				// settledPage 1, targetPage 2 and pendingForward true; offset 0.3 gives
				// settledPage 2, targetPage 1 and pendingForward false.
				if (positionOffset > 0.5f) {
					settledPage = position;
					targetPage = position + 1;
					pendingForward = true;
				} else {
					settledPage = position + 1;
					targetPage = position;
					pendingForward = false;
				}
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Index 3 is the fourth and last entry of guideImages, so the label reads close on the
			// page where the button finishes the activity.
			if (position == 3) {
				nextText.setText(R.string.guide_close);
			} else {
				nextText.setText(R.string.guide_next);
			}
		}
	};
}
