/*
 * Builds the menu grid's cells from parallel arrays of string and drawable resource ids, one cell
 * per menuTitle entry. getView inflates a cell at a fixed height, then fills it by position. A
 * non-zero title gets its text, icon and selectable background; a zero title gets an empty,
 * transparent, bordered cell. The constructor copies notice, hotel and event flags from the
 * HotelManager singleton, and the setters overwrite them.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elterio.me.hottel.R;
import com.elterio.me.hottel.data.HotelManager;

import me.elterio.textviewcustom.TextViewCustom;

public class MenuItemAdapter extends BaseAdapter {

	private final class MenuItemHolder {
		private View layoutMenu;
		private View layoutItem;
		private ImageView iconImage;
		private ImageView newImage;
		private TextViewCustom titleText;
	}

	/**
	 * Index i pairs with menuIcons[i], so both arrays must keep the same length and order; for
	 * example position 2 shows the coin title with the coin icon.
	 */
	public int[] menuTitle = { R.string.menu_reservation,
			R.string.menu_creditcard, R.string.menu_coin, R.string.menu_event,
			R.string.menu_notice, R.string.menu_freecoupon,
			R.string.menu_invite, R.string.menu_magazine, R.string.menu_settings, R.string.acitivity_title_rocketcheckin};
	private int[] menuIcons = { R.drawable.icon_menu_reservation,
			R.drawable.icon_menu_creditcard, R.drawable.icon_menu_coin,
			R.drawable.icon_menu_event, R.drawable.icon_menu_notice,
			R.drawable.icon_menu_free, R.drawable.icon_menu_addfriend,
			R.drawable.icon_menu_magazine, R.drawable.icon_menu_more, R.drawable.icon_menu_more };

	/**
	 * Six-entry set paired with menuIconsTH; its two trailing zeros are the blank-cell marker that
	 * getView checks for.
	 */
	public int[] menuTitle_TH = { R.string.menu_reservation,
			R.string.menu_coin, R.string.menu_event, R.string.menu_notice, 0,
			0 };
	private int[] menuIconsTH = { R.drawable.icon_menu_reservation,
			R.drawable.icon_menu_coin, R.drawable.icon_menu_event,
			R.drawable.icon_menu_notice, 0, 0 };

	private Context context;
	private HotelManager hotelData;
	protected int itemHeight;
	private boolean hasNotice;
	private boolean hasEvent;
	private boolean hasHotel;

	public MenuItemAdapter(Context context) {
		super();
		this.context = context;
		hotelData = HotelManager.getInstance();
		// Before the home data has arrived, the flags stay false.
		if (hotelData != null) {
			hasNotice = hotelData.hasNotices();
			hasHotel = hotelData.hasHotels();
			hasEvent = hotelData.hasEvents();
		}

		// Read once in pixels; each new cell gets it as its AbsListView height with full width.
		itemHeight = this.context.getResources().getDimensionPixelSize(
				R.dimen.item_menu_height);
	}

	@Override
	public int getCount() {
		// The count follows menuTitle alone, giving ten cells, which MenuAdapter's row math turns
		// into four rows.
		return menuTitle.length;
	}

	@Override
	public Object getItem(int position) {
		return menuTitle[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItemHolder holder;
		// A null convertView means a new cell; otherwise the holder saved in its tag is reused.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.view_menu_raw, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, itemHeight));

			holder = new MenuItemHolder();
			holder.layoutMenu = convertView.findViewById(R.id.layout_menu_view);
			holder.layoutItem = convertView.findViewById(R.id.layout_item);
			holder.iconImage = (ImageView) convertView
					.findViewById(R.id.imageview_icon);
			holder.newImage = (ImageView) convertView
					.findViewById(R.id.imageview_new);
			holder.titleText = (TextViewCustom) convertView
					.findViewById(R.id.textview_title);

			convertView.setTag(holder);
		} else {
			holder = (MenuItemHolder) convertView.getTag();
		}

		// Both branches reset text, icon and background, so a reused cell never keeps the previous
		// position's look.
		if (menuTitle[position] != 0) {
			holder.titleText.setText(menuTitle[position]);
			holder.iconImage.setBackgroundResource(menuIcons[position]);
			holder.layoutMenu
					.setBackgroundResource(R.drawable.location_list_selector);
		} else {
			holder.titleText.setText("");
			holder.iconImage.setBackgroundColor(context.getResources()
					.getColor(android.R.color.transparent));
			holder.layoutMenu
					.setBackgroundResource(R.drawable.location_item_border);
		}

		// Tags the clickable layout with the title resource id, zero for a blank cell, so a click
		// handler can tell cells apart.
		holder.layoutItem.setTag(menuTitle[position]);
		return convertView;
	}

	public void setHasEvent(boolean hasEvent) {
		this.hasEvent = hasEvent;
	}

	public void setHasHotel(boolean hasHotel) {
		this.hasHotel = hasHotel;
	}

	public void setHasNotice(boolean hasNotice) {
		this.hasNotice = hasNotice;
	}
}
