/*
 * Shows a four-page swipeable intro for the concierge feature over a cross-fading parallax
 * background, plus a phone-number form that submits a concierge request. The pager adapter builds
 * each page from the parallel title and message resource arrays. The page-change listener keeps
 * the parallax images and the circle indicator in step with the swipe. The confirm button starts
 * ConciergeTask with the entered phone number. That task bumps a local usage counter, waits a
 * second, calls the server, and then closes the activity.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.ApiResponse;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.widget.AlphaParallaxImageLayout;
import com.elterio.me.hottel.widget.CirclePageIndicator;
import com.elterio.me.hottel.widget.LoadingDialog;

import me.elterio.textviewcustom.EditTextCustom;

/**
 * 호텔Concierge 객체
 */
public class HottelConcierge extends Activity {
    /**
     * These are parallel per-page arrays; the page count comes from backgroundImageIds, which has
     * four entries. messageResIds has only three entries, so the last page has no message.
     */
    private static int[] backgroundImageIds = {R.drawable.bg_tutorial_1, R.drawable.bg_tutorial_2, R.drawable.bg_tutorial_3, R.drawable.bg_tutorial_4};
    private static int[] titleResIds = {R.string.concierge_title_01, R.string.concierge_title_02, R.string.concierge_title_03, R.string.concierge_title_04};
    private static int[] messageResIds = {R.string.concierge_message_01,  R.string.concierge_message_02, R.string.concierge_message_03};

    private LoadingDialog loadingDialog;

    private View confirmLayout;

    private AlphaParallaxImageLayout parallaxLayout;
    private CirclePageIndicator pageIndicator;
    private ViewPager viewPager;
    private EditTextCustom phoneInput;

    /**
     * 페이지 뷰를 정의한다.
     */
    private class ConciergePagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return backgroundImageIds.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getLayoutInflater().inflate(
                    R.layout.view_concierge_message, container, false);

            TextView titleView = (TextView)view.findViewById(R.id.textview_title);
            titleView.setText(titleResIds[position]);

            TextView textView = (TextView)view.findViewById( R.id.textview_message);

            // The guard keeps position 3 from indexing past messageResIds, whose highest index is
            // 2.
            if (position < 3) {
                textView.setText(messageResIds[position]);
            }

