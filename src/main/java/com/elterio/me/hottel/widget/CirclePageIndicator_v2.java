/*
 * Registers itself as the ViewPager's page-change listener and copies the pager's page count and
 * current item into the indicator. On each scroll or selection it updates the indicator first and
 * then passes the same event to one optional outside listener. setViewPager has to run before any
 * events arrive. setOnPageChangeListener can be called at any time, and each call replaces the
 * previous listener.
 */
package com.elterio.me.hottel.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** A CirclePageIndicator that follows a ViewPager by itself and hands its page events on. */
public class CirclePageIndicator_v2 extends CirclePageIndicator implements ViewPager.OnPageChangeListener {
    /**
     * The single listener that receives every forwarded event. Null means events stop at the
     * indicator.
     */
    private ViewPager.OnPageChangeListener listener;

    public CirclePageIndicator_v2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        // Removing first means a second setViewPager on the same pager leaves one registration,
        // not two that would deliver every event twice.
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
        // A pager with no adapter yet gives a count of 0 instead of a NullPointerException.
        setPageCount(viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount());
        updateCurrentPage(viewPager.getCurrentItem());
        requestLayout();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateCurrentPage(position);
        // The offset within the current page, from 0 up to just under 1, goes to the indicator
        // together with the page index.
        updatePageOffset(positionOffset);
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        updateCurrentPage(position);
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The indicator has no use for scroll state, so it is only forwarded.
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}
