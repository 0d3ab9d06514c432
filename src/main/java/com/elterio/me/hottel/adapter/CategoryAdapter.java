/*
 * Shows one area category as a single list row: a heading, a count line and a non-scrolling
 * two-column grid of its sub-areas built by SubLocateAdapter3. Callers pass the area and a grid
 * click listener through addData, which triggers a rebind. newViewHolder must run before
 * bindViewHolder because it stores the context that the description string is read from.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.HotelArea;

public class CategoryAdapter extends BaseBinderAdapter<CategoryAdapter.CategoryViewHolder> {

    /**
     * Null until addData is called, which keeps the item count at zero.
     */
    protected HotelArea data;

    private Context context;
    private AdapterView.OnItemClickListener itemClickListener;

    public CategoryAdapter(BinderAdapterHost host) {
        super(host);
    }

    public void addData(HotelArea data, AdapterView.OnItemClickListener listener) {
        this.data = data;
        this.itemClickListener = listener;
        notifyBinderDataSetChanged();
    }

    @Override
    public void bindViewHolder(CategoryViewHolder holder, int position) {
        // When the area has no sub-area list, the row is left unbound and shows whatever the
        // inflated layout holds.
        if (data.getSubAreaList() != null) {
            holder.categoryView.setText(data.getCategory());
            holder.descView.setText(String.format(context.getString(R.string.locate_category_desc), data.getCount()));

            holder.gridView.setOnItemClickListener(this.itemClickListener);
            SubLocateAdapter3 subLocateAdapter = new SubLocateAdapter3(holder.gridView.getContext(), data.getCategory(), data.getSubAreaList());
            holder.gridView.setAdapter(subLocateAdapter);

            // Two items per grid row
            int round = (int) Math.round(subLocateAdapter.getCount() / 2.0);
            int height = 0;

            // Each pass measures the whole grid with no size limit and adds its measured height,
            // so the total is round times that measurement. For example, 5 sub-areas are padded to
            // 6 cells, round is 3, and the height is three measurements added together.
            for (int i=0; i<round; i++) {
                holder.gridView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                height += holder.gridView.getMeasuredHeight();
            }

            ViewGroup.LayoutParams layoutParams = holder.gridView.getLayoutParams();
            // Writing the sum as a fixed height gives the grid the size computed above instead of
            // the size its layout declares.
            layoutParams.height = height;
            holder.gridView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public int getItemCount() {
        return (data != null) ? 1 : 0;
    }

    @Override
    public CategoryViewHolder newViewHolder(ViewGroup parent, int viewType) {
        this.context = parent.getContext();
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_category, null);
        return new CategoryViewHolder(itemView);
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView categoryView;
        TextView descView;
        TextView titleView;
        GridView gridView;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            categoryView = (TextView) itemView.findViewById(R.id.textview_category);
            descView = (TextView) itemView.findViewById(R.id.textview_desc);
            titleView = (TextView) itemView.findViewById(R.id.textview_title);
            gridView = (GridView) itemView.findViewById(R.id.locate_gridview);
        }
    }
}
