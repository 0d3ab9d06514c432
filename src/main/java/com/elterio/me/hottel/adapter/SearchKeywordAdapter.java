/*
 * Binds hotel search results as single text rows inside a binder-based RecyclerView. addAll shows
 * a list as given, while updateItem copies at most five hotels and records whether a location is
 * known. That flag decides whether each row shows just the name or the location and name together.
 * Every row sends taps to one shared listener, with its position in the tag.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.Logger2.LogLevel;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.Hotel;

import java.util.ArrayList;

public class SearchKeywordAdapter extends BaseBinderAdapter<SearchKeywordAdapter.SearchKeywordViewHolder> {
    private Context context;
    private ArrayList<Hotel> sourceList;
    private ArrayList<Hotel> items = new ArrayList<>();
    private boolean hasLocation;
    /**
     * The cap used by updateItem; addAll does not apply it.
     */
    private final int maxItems = 5;
    
    private View.OnClickListener clickListener;
    
    public SearchKeywordAdapter(BinderAdapterHost host, View.OnClickListener listener) {
        super(host);
        clickListener = listener;
        
    }
    
    /**
     * Sets hasLocation to true and makes items refer to the given list itself, so later clear or
     * updateItem calls change that same list.
     */
    public void addAll(ArrayList<Hotel> hotels) {
        hasLocation = true;
        sourceList = hotels;
        items = sourceList;
        notifyBinderDataSetChanged();
    }
    
    @Override
    public void bindViewHolder(SearchKeywordViewHolder holder, int position) {
        if (items != null) {
            Hotel hotel = getItem(position);

            if (hasLocation) {
                holder.messageText.setText(hotel.getName());
                
            } else {
                // Without a location, the row text is the search_result_item format filled with
                // location and name. Context comes from newViewHolder, so a holder must be created
                // before this runs.
                String text = context.getString(R.string.search_result_item, hotel.getLocation(), hotel.getName());
                holder.messageText.setText(text);
                
            }
            holder.messageText.setTag(position);
            holder.messageText.setOnClickListener(clickListener);
            
        }
    }
    
    public void clear() {
        items.clear();
        notifyBinderDataSetChanged();
    }
    
    public Hotel getItem(int position) {
        return items == null ? null : items.get(position);
    }
    
    @Override
    public int getItemCount() {
        return items.size();
    }
    
    @Override
    public SearchKeywordViewHolder newViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        
        View v = LayoutInflater.from(context).inflate(R.layout.item_search, parent, false);
        return new SearchKeywordViewHolder(v);
    }

    public void updateItem(ArrayList<Hotel> hotels, boolean hasLocation) {
        this.hasLocation = hasLocation;
        items.clear();
        items.addAll(hotels);
        
        // Drops everything past the fifth entry: eight hotels become the first five after
        // subList(5, 8).clear().
        if (items.size() > maxItems) {
            items.subList(maxItems, items.size()).clear();
            
        }
        
        for(int i=0; i<items.size(); i++) {
            Logger2.v(LogLevel.U, "updateItem " + items.get(i).getName());
            
        }
        notifyBinderDataSetChanged();
    }

    static class SearchKeywordViewHolder extends RecyclerView.ViewHolder {
        TextView messageText;
        
        public SearchKeywordViewHolder(View v) {
            super(v);
            messageText = (TextView) v.findViewById(R.id.textview_message);

        }
    }
}
