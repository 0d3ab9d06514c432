/*
 * Base for one section of a BinderRecyclerAdapter. The host maps list positions to this section's
 * own positions before it calls bindViewHolder.
 */
package com.elterio.me.hottel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * One section of a binder-hosted list: it owns a run of rows, makes their holders and binds them
 * by its own positions, which start at 0.
 */
public abstract class BaseBinderAdapter<VH extends RecyclerView.ViewHolder> {
    private final BinderAdapterHost host;

    public BaseBinderAdapter(BinderAdapterHost host) {
        this.host = host;
    }

    public abstract VH newViewHolder(ViewGroup parent, int viewType);

    public abstract void bindViewHolder(VH holder, int position);

    public abstract int getItemCount();

    public void notifyBinderDataSetChanged() {
        // Both notifications go to the host, which decides how much of the list to refresh.
        host.notifyBinderDataSetChanged(this);
    }

    public void notifyDataSetChanged() {
        host.notifyDataSetChanged();
    }
}
