/*
 * Feeds every touch on the RecyclerView to a GestureDetector. The detector finds the row under a
 * single tap or long press and reports it, with its adapter position, to the callback.
 */
package com.elterio.me.hottel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/** Reports taps and long presses on a RecyclerView's rows, with the row view and its position. */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface ItemClickCallback {
        void onItemClick(RecyclerView recyclerView, View clickedView, int position);

        void onItemLongClick(RecyclerView recyclerView, View clickedView, int position);
    }

    private final GestureDetector gestureDetector;

    public RecyclerItemClickListener(final RecyclerView recyclerView, final ItemClickCallback callback) {
        gestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                // A tap on empty space is not consumed and reaches no callback.
                if (child == null) return false;
                // getChildAdapterPosition can return RecyclerView.NO_POSITION for a row that is
                // being removed, so the callback receives -1 in that case.
                callback.onItemClick(recyclerView, child, recyclerView.getChildAdapterPosition(child));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) callback.onItemLongClick(recyclerView, child, recyclerView.getChildAdapterPosition(child));
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Only watches touches: returning false leaves scrolling and the rows' own click handling
        // to the RecyclerView.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
