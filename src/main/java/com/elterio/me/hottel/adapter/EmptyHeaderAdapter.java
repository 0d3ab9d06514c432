/*
 * Supplies a single static header row inflated from the concierge header layout. Nothing is bound
 * per position, and addExtraData only records a string in a field.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elterio.me.hottel.R;

public class EmptyHeaderAdapter extends BaseBinderAdapter<EmptyHeaderAdapter.EmptyHeaderViewHolder> {
    private Context context;
    private String extraData;

    public EmptyHeaderAdapter(BinderAdapterHost host) {
        super(host);
    }

    public void addExtraData(String extraData) {
        this.extraData = extraData;
    }

    /**
     * The header is a fixed layout, so there is nothing to update when it is bound or recycled.
     */
    @Override
    public void bindViewHolder(EmptyHeaderViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        // Exactly one row, so the host always reserves one position for this header.
        return 1;
    }

    @Override
    public EmptyHeaderViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_empty_header_concierge, parent, false);
        context = parent.getContext();
        return new EmptyHeaderViewHolder(view);
    }

    static class EmptyHeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        public EmptyHeaderViewHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageView) itemView.findViewById(R.id.imageview);
        }
    }
}