            // The fourth page shows only its title; its message view is removed from layout rather
            // than left blank.
            textView.setVisibility(position == 3 ? View.GONE : View.VISIBLE);

            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }
    }

    /**
     * Runs the concierge request off the UI thread and closes the activity in onPostExecute.
     */
    private class ConciergeTask extends AsyncTask<String, Void, ApiResponse> {
        @Override
        protected ApiResponse doInBackground(String... params) {
            return requestConcierge(params);
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            handleResult(result);
        }

        /**
         * The usage counter is incremented before the request, so it counts attempts whether or
         * not the server call succeeds. The one-second sleep runs on the background thread, so the
         * UI is not blocked.
         */
        protected ApiResponse requestConcierge(String... params) {
            HottelServerApi hottelServerApi = new HottelServerApi();

            // 컨시어지 회수 증가
            HottelUtil.addHottelConciergeNumber(HottelConcierge.this);

            // 요청 전 1초 대기
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Sends the stored user_key preference, defaulting to an empty string, together with
            // the phone number passed to execute.
            return hottelServerApi.requestConcierge(HottelUtil.getPreference().getStringPreferences("user_key", ""), params[0]);
        }

        /**
         * Finishes the activity once the task completes, whatever the contents of result.
         */
        protected void handleResult(ApiResponse result) {
            super.onPostExecute(result);

            finish();
        }
    }

    /**
     * The home button closes the screen, while confirm and cancel work on the phone form.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.button_home:
                finish();
                break;
            case R.id.button_confirm:
                String phone = phoneInput.getText().toString();

                // Only an empty field is rejected: a lone space has length 1 and is sent. On
                // rejection a toast appears and the confirm layout stays visible.
                if (phone.length() > 0) {
                    loadingDialog.show();

                    new ConciergeTask().execute(phone);
                } else {
                    Toast.makeText(HottelConcierge.this, R.string.concierge_error_phone, Toast.LENGTH_SHORT).show();

                    return;
                }
                // fall through: hide the confirm layout after sending
            case R.id.button_cancel:
                confirmLayout.setVisibility(View.GONE);
                phoneInput.setSoftInputWindow(false);
                break;
            }
        }
    };

    /**
     * Tracks which page image is in front and which is being revealed during a swipe. lastPosition
     * makes the direction get decided once per new scroll position.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        private boolean foregroundNext;

        private int backgroundIndex;
        private int foregroundIndex;

        private int lastPosition;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // An offset of exactly 0 means the pager is settled on a page, so nothing is updated.
            if (positionOffset != 0f) {
                if (lastPosition != position) {
                    lastPosition = position;

                    // The direction comes from the first offset seen at a new position. Swiping
                    // forward from page 1 reports position 1 with a small offset, giving
                    // foreground 1 and background 2. Swiping back from page 1 reports position 0
                    // with an offset near 1, giving foreground 1 and background 0. Either way the
                    // page being left stays in front.
                    if (positionOffset > 0.5f) {
                        backgroundIndex = position;
                        foregroundIndex = position + 1;

                        foregroundNext = true;
                    } else {
                        backgroundIndex = position + 1;
                        foregroundIndex = position;

                        foregroundNext = false;
                    }

                    parallaxLayout.setForeground(backgroundImageIds[foregroundIndex]);
                    parallaxLayout.setBackground(backgroundImageIds[backgroundIndex]);
                }

                parallaxLayout.setAlpha(foregroundNext, positionOffset);
                // When swiping backward the indicator gets a negative offset, for example 0.9
                // becomes -0.1 while leaving page 1 toward page 0.
                pageIndicator.updatePageOffset(foregroundNext ? positionOffset - 1f : positionOffset);
            }
        }

        @Override
        public void onPageSelected(int position) { }

        @Override
        public void onPageScrollStateChanged(int state) {
            int currentPage = viewPager.getCurrentItem();

            // The parallax and indicator are only committed when the pager settles on the revealed
            // page. If the swipe snaps back, backgroundIndex differs from the current page and
            // nothing changes.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (backgroundIndex == currentPage) {
                    parallaxLayout.setChanged(currentPage);
                    pageIndicator.updateCurrentPage(currentPage);
                }
            } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                // Resetting to -1 makes the next scrolled frame treat its position as new and
                // recompute the direction, even if it matches the previous swipe.
                lastPosition = -1;
                foregroundIndex = currentPage;
            }
        }
    };

    /**
     * The exit animation is set after super.finish() so it applies to this activity's closing
     * transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open phone form, and only leaves the screen when the form is
        // hidden.
        if (confirmLayout.getVisibility() == View.VISIBLE) {
            confirmLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);

        setContentView(R.layout.activity_hottel_concierge);
        findViewById(R.id.button_home).setOnClickListener(clickListener);

        ((TextView)findViewById(R.id.textview_title)).setText(R.string.setting_concierge);

        loadingDialog = new LoadingDialog(HottelConcierge.this);

        confirmLayout = findViewById(R.id.layout_confirm);
        confirmLayout.setVisibility(View.GONE);

        phoneInput = (EditTextCustom)findViewById(R.id.edittext_phone);
        findViewById(R.id.button_confirm).setOnClickListener(clickListener);
        findViewById(R.id.button_cancel).setOnClickListener(clickListener);

        parallaxLayout = (AlphaParallaxImageLayout)findViewById(R.id.parallaximageview);
        pageIndicator = (CirclePageIndicator)findViewById(R.id.circlepageindicator);

        // The indicator page count uses the same array length as the adapter's getCount, so the
        // two stay in step.
        pageIndicator.setPageCount(backgroundImageIds.length);

        viewPager = (ViewPager)findViewById(R.id.viewpager);
        // The listener is attached before the adapter is set, so it is in place before any page
        // callbacks arrive.
        viewPager.setOnPageChangeListener(pageChangeListener);
        viewPager.setAdapter(new ConciergePagerAdapter());
        viewPager.setCurrentItem(0);
    }
}
