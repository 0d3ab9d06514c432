/*
 * Builds a review list from two sections: a header at position 0, made by ReviewHeaderAdapter, and
 * the reviews after it, from ReviewListBinder. setReviewBinderData fills the review section, and
 * that binder then asks this adapter to refresh the whole list.
 */
package com.elterio.me.hottel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.Review;

import java.util.ArrayList;

/** A hotel's reviews under the review header: nickname, stars and text per row. */
public class ReviewAdapter extends BinderRecyclerAdapter<ReviewAdapter.ViewType> {

    /**
     * Declaration order is section order, so the header comes first, and the ordinals serve as the
     * view types.
     */
    enum ViewType {
        EMPTY_HEADER,
        REVIEW_LIST
    }

    public ReviewAdapter() {
        putBinder(ViewType.EMPTY_HEADER, new ReviewHeaderAdapter(this));
        putBinder(ViewType.REVIEW_LIST, new ReviewListBinder(this));
    }

    @Override
    public ViewType getEnumFromOrdinal(int ordinal) {
        // Maps a view type back to its constant; only ordinals produced by getItemViewType are
        // expected here.
        return ViewType.values()[ordinal];
    }

    @Override
    public ViewType getEnumFromPosition(int position) {
        // Every position after 0 is a review, which requires the header section to have exactly
        // one row; with one header row, list position 3 binds review 2.
        return position == 0 ? ViewType.EMPTY_HEADER : ViewType.REVIEW_LIST;
    }

    public void setReviewBinderData(ArrayList<Review> reviews) {
        ((ReviewListBinder) getDataBinder(ViewType.REVIEW_LIST)).setReviews(reviews);
    }

    static class ReviewListBinder extends BaseBinderAdapter<ReviewListBinder.ReviewViewHolder> {
        private final ArrayList<Review> reviews = new ArrayList<>();

        ReviewListBinder(BinderAdapterHost host) {
            super(host);
        }

        void setReviews(ArrayList<Review> list) {
            reviews.clear();
            // A null list clears the reviews instead of failing.
            if (list != null) reviews.addAll(list);
            // Refreshes the list after the copy, so callers need no separate notify.
            notifyBinderDataSetChanged();
        }

        @Override
        public ReviewViewHolder newViewHolder(ViewGroup parent, int viewType) {
            return new ReviewViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_review, parent, false));
        }

        @Override
        public void bindViewHolder(ReviewViewHolder holder, int position) {
            Review review = reviews.get(position);
            holder.nameText.setText(review.getNickName());
            holder.ratingBar.setRating(review.getStarRating());
            holder.messageText.setText(review.getMessage());
        }

        @Override
        public int getItemCount() {
            return reviews.size();
        }

        static class ReviewViewHolder extends RecyclerView.ViewHolder {
            final TextView nameText;
            final RatingBar ratingBar;
            final TextView messageText;

            ReviewViewHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.textview_name);
                ratingBar = (RatingBar) itemView.findViewById(R.id.ratingbar);
                messageText = (TextView) itemView.findViewById(R.id.textview_message);
            }
        }
    }
}
