/*
 * Supplies a single row holding the side menu: a concierge button and a grid of menu cells.
 * getView reuses or inflates that row and attaches the two listeners. It then gives the grid a
 * fresh MenuItemAdapter on every call and sets the grid's height to its measured height summed
 * over the row count, so the whole grid shows inside the outer list.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.elterio.me.hottel.R;

public class MenuAdapter extends BaseAdapter {

	private class MenuHolder {
		private View conciergeButton;
		private GridView gridView;
	}

	private View.OnClickListener btnListener;
	private AdapterView.OnItemClickListener menuItemListener;
	private Context context;

	public MenuAdapter(Context context) {
		super();
		this.context = context;
	}

	@Override
	public int getCount() {
		// Always exactly one row; getItem has no data behind it and returns null.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MenuHolder holder;

		// The tag type check makes a view carrying some other tag get re-inflated instead of cast.
		if (convertView != null && convertView.getTag() instanceof MenuHolder) {
			holder = (MenuHolder) convertView.getTag();
		} else {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.view_menu, parent, false);
			holder = new MenuHolder();

			holder.conciergeButton = convertView
					.findViewById(R.id.button_concierge);
			// Listeners are attached only when the row is first inflated, so both setters must be
			// called before the first getView; a later setter call does not reach a reused row.
			holder.conciergeButton.setOnClickListener(btnListener);

			holder.gridView = (GridView) convertView
					.findViewById(R.id.menu_gridview);
			holder.gridView.setOnItemClickListener(menuItemListener);

			convertView.setTag(holder);
		}

		MenuItemAdapter adapter = new MenuItemAdapter(
				holder.gridView.getContext());

		holder.gridView.setAdapter(adapter);

		// grid has three columns; height is the measured row height times the row count
		int totalHeight = 0;
		// With 10 menu titles, 10 / 3.0 = 3.33, which rounds up to 4.
		int rowCount = (int) Math.ceil(adapter.getCount() / 3.0);
		for (int i = 0; i < rowCount; i++) {
			// Each pass measures the grid with a zero spec, which is UNSPECIFIED, and adds its
			// measured height; 4 rows give four times that height.
			holder.gridView.measure(0, 0);
			totalHeight += holder.gridView.getMeasuredHeight();
		}

		android.view.ViewGroup.LayoutParams layoutParams = holder.gridView
				.getLayoutParams();
		layoutParams.height = totalHeight;
		holder.gridView.setLayoutParams(layoutParams);
		return convertView;
	}

	public void setBtnListener(View.OnClickListener btnListener) {
		this.btnListener = btnListener;
	}

	public void setMenuItemListener(AdapterView.OnItemClickListener menuItemListener) {
		this.menuItemListener = menuItemListener;
	}

}
