/*
 * Supplies one fixed short header row inflated from its own layout. Its view holder finds the
 * background image view, but binding sets nothing.
 */
package com.elterio.me.hottel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elterio.me.hottel.R;

public class ShortHeaderAdapter extends BaseBinderAdapter<ShortHeaderAdapter.ShortHeaderViewHolder> {

    public ShortHeaderAdapter(BinderAdapterHost host) {
        super(host);
    }

    @Override
    public void bindViewHolder(ShortHeaderViewHolder holder, int paramInt) { }

    @Override
    public int getItemCount() {
        // Always a single row.
        return 1;
    }

    @Override
    public ShortHeaderViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_empty_header_short, parent, false);
        return new ShortHeaderViewHolder(view);
    }

    static class ShortHeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView backgroundImage;

        public ShortHeaderViewHolder(View itemView) {
            super(itemView);
            // Looked up once here; nothing in this adapter changes the image afterwards.
            this.backgroundImage = (ImageView) itemView.findViewById(R.id.background_img);
        }
    }
}
