/*
 * Lists room options as rows of text plus an icon loaded by Glide, each row forced to the height
 * from item_room_option_height. The constructor copies the given entries into the adapter's own
 * list, and rows are recycled through a holder kept in the view tag.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.MenuEntry;

import java.util.ArrayList;

public class RoomOptionAdapter extends BaseAdapter {
	private ArrayList<MenuEntry> options = new ArrayList<>();
	private Context context;
	private int itemHeight;
	
	public RoomOptionAdapter(Context context, ArrayList<MenuEntry> options) {
		this.context = context;
		this.options.clear();
		this.options.addAll(options);
		
		// Read once here and applied to every newly inflated row.
		itemHeight = this.context.getResources().getDimensionPixelSize(R.dimen.item_room_option_height);
		
	}
	
	/**
	 * Appends without calling notifyDataSetChanged, so the new entry appears only after the next
	 * refresh of the list.
	 */
	public void addItem(MenuEntry item) {
		if(this.options == null) {
			options = new ArrayList<MenuEntry>();
		}
		this.options.add(item);
	}
	
	@Override
	public int getCount() {
		return options.size();
	}
	
	@Override
	public MenuEntry getItem(int position) {
		return options.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		RoomOptionViewHolder viewHolder;
		if(view == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.view_room_option_raw, parent, false);
			
			// Fixed-height AbsListView params replace whatever layout params the inflated row had.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
			view.setLayoutParams(params);
			
			viewHolder = new RoomOptionViewHolder();
			viewHolder.optionText = (TextView) view.findViewById(R.id.textview_option);
			viewHolder.optionIcon = (ImageView) view.findViewById(R.id.option_icon);
			
			view.setTag(viewHolder);
			
		} else {
			viewHolder = (RoomOptionViewHolder) view.getTag();
			
		}
		
		if (options != null) {
			MenuEntry item = options.get(position);
			
			viewHolder.optionText.setText(item.getText());
			
			// The icon name is appended to a fixed upload base.
			String url = "http://img.lodging.example/uploads/" + item.getIcon();
			Glide.with(context)
				.load(url)
				.crossFade()
				.fitCenter()
				.into(viewHolder.optionIcon);
			
		}
		
		return view;
	}
	
	private class RoomOptionViewHolder {
		private TextView optionText;
		private ImageView optionIcon;
	}
	
}
