/*
 * Holder for the expanded content of a location category; each bind gives the grid a fresh
 * SubLocateAdapter over that category's groups.
 */
package com.elterio.me.hottel.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.CategoryGroup;

/** The child row of an expanded location category: a two-column grid of its groups. */
public class ChildViewHolder extends com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder {
    private final GridView gridView;
    /**
     * Given to every grid this holder binds, so taps on groups reach whoever owns the list.
     */
    private final AdapterView.OnItemClickListener clickListener;

    public ChildViewHolder(View itemView, AdapterView.OnItemClickListener clickListener) {
        super(itemView);
        this.clickListener = clickListener;
        gridView = (GridView) itemView.findViewById(R.id.locate_gridview);
    }

    public void bind(CategoryGroup group) {
        SubLocateAdapter adapter = new SubLocateAdapter(gridView.getContext(), group.getCategory(), group.getGroups());
        gridView.setOnItemClickListener(clickListener);
        gridView.setAdapter(adapter);
        // The grid sits in a list, so it is given the full height of its rows (two cells each).
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // Rounds up to whole rows of two: 5 groups give (5 + 1) / 2 = 3 rows times the item
        // height, and 4 groups give 2 rows.
        params.height = (adapter.getCount() + 1) / 2 * gridView.getResources().getDimensionPixelSize(R.dimen.item_sub_locate_height);
        gridView.setLayoutParams(params);
    }
}
