/*
 * Lists the user reviews of one hotel in a vertical RecyclerView. The hotel is chosen by the
 * "hotel_id" argument. The reviews are read from the HotelImageCache entry for that id, so its
 * mHotelDetail must already be loaded when the view is created. Taps on a review are only logged,
 * and long presses are ignored.
 */
package com.elterio.me.hottel.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.RecyclerItemClickListener;
import com.elterio.me.hottel.adapter.ReviewAdapter;
import com.elterio.me.hottel.data.HotelImageCache;
import com.elterio.me.hottel.server.Review;
import com.elterio.me.hottel.widget.ScrollSmoothLineaerLayoutManager;

import java.util.ArrayList;

public class ReviewFragment extends Fragment {
    private ReviewAdapter adapter;
    private RecyclerView reviewList;

    private void setupRecyclerView(View view) {
        Bundle bundle = getArguments();
        String hotelID = bundle.getString("hotel_id", null);
        // getArguments() and the cache entry's mHotelDetail are both dereferenced here, so neither
        // may be null. A missing id is passed on as null.
        ArrayList<Review> userReviewList = HotelImageCache.getInstance(getActivity(), hotelID).mHotelDetail.getUserReviewList();

        // 1. get a reference to recyclerView
        reviewList = (RecyclerView) view.findViewById(R.id.recycler_view);
        // setHasFixedSize only promises that adapter changes do not resize the RecyclerView
        // itself. It lets the list skip some layout passes.
        reviewList.setHasFixedSize(true);

        // 2. set layoutManger
        reviewList.setLayoutManager(new ScrollSmoothLineaerLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,
                false, 300));

        // 3. create an adapter
        adapter = new ReviewAdapter();

        // 4. set adapter
        reviewList.setAdapter(adapter);

        // 5. set adapter data.
        adapter.setReviewBinderData(userReviewList);

        // Taps are detected by a touch listener on the list, not inside the adapter. The callback
        // only writes the position and view id to the log.
        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(
                reviewList, new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(RecyclerView recyclerView, View clickedView, int position) {
                Logger2.d(Logger2.LogLevel.U, "onItemClick() " + position + ", clickedView " + clickedView.getId());
            }


            @Override
            public void onItemLongClick(RecyclerView recyclerView, View clickedView, int position) {

            }

        });

        reviewList.addOnItemTouchListener(recyclerItemClickListener);
    }

    // View life cycle management.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain R.id.recycler_view, or setupRecyclerView fails on a
        // null view.
        View view = inflater.inflate(R.layout.fragment_room_type, container, false);

        // Set up the review list.
        setupRecyclerView(view);

        return view;
    }
}
