/*
 * Combines a header binder and a keyword-list binder into one RecyclerView adapter. Position 0
 * always uses the header and every later position uses the keyword list. Data updates go to the
 * keyword binder, and updateKeywordListBinderData also passes hasLocation to the header.
 */
package com.elterio.me.hottel.adapter;

import android.view.View;

import com.elterio.me.hottel.server.Hotel;

import java.util.ArrayList;

public class SearchAdapter extends BinderRecyclerAdapter<SearchAdapter.ViewType> {
    enum ViewType {
        EMPTY_HEADER,
        KEYWORD_LIST
    }

    public SearchAdapter(View.OnClickListener listener) {
        putBinder(ViewType.EMPTY_HEADER, new SearchHeaderAdapter(this));
        putBinder(ViewType.KEYWORD_LIST, new SearchKeywordAdapter(this, listener));
    }

    @Override
    public ViewType getEnumFromOrdinal(int ordinal) {
        // Turns a view type number back into its enum by ordinal, in the order EMPTY_HEADER,
        // KEYWORD_LIST.
        return ViewType.values()[ordinal];
    }

    @Override
    public ViewType getEnumFromPosition(int position) {
        // Only position 0 maps to the header; positions 1, 2 and on are keyword rows.
        switch (position) {
            case 0:
                return ViewType.EMPTY_HEADER;

            default:
                return ViewType.KEYWORD_LIST;
        }
    }
    
    public Hotel getSearchKeywordData(int index) {
        return ((SearchKeywordAdapter) getDataBinder(ViewType.KEYWORD_LIST)).getItem(index);
        
    }

    public void setKeywordListBinderData(ArrayList<Hotel> data) {
        ((SearchKeywordAdapter) getDataBinder(ViewType.KEYWORD_LIST)).addAll(data);
        
    }

    public void updateKeywordListBinderData(ArrayList<Hotel> data, boolean hasLocation) {
        ((SearchKeywordAdapter) getDataBinder(ViewType.KEYWORD_LIST)).updateItem(data, hasLocation);
        ((SearchHeaderAdapter) getDataBinder(ViewType.EMPTY_HEADER)).updateItem(hasLocation);

    }

}
