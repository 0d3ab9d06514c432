/*
 * Lists region names with their codes in a RecyclerView and highlights one row chosen at
 * construction. The constructor copies the given regions and finds the first whose name matches
 * the phone code, ignoring case. onBindViewHolder colors that row with the highlight color and
 * every other row gray. onCreateViewHolder stores the parent's context, which binding needs for
 * resource colors, so a holder must be created before any bind.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.RegionCode;

import java.util.ArrayList;

public class CountryCodeAdapter extends RecyclerView.Adapter<CountryCodeAdapter.CountryCodeHolder> {

	private ArrayList<RegionCode> countryCodes=new ArrayList<RegionCode>();

	private int selectedIndex;

	private Context context;

	public CountryCodeAdapter(ArrayList<RegionCode> countryCodes, String phoneCode) {
		this.countryCodes.clear();
		this.countryCodes.addAll(countryCodes);
		// Counts the rows skipped before the match. Example: regions A, B, C with the code
		// matching B gives 1. With no match the count ends equal to the list size, an index no row
		// has, so no row is highlighted.
		int seletedIndex=0;
		for(RegionCode region :this.countryCodes){
			if(region.getName().equalsIgnoreCase(phoneCode)){
				Logger2.v(Logger2.LogLevel.U, "selected phoneCode " +region.getName() + ", index "+seletedIndex);
				break;
			}
			seletedIndex++;
		}
		selectedIndex = seletedIndex;
	}

	@Override
	public int getItemCount() {
		return countryCodes.size();
	}

	/**
	 * Returns the region at a row position; a position outside 0 to size minus one throws.
	 */
	public RegionCode getCountryPhoneCode(int position) {
		return countryCodes.get(position);
	}

	@Override
	public void onBindViewHolder(CountryCodeHolder holder, int position) {
		RegionCode code = countryCodes.get(position);
		holder.nameText.setText(code.getName());
		holder.codeText.setText(code.getCode());

		// Both branches set the colors so that a recycled holder which once showed the selected
		// row does not keep the highlight.
		if (selectedIndex == position) {
			holder.nameText.setTextColor(context.getResources().getColor(R.color.hottel_color));
			holder.codeText.setTextColor(context.getResources().getColor(R.color.hottel_color));
		}else{
			holder.nameText.setTextColor(context.getResources().getColor(R.color.col877e7e));
			holder.codeText.setTextColor(context.getResources().getColor(R.color.col877e7e));
		}
	}

	@Override
	public CountryCodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		this.context = parent.getContext();
		View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_phone_code_item, parent, false);
		return new CountryCodeHolder(convertView);
	}

	static class CountryCodeHolder extends RecyclerView.ViewHolder {

		TextView nameText;
		TextView codeText;
		View contentsLayout;

		public CountryCodeHolder(View itemView) {
			super(itemView);
			nameText = (TextView) itemView.findViewById(R.id.textview_name);
			codeText = (TextView) itemView.findViewById(R.id.textview_code);

			contentsLayout = itemView.findViewById(R.id.layout_contents);
		}

	}
}
