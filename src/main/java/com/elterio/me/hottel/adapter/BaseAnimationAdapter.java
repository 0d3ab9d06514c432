/*
 * Hands holders, counts and view types to the wrapped adapter and adds a one-time entrance
 * animation. onBindViewHolder animates a row only when its position is past the highest one
 * animated so far, then raises that mark.
 */
package com.elterio.me.hottel.adapter;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps an adapter and plays the animators a subclass makes on each row the first time it comes
 * into view while scrolling down; rows seen before are shown as they are.
 */
public abstract class BaseAnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RecyclerView.Adapter adapter;
    /**
     * Highest position animated so far; it starts at -1 so that position 0 qualifies.
     */
    private int lastPosition = -1;

    public BaseAnimationAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        // Only full changes of the wrapped adapter are forwarded, and each becomes a full refresh
        // of this wrapper.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    protected abstract Animator[] createAnimators(View view);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        adapter.onBindViewHolder(holder, position);
        // For example, with lastPosition 7, binding row 5 while scrolling back up plays nothing,
        // while binding row 8 animates it and moves the mark to 8.
        if (position > lastPosition) {
            for (Animator animator : createAnimators(holder.itemView)) {
                // Every animator gets the same 300 ms duration, replacing any duration set in
                // createAnimators.
                animator.setDuration(300).start();
            }
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }
}
