/*
 * Shows one placeholder row for an empty reservation list. onCreateViewHolder inflates the
 * empty-state layout, and onBindViewHolder swaps in the business text and background only when the
 * adapter was built for business.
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

public class EmptyReservationAdapter extends RecyclerView.Adapter<EmptyReservationAdapter.EmptyReservationHolder> {
	static class EmptyReservationHolder extends RecyclerView.ViewHolder {
		private TextView emptyText;
		private ImageView backgroundImage;

		public EmptyReservationHolder(View itemView) {
			super(itemView);

			emptyText =(TextView)itemView.findViewById(R.id.textview_empty);
			backgroundImage=(ImageView)itemView.findViewById(R.id.background_img);
		}
	}

	private boolean isBusiness;

	private Context context;

	public EmptyReservationAdapter(Context context, boolean isBusiness) {
		this.context=context;
		this.isBusiness = isBusiness;
	}

	@Override
	public int getItemCount() {
		// Always one row, the placeholder, whatever the reservation data.
		return 1;
	}

	@Override
	public void onBindViewHolder(EmptyReservationHolder emptyReservationHolder, int position) {
		// With isBusiness false nothing is set, so the row shows exactly what the inflated layout
		// defines.
		if(isBusiness){
			emptyReservationHolder.emptyText.setText(R.string.reservation_empty_business);
			emptyReservationHolder.backgroundImage.setBackgroundResource(R.drawable.img_reservation_nolist_business);
		}
	}

	@Override
	public EmptyReservationHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		// Inflating with a null parent means the root's XML layout parameters are not applied.
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_reservation_empty, null);
		return new EmptyReservationHolder(view);
	}
}
