/*
 * getItemOffsets reserves the drawable's intrinsic height below every item. After the rows are
 * drawn, onDrawOver paints the divider into those gaps across the padded width.
 */
package com.elterio.me.hottel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Draws the given drawable as a divider under every row but the last. */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Loaded once in the constructor and reused for every row: setBounds moves it before each
     * draw.
     */
    private final Drawable divider;

    public DividerItemDecoration(Context context, int drawableRes) {
        divider = ContextCompat.getDrawable(context, drawableRes);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The bound stops one short of the attached child count, so the last visible child gets no
        // divider. With zero or one child, nothing is drawn.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            // Adding the bottom margin starts the divider below the child's margin, where the
            // reserved offset begins.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            // Spans from the left padding to the width minus the right padding. For example, width
            // 1080 with 16 px padding on each side draws from 16 to 1064.
            divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
            divider.draw(c);
        }
    }
}
