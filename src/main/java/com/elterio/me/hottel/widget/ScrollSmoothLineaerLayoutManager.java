/*
 * Overrides smoothScrollToPosition to start a LinearSmoothScroller whose calculateTimeForScrolling
 * ignores the distance and returns the fixed duration. Every step the scroller times therefore
 * takes the same time, whether it covers a few pixels or many.
 */
package com.elterio.me.hottel.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

/** A LinearLayoutManager whose smooth scrolls take the given number of milliseconds. */
public class ScrollSmoothLineaerLayoutManager extends LinearLayoutManager {
    /**
     * In milliseconds. It is returned for every distance the scroller asks about.
     */
    private final int duration;

    public ScrollSmoothLineaerLayoutManager(Context context, int orientation, boolean reverseLayout, int duration) {
        super(context, orientation, reverseLayout);
        this.duration = duration;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A fresh scroller on each call carries only this call's target position.
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int calculateTimeForScrolling(int dx) {
                return duration;
            }
        };
        // The target has to be set before startSmoothScroll hands the scroller over.
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
