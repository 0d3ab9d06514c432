/*
 * Adds nothing to SwipeRefreshLayout. Its one (Context, AttributeSet) constructor is the one XML
 * layout inflation calls.
 */
package com.elterio.me.hottel.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/** The home list's pull-to-refresh layout. */
public class CustomSwipeToRefresh extends SwipeRefreshLayout {

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
