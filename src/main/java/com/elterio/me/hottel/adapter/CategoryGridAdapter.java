/*
 * Wraps a whole grid of location categories in a single RecyclerView row. Binding gives the
 * GridView a fresh SubLocateAdapter3 built from languageCode and the list, plus the item click
 * listener. It then fixes the grid's height from its row count so the grid can sit inside the
 * scrolling list.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.LocationCategory;

import java.util.ArrayList;

public class CategoryGridAdapter extends RecyclerView.Adapter<CategoryGridAdapter.CategoryGridHolder> {
	private Context context;
	protected ArrayList<LocationCategory> locateList = new ArrayList<LocationCategory>();
	protected String languageCode;
	protected String countryCode;
	private AdapterView.OnItemClickListener itemClickListener;
	
	public CategoryGridAdapter(String languageCode, String countryCode,
			ArrayList<LocationCategory> locateList, AdapterView.OnItemClickListener itemClickListener) {
		this.languageCode = languageCode;
		this.countryCode = countryCode;
		this.locateList = locateList;
		this.itemClickListener = itemClickListener;
	}

	@Override
	public int getItemCount() {
		// A null list means no row; otherwise there is exactly one row, however many categories
		// exist.
		return (locateList != null) ? 1 : 0;
	}

	@Override
	public void onBindViewHolder(CategoryGridHolder holder, int position) {
		if (locateList != null) {
			holder.gridView.setOnItemClickListener(itemClickListener);
			SubLocateAdapter3 adapter = new SubLocateAdapter3(holder.gridView.getContext(), languageCode, locateList);
			holder.gridView.setAdapter(adapter);
			
			// The half-count is rounded, so 5 items give round(2.5) = 3 rows. Each pass measures
			// the grid unconstrained (spec 0 is UNSPECIFIED) and adds that height, so the total is
			// rowCount times one measurement.
			int rowCount = (int) Math.round(adapter.getCount()/2.0);//(한 줄에 2개씩 표시된다.)
			int totalHeight = 0;
			
			for(int i = 0; i < rowCount; i++){
			    holder.gridView.measure(0,0);
			    totalHeight += holder.gridView.getMeasuredHeight();
			}
			
			ViewGroup.LayoutParams layoutParams = holder.gridView.getLayoutParams();
			// Writing the height back through setLayoutParams makes the grid lay out again at that
			// height.
			layoutParams.height = totalHeight;
			holder.gridView.setLayoutParams(layoutParams);
		}
	}

	@Override
	public CategoryGridHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		context = parent.getContext();
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_only_gridview, null);
		return new CategoryGridHolder(view);
	}
	
	static class CategoryGridHolder extends RecyclerView.ViewHolder {
		GridView gridView;
		
		public CategoryGridHolder(View itemView) {
			super(itemView);
			
			gridView = (GridView) itemView.findViewById(R.id.locate_gridview);
		}
	}
}
