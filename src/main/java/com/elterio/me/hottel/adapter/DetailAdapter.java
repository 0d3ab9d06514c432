/*
 * Drives a RecyclerView in which position 0 is drawn by ShortHeaderAdapter and every other
 * position by PhotoBinder, both registered in the constructor under the two BinderType keys. The
 * set methods pass photo data to the PhotoBinder, which they fetch with getDataBinder and cast.
 */
package com.elterio.me.hottel.adapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * RecyclerView adapter with an empty header followed by a photo list.
 */
public class DetailAdapter extends BinderRecyclerAdapter<DetailAdapter.BinderType> {

    public DetailAdapter() {
        putBinder(BinderType.EMPTY_HEADER, new ShortHeaderAdapter(this));
        putBinder(BinderType.BITMAP_LIST, new PhotoBinder(this));
    }

    @Override
    public BinderType getEnumFromOrdinal(int ordinalValue) {
        // Indexes values() by ordinal, so reordering the enum constants changes which binder a
        // given ordinal selects.
        return BinderType.values()[ordinalValue];
    }

    @Override
    public BinderType getEnumFromPosition(int position) {
        BinderType type = BinderType.BITMAP_LIST;

        // Only the first row is the header; for example, position 3 maps to BITMAP_LIST.
        if (position == 0) {
            type = BinderType.EMPTY_HEADER;
        }

        return type;
    }

    enum BinderType {
        EMPTY_HEADER,
        BITMAP_LIST,
    }

    public void setBitmapBinderData(ArrayList<String> list, HashMap<String, String> titles) {
        PhotoBinder binder = (PhotoBinder) getDataBinder(BinderType.BITMAP_LIST);
        binder.addAll(list, titles);
    }

    public void setCleanBinderData() {
        PhotoBinder binder = (PhotoBinder) getDataBinder(BinderType.BITMAP_LIST);
        binder.clear();
    }

    public void setHotelIdBinderData(String hotelId) {
        PhotoBinder binder = (PhotoBinder) getDataBinder(BinderType.BITMAP_LIST);
        binder.addExtra(hotelId);
    }

}
