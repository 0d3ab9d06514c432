/*
 * Binds a two-level expandable list: parent rows show LocationCategory entries and child rows show
 * CategoryGroup entries, while the library tracks expand and collapse state. Each row kind gets
 * its own layout and the click listener passed at construction, so parent and child taps are
 * routed separately.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.CategoryGroup;
import com.elterio.me.hottel.server.LocationCategory;

import java.util.ArrayList;

public class ExpandableCategoryAdapter extends ExpandableRecyclerAdapter<CategoryExpandableHolder, ChildViewHolder> {

    private LayoutInflater inflater;
    private View.OnClickListener parentClickListener;
    private AdapterView.OnItemClickListener childClickListener;

    public ExpandableCategoryAdapter(Context context, @NonNull ArrayList<? extends ParentListItem> groups, View.OnClickListener parentClickListener, AdapterView.OnItemClickListener childClickListener) {
        super(groups);
        this.parentClickListener = parentClickListener;
        this.childClickListener = childClickListener;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindChildViewHolder(ChildViewHolder childViewHolder, int flatPosition, Object child) {
        // The cast assumes every child list of the given groups holds CategoryGroup objects; any
        // other type throws ClassCastException here.
        childViewHolder.bind((CategoryGroup)child);
    }

    @Override
    public void onBindParentViewHolder(CategoryExpandableHolder parentViewHolder, int parentPosition, ParentListItem parent) {
        // Likewise, every parent item passed to the constructor has to be a LocationCategory.
        parentViewHolder.bind((LocationCategory)parent);
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
        // Inflating against the row's parent without attaching it gives the row its layout
        // parameters and leaves attachment to the RecyclerView.
        View view = inflater.inflate(R.layout.item_expandable_subcategory, childViewGroup, false);
        return new ChildViewHolder(view, this.childClickListener);
    }

    @Override
    public CategoryExpandableHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
        View view = inflater.inflate(R.layout.item_expandable_category, parentViewGroup, false);
        return new CategoryExpandableHolder(view, this.parentClickListener);
    }
}
