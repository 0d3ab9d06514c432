/*
 * Wraps a grid of location posts in one RecyclerView row. getItemCount is 1 whenever the list is
 * set. Binding creates a SubLocateAdapter2 for the GridView, attaches the item click listener and
 * sets the grid's height from its row count.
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
import com.elterio.me.hottel.server.Post;

import java.util.ArrayList;

public class SubLocateGridAdapter extends RecyclerView.Adapter<SubLocateGridAdapter.LocateGridHolder> {
	private Context context;
	protected ArrayList<Post> locateList = new ArrayList<Post>();
	protected String languageCode;
	protected String countryCode;
	private AdapterView.OnItemClickListener itemClickListener;
	
	public SubLocateGridAdapter(String languageCode, String countryCode,
			ArrayList<Post> locateList, AdapterView.OnItemClickListener itemClickListener) {
		this.languageCode = languageCode;
		this.countryCode = countryCode;
		this.locateList = locateList;
		this.itemClickListener = itemClickListener;
	}

	@Override
	public int getItemCount() {
		return (locateList != null) ? 1 : 0;
	}

	@Override
	public void onBindViewHolder(LocateGridHolder holder, int position) {
		if (locateList != null) {
			holder.gridView.setOnItemClickListener(itemClickListener);
			// languageCode fills SubLocateAdapter2's selectedCode parameter and countryCode fills
			// its selectedText. The post whose text equals countryCode, ignoring case, is
			// therefore highlighted, and countryCode must not be null.
			SubLocateAdapter2 adapter = new SubLocateAdapter2(holder.gridView.getContext(), languageCode, countryCode, locateList);
			holder.gridView.setAdapter(adapter);
			
			// SubLocateAdapter2 pads to an even count, so this is exact halving; for example, 6
			// cells give 3 rows. The loop then adds one unconstrained measurement of the grid per
			// row.
			int rowCount = (int) Math.round(adapter.getCount()/2.0);//(한 줄에 2개씩 표시된다.)
			int totalHeight = 0;
			
			for(int i = 0; i < rowCount; i++){
			    holder.gridView.measure(0,0);
			    totalHeight += holder.gridView.getMeasuredHeight();
			}
			
			ViewGroup.LayoutParams layoutParams = holder.gridView.getLayoutParams();
			// The summed height is applied through setLayoutParams, which makes the grid lay out
			// again at that height.
			layoutParams.height = totalHeight;
			holder.gridView.setLayoutParams(layoutParams);
		}
	}

	@Override
	public LocateGridHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		context = parent.getContext();
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_only_gridview, null);
		return new LocateGridHolder(view);
	}
	
	static class LocateGridHolder extends RecyclerView.ViewHolder {
		GridView gridView;
		
		public LocateGridHolder(View itemView) {
			super(itemView);
			gridView = (GridView) itemView.findViewById(R.id.locate_gridview);
		}
	}
}
