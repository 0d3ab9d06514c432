/*
 * Feeds a RecyclerView of hot-deal hotel cards. Each bound row fills in the name, address,
 * discount and price text, starts marquee scrolling on the long text fields, and loads the hotel's
 * horizontal image through Glide. Cards are tagged with their Hotel2 so the single click listener
 * given at construction can identify the tapped hotel. The hotel list is copied once in the
 * constructor and not changed afterwards.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.Hotel2;

import java.util.ArrayList;

public class HotdealAdapter extends RecyclerView.Adapter<HotdealAdapter.HotdealViewHolder> {

    private Context context;
    private View.OnClickListener clickListener;
    private ArrayList<Hotel2> hotels = new ArrayList<>();

    public HotdealAdapter(Context context, ArrayList<Hotel2> items, View.OnClickListener listener) {
        this.context = context;

        this.hotels.clear();
        this.hotels.addAll(items);

        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return (this.hotels != null) ? this.hotels.size() : 0;
    }

    @Override
    public void onBindViewHolder(HotdealViewHolder holder, int position) {
        if( this.hotels != null) {
            final Hotel2 item = this.hotels.get(position);

            if(item != null) {
                holder.cardView.setTag(item);
                holder.cardView.setOnClickListener(this.clickListener);

                holder.nameView.setText(item.getName());
                holder.addressView.setText(item.getDisplayAddress());
                // A negative ratio is shown as 0; for example, -1 becomes 0 while 30 stays 30.
                final long disCountRatio = (item.getDiscountRatio() >= 0) ? item.getDiscountRatio() : 0;
                holder.discountView.setText(context.getString(R.string.hotel_discount_ratio_off, disCountRatio));

                holder.priceView.setText(context.getString(R.string.hotel_price_unit, item.getPrice()));

                // Selecting the view is what lets the marquee run, and a repeat limit of -1 makes
                // it scroll indefinitely; single-line mode keeps the text on one scrolling line.
                holder.nameView.setHorizontallyScrolling(true);
                holder.nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                holder.nameView.setSelected(true);
                holder.nameView.setSingleLine(true);
                holder.nameView.setMarqueeRepeatLimit(-1);

                holder.addressView.setHorizontallyScrolling(true);
                holder.addressView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                holder.addressView.setSelected(true);
                holder.addressView.setSingleLine(true);
                holder.addressView.setMarqueeRepeatLimit(-1);

                // The image is decoded as a square whose sides equal the deal page width, whatever
                // the source's shape, and is then fitted inside the view.
                int size = this.context.getResources().getDimensionPixelSize(R.dimen.pager_hotdeal_width);
                Glide.with(this.context).load("http://img.lodging.example/uploads/" + item.getHorizonImage())
                        .placeholder(R.drawable.img_loading_photo_card)
                        .override(size, size)
                        .crossFade()
                        .fitCenter()
                        .into(holder.imageView);
            }
        }
    }

    @Override
    public HotdealViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Replaces the constructor's context with the parent's; later binds use it for strings,
        // dimensions and Glide.
        this.context = parent.getContext();
        // With a null root, the layout's own root parameters are not applied, so the RecyclerView
        // falls back to its layout manager's default parameters for the row.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_hotdeal_raw, null);
        return new HotdealViewHolder(itemView);
    }

    static class HotdealViewHolder extends RecyclerView.ViewHolder {
        View cardView;
        TextView nameView;
        TextView addressView;
        TextView discountView;
        TextView priceView;
        ImageView imageView;

        public HotdealViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.layout_hotdeal_card);
            nameView = (TextView) itemView.findViewById(R.id.textview_name);
            addressView = (TextView) itemView.findViewById(R.id.textview_address);
            discountView = (TextView) itemView.findViewById(R.id.textview_discount_ratio);
            priceView = (TextView) itemView.findViewById(R.id.textview_price);
            imageView = (ImageView) itemView.findViewById(R.id.imageview_hotdeal);
        }
    }
}
