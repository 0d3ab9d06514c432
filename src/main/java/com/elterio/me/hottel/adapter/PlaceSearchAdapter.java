/*
 * Shows place-search suggestions as one flat list of SearchPlace items: an item with a non-empty
 * header is a section title, and any other item is a place. The update methods build an optional
 * Recent header with recent places, then a Popular header with popular places. They do not notify,
 * so the caller must; the removal methods do. One click listener serves place rows, delete icons
 * and the Recent delete-all button.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elterio.me.hottel.R;
import com.elterio.me.hottel.data.SearchPlace;

import java.util.ArrayList;
import java.util.Iterator;

public class PlaceSearchAdapter extends RecyclerView.Adapter<PlaceSearchAdapter.PlaceSearchHolder> {
	static class PlaceSearchHolder extends RecyclerView.ViewHolder{
		TextView headerText;
		View headerLayout;
		View deleteAllButton;

		View bodyLayout;
		TextView messageText;
		TextView subMessageText;
		View deleteIcon;
		View divider;

		public PlaceSearchHolder(View itemView) {
			super(itemView);

			headerLayout= itemView.findViewById(R.id.layout_header);
			headerText=(TextView) itemView.findViewById(R.id.textview_header);
			deleteAllButton= itemView.findViewById(R.id.btn_header_delete_all);

			bodyLayout= itemView.findViewById(R.id.layout_body);
			messageText=(TextView) itemView.findViewById(R.id.textview_message);
			subMessageText=(TextView) itemView.findViewById(R.id.textview_sub_message);
			deleteIcon= itemView.findViewById(R.id.icon_delete);

			divider= itemView.findViewById(R.id.divider);
		}

	}
	/**
	 * Upper bound on list length, applied by updateItem and updateItemAll.
	 */
	private final int pageSize = 20;
	protected ArrayList<SearchPlace> items = new ArrayList<SearchPlace>();

	private View.OnClickListener clickListener;
	private Context context;

	public PlaceSearchAdapter(Context context, View.OnClickListener clickListener) {
		this.context=context;
		this.clickListener=clickListener;
	}
	
	public PlaceSearchAdapter(Context context, ArrayList<SearchPlace> items, View.OnClickListener clickListener) {
		this(context, clickListener);

		this.items.clear();
		this.items.addAll(items);
	}
	
	public void clear(){
		this.items.clear();
	}
	
	public SearchPlace getItem(int position) {
		SearchPlace place = items == null ? null : items.get(position);
		return place;
	}
	
	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public void onBindViewHolder(PlaceSearchHolder holder, int position) {
		if (items != null) {
			SearchPlace place = getItem(position);

			// Hidden first, because holders are reused, and shown below only for the last recent
			// place before the Popular header.
			holder.divider.setVisibility(View.GONE);

			String header=place.getHeader();
			if(header == null || header.isEmpty()){//body data
				holder.headerLayout.setVisibility(View.GONE);
				holder.bodyLayout.setVisibility(View.VISIBLE);

				// A recent place gets a delete icon that carries the place in its tag for the
				// shared listener.
				if(place.getRecent()){
					holder.deleteIcon.setVisibility(View.VISIBLE);
					holder.deleteIcon.setOnClickListener(clickListener);
					holder.deleteIcon.setTag(place);

					if (position < items.size()-1) {
						SearchPlace nextPlace=items.get(position+1);
						if ( nextPlace != null && nextPlace.getHeader() != null && !nextPlace.getHeader().isEmpty()){
							if (nextPlace.getHeader().equalsIgnoreCase(context.getString(R.string.place_search_header_popular)))
								holder.divider.setVisibility(View.VISIBLE);
						}
					}

				}else{
					holder.deleteIcon.setVisibility(View.GONE);
				}

				// Place rows need a non-null description. A colon splits it into a main line and a
				// sub line, so "Seoul:Gangnam" shows "Seoul" over "Gangnam". Pieces after the
				// second are dropped, and "Seoul:" splits into one piece, so the whole text shows
				// on one line.
				String message= place.getDescription();
				if(message.contains(":")){
					String[] subStrings=message.split(":");
					if(subStrings!=null && subStrings.length>1){
						holder.messageText.setText(subStrings[0]);
						holder.subMessageText.setText(subStrings[1]);
						holder.subMessageText.setVisibility(View.VISIBLE);
					}else{
						holder.messageText.setText(place.getDescription());
						holder.subMessageText.setVisibility(View.GONE);
					}
				}else {
					holder.messageText.setText(place.getDescription());
					holder.subMessageText.setVisibility(View.GONE);
				}
			}else{
				holder.headerLayout.setVisibility(View.VISIBLE);
				holder.bodyLayout.setVisibility(View.GONE);

				holder.headerText.setText(header);

				// Only the Recent header shows delete-all; other headers clear the listener so
				// that a reused holder does not keep it.
				if(header.equalsIgnoreCase(context.getString(R.string.place_search_header_recent))){
					holder.deleteAllButton.setVisibility(View.VISIBLE);
					holder.deleteAllButton.setOnClickListener(clickListener);
				}else{
					holder.deleteAllButton.setVisibility(View.GONE);
					holder.deleteAllButton.setOnClickListener(null);
				}

			}

			// Header rows get this tag and listener too, but their body layout is hidden, so only
			// place rows are clickable through it.
			holder.bodyLayout.setTag(place);
			holder.bodyLayout.setOnClickListener(clickListener);
		}
	}

	@Override
	public PlaceSearchHolder onCreateViewHolder(ViewGroup viewGroup, int arg1) {
		// Replaces the constructor's context with the parent's; header matching and removal read
		// it.
		context=viewGroup.getContext();
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_search_place, null);
		return new PlaceSearchHolder(view);
	}

	public void removeRecentItem(SearchPlace searchPlace){

		// Removes only the first item whose description matches, ignoring case. Breaking right
		// after the remove stops the for-each iterator before it advances over the changed list.
		for(SearchPlace place:items){
			if(place.getDescription() != null
					&& place.getDescription().equalsIgnoreCase(searchPlace.getDescription())){
				items.remove(place);
				break;
			}
		}

		boolean hasRecentItem=false;
		for(SearchPlace place:items){
			if(place.getRecent()){
				hasRecentItem=true;break;
			}
		}

		// When no recent place is left, the now empty Recent header is removed too.
		if(!hasRecentItem){
			SearchPlace recentHeader=null;
			for(SearchPlace place:items){
				if (place.getHeader()!=null && place.getHeader().equalsIgnoreCase(context.getString(R.string.place_search_header_recent))){
					recentHeader=place;break;
				}
			}

			if(recentHeader!=null){
				items.remove(recentHeader);
			}
		}

		notifyDataSetChanged();
	}

	public void removeRecentItemAll(){
		// Iterator.remove allows deleting during iteration; the Recent header and every recent
		// place go, while popular rows stay.
		for (Iterator<SearchPlace> iter = items.iterator();iter.hasNext();){
			SearchPlace place=iter.next();
			if(place.getHeader()!=null && place.getHeader().equalsIgnoreCase(context.getString(R.string.place_search_header_recent))){
				iter.remove();
			}else{
				if(place.getRecent())
					iter.remove();
			}
		}
		notifyDataSetChanged();
	}

	public void updateItem(SearchPlace searchPlace){
		items.add(searchPlace);

		// Example: 20 items plus one added gives 21, and the rows before the newest from index 19
		// on are cut, so the newest stays.
		if (items.size() > pageSize){
			items.subList(pageSize - 1, items.size() - 1).clear();
		}
	}

	public void updateItemAll(ArrayList<SearchPlace> items2) {
		this.items.clear();
		this.items.addAll(items2);

		// Keeps the first 20 items, so 25 given leaves indices 0 to 19.
		if (items.size() > pageSize){
			items.subList(pageSize, items.size()).clear();
		}
	}

	/**
	 * Appends without clearing, so calling it after updateRecentItemAll puts the Popular section
	 * below the Recent one.
	 */
	public void updatePopularItemAll(ArrayList<SearchPlace> populars) {
		items.add(new SearchPlace(context.getString(R.string.place_search_header_popular)));
		items.addAll(populars);
	}

	public void updateRecentItemAll(ArrayList<SearchPlace> recents) {
		items.clear();
		items.addAll(recents);

		// An empty recent list gets no header.
		if(items.size() > 0){
			items.add(0, new SearchPlace(context.getString(R.string.place_search_header_recent)));
		}
	}
}
