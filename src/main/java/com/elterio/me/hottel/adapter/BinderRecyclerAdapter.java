/*
 * Joins several binders into one list. getItemCount sums their counts, getItemViewType and
 * getEnumFromPosition pick the section, and onBindViewHolder passes the section-relative position
 * from getBinderPosition. Subclasses supply the mapping from position to section, which must agree
 * with the binders' counts.
 */
package com.elterio.me.hottel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * A RecyclerView adapter built from one binder per enum constant. The sections follow the enum's
 * declaration order; a constant with no binder takes no rows. The view type of a row is its
 * section's ordinal.
 */
public abstract class BinderRecyclerAdapter<E extends Enum<E>> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements BinderAdapterHost {
    /**
     * A HashMap, so the order of sections comes from the enum in getBinderPosition, not from this
     * map.
     */
    private final Map<E, BaseBinderAdapter> binders = new HashMap<>();

    public abstract E getEnumFromOrdinal(int ordinal);

    public abstract E getEnumFromPosition(int position);

    public void putBinder(E type, BaseBinderAdapter binder) {
        binders.put(type, binder);
    }

    public BaseBinderAdapter getDataBinder(E type) {
        return binders.get(type);
    }

    /** The row's position within its own section. */
    public int getBinderPosition(int position) {
        E type = getEnumFromPosition(position);
        int offset = 0;
        // Adds up the counts of every earlier section; for example, counts 1, 3 and 2 put position
        // 5 in the third section at 5 - 4 = 1.
        for (E e : type.getDeclaringClass().getEnumConstants()) {
            if (e == type) break;
            if (binders.containsKey(e)) offset += binders.get(e).getItemCount();
        }
        return position - offset;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (BaseBinderAdapter binder : binders.values()) count += binder.getItemCount();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return getEnumFromPosition(position).ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is the ordinal, mapped back to the constant whose binder makes the holder;
        // getEnumFromPosition must never return a constant that has no binder.
        return getDataBinder(getEnumFromOrdinal(viewType)).newViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        getDataBinder(getEnumFromPosition(position)).bindViewHolder(holder, getBinderPosition(position));
    }

    @Override
    public void notifyBinderDataSetChanged(BaseBinderAdapter binder) {
        // Whichever binder reports, the whole list is refreshed.
        notifyDataSetChanged();
    }
}
