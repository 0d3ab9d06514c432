/*
 * Lists coin history entries, one row per item, showing the coin name and a signed amount. The
 * constructor copies the given list, so later changes to the caller's list do not appear; passing
 * null fails in addAll.
 */
package com.elterio.me.hottel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.CoinHistoryItem;

import java.util.ArrayList;

public class CoinHistoryAdapter extends RecyclerView.Adapter<CoinHistoryAdapter.CoinHistoryHolder> {
	protected ArrayList<CoinHistoryItem> items = new ArrayList<CoinHistoryItem>();
	
	public CoinHistoryAdapter(ArrayList<CoinHistoryItem> itemList) {
		items.clear();
		items.addAll(itemList);
	}
	@Override
	public int getItemCount() {
		return (items != null) ? items.size() : 0;
	}

	@Override
	public void onBindViewHolder(CoinHistoryHolder holder, int position) {
		CoinHistoryItem item = items.get(position);
		if (item != null) {
			holder.titleView.setText(item.getCoinName());
			String value = "";
			// Negative values are shown exactly as convertCurrency returns them. Zero and positive
			// values get a "+" prefix, so 0 appears as "+" followed by the converted 0.
			if (item.getCoinValue() < 0) {
				value = String.valueOf(HottelUtil.convertCurrency(item.getCoinValue()));
			}
			else {
				value = "+" + HottelUtil.convertCurrency(item.getCoinValue());
			}
			
			holder.valueView.setText(value);
		}
	}

	@Override
	public CoinHistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_coin_history, null);
		return new CoinHistoryHolder(view);
	}
	
	static class CoinHistoryHolder extends RecyclerView.ViewHolder {
		TextView titleView;
		TextView valueView;
		
		public CoinHistoryHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.textview_coin_title);
			valueView = (TextView) itemView.findViewById(R.id.textview_coin_value);
		}
		
	}
}
