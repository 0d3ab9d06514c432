/*
 * ListView adapter that always reports exactly one row and draws it from the item_hotel_empty
 * layout, reusing a recycled view when that view's tag holds an EmptyViewHolder.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elterio.me.hottel.R;

public class EmptyAdapter extends BaseAdapter {

    private Context context;

    public EmptyAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int i) {
        // The single row carries no data object, so callers get null here.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        EmptyViewHolder viewHolder;

        // Reuses the view passed in only if it was built by this adapter, identified by its
        // EmptyViewHolder tag. A view tagged with any other object is discarded and a fresh one is
        // inflated.
        if(view == null || !(view.getTag() instanceof EmptyViewHolder)) {
            LayoutInflater inflater = (LayoutInflater)this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_hotel_empty, viewGroup, false);

            // The holder caches the TextView, but getView never sets its text, so the row shows
            // whatever text the layout defines.
            viewHolder = new EmptyViewHolder();
            viewHolder.textView = (TextView) view.findViewById(R.id.textview_empty);
            view.setTag(viewHolder);
        } else {
            viewHolder = (EmptyViewHolder) view.getTag();
        }

        return view;
    }

    private class EmptyViewHolder {
        private TextView textView;
    }
}
