/*
 * Supplies one fixed header row inflated from the review header layout. It has no data to bind,
 * and its view holder keeps no view references.
 */
package com.elterio.me.hottel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elterio.me.hottel.R;

public class ReviewHeaderAdapter extends BaseBinderAdapter<ReviewHeaderAdapter.ReviewHeaderViewHolder> {
    public ReviewHeaderAdapter(BinderAdapterHost host) {
        super(host);
    }

    @Override
    public void bindViewHolder(ReviewHeaderViewHolder holder, int position) {}

    @Override
    public int getItemCount() {
        // Always one row, whatever the host lists after it.
        return 1;
    }

    @Override
    public ReviewHeaderViewHolder newViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_empty_header_review, parent, false);
        return new ReviewHeaderViewHolder(view);
    }

    static class ReviewHeaderViewHolder extends RecyclerView.ViewHolder {
        public ReviewHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
