/*
 * Binder-based adapter in which every position maps to CATE_LIST, whose only registered binder is
 * a CategoryAdapter; EMPTY_HEADER gets no binder here.
 */
package com.elterio.me.hottel.adapter;

import android.widget.AdapterView;

import com.elterio.me.hottel.server.HotelArea;

public class LocateBinderAdapter extends BinderRecyclerAdapter<LocateBinderAdapter.ViewType> {
	enum ViewType {
		EMPTY_HEADER,
		CATE_LIST
	}
	
	public LocateBinderAdapter() {
		putBinder(ViewType.CATE_LIST, new CategoryAdapter(this));
	}
	
	@Override
	public ViewType getEnumFromOrdinal(int ordinal) {
		return ViewType.values()[ordinal];
	}

	@Override
	public ViewType getEnumFromPosition(int position) {
		return ViewType.CATE_LIST;
	}
	
	/**
	 * Casts the CATE_LIST binder to CategoryAdapter and hands it the area and the click listener.
	 */
	public void setCategoryBinderData(HotelArea hotelArea, AdapterView.OnItemClickListener clickListener) {
		((CategoryAdapter) getDataBinder(ViewType.CATE_LIST)).addData(hotelArea, clickListener);
	}
	
}
