/*
 * Lists the user's business accounts as selectable RecyclerView rows, with a personal entry ahead
 * of them. The constructor copies ids and names from UserInfo into two parallel lists and inserts
 * the personal label at index 0 of both. Position 0 is therefore always the personal row, and its
 * id equals that label. Binding tags each row's layout with its id and attaches the shared click
 * listener, so the listener reads the chosen id from the clicked view's tag. The row whose id
 * matches selectedId, ignoring case, is drawn highlighted.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.UserInfo;

import java.util.ArrayList;

public class BusinessTypeAdapter extends RecyclerView.Adapter<BusinessTypeAdapter.BusinessTypeHolder> {
	private Context context;
	protected ArrayList<String> businessIds = new ArrayList<String>();
	protected ArrayList<String> businessNames = new ArrayList<String>();
	private View.OnClickListener clickListener;
	private String selectedId;
	
	/**
	 * selectedId must not be null, because binding calls equalsIgnoreCase on it for every row.
	 */
	public BusinessTypeAdapter(Context context, UserInfo userInfo, String selectedId, View.OnClickListener clickListener) {
		this.context = context;
		this.businessIds.addAll(userInfo.getBusinessIdList());
		businessIds.add(0, context.getString(R.string.customer_type_personal));
		this.businessNames.addAll(userInfo.getBusinessNameList());
		businessNames.add(0, context.getString(R.string.customer_type_personal));
		this.selectedId = selectedId;
		this.clickListener = clickListener;
	}

	@Override
	public int getItemCount() {
		return (businessIds != null) ? businessIds.size() : 0;
	}

	@Override
	public void onBindViewHolder(BusinessTypeHolder holder, int position) {
		if (businessIds != null) {
			holder.nameView.setText(businessNames.get(position));
			holder.itemLayout.setTag(businessIds.get(position));
			holder.itemLayout.setOnClickListener(clickListener);
			// Only the matching row gets the highlight colour. Position 0 takes the personal icon
			// pair and every other position takes the business pair, each in its on or off form.
			if (selectedId.equalsIgnoreCase(businessIds.get(position))) {
				holder.nameView.setTextColor(context.getResources().getColor(R.color.hottel_color));
				if (position == 0) {
					holder.iconView.setBackgroundResource(R.drawable.icon_creditcard_personal_on);
				}
				else {
					holder.iconView.setBackgroundResource(R.drawable.icon_creditcard_business_on);
				}
			}
			else {
				if (position == 0) {
					holder.iconView.setBackgroundResource(R.drawable.icon_creditcard_personal_off);
				}
				else {
					holder.iconView.setBackgroundResource(R.drawable.icon_creditcard_business_off);
				}
			}
		}
	}

	@Override
	public BusinessTypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Replaces the constructor's context with the parent's, and the highlight colour lookup in
		// onBindViewHolder then uses it.
		context = parent.getContext();
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_business_type, null);
		return new BusinessTypeHolder(view);
	}
	
	static class BusinessTypeHolder extends RecyclerView.ViewHolder {
		TextView nameView;
		ImageView iconView;
		View itemLayout;
		
		public BusinessTypeHolder(View itemView) {
			super(itemView);
			itemLayout = itemView.findViewById(R.id.layout_name);
			nameView = (TextView) itemView.findViewById(R.id.textview_name);
			iconView = (ImageView) itemView.findViewById(R.id.business_icon);
			
		}
	}
}
