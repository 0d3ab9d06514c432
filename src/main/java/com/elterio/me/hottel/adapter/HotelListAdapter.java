/*
 * ListView adapter that renders a list of Hotel2 entries into item_hotel_simple rows, with the
 * title kept by TitledAdapter and an optional CoinAmount. getView reuses a row's HotelViewHolder
 * when one is present and fills the message, name, address, discount and price texts. It then
 * switches the sold-out overlay by room status, applies the coin amount, and shows up to three tag
 * memos. updateItems swaps the whole list and asks the view to redraw. A null list gives a count
 * of zero.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.CoinAmount;
import com.elterio.me.hottel.server.Hotel2;

import java.util.ArrayList;

public class HotelListAdapter extends TitledAdapter {

    protected ArrayList<Hotel2> items;
    protected CoinAmount coinAmount;

    private View.OnClickListener categoryClickListener;

    public HotelListAdapter(Context context, String title, CoinAmount coinAmount) {
        super(context, title);
        this.coinAmount = coinAmount;
    }

    /**
     * Keeps the caller's list object itself, not a copy, so later changes to that list appear
     * after the next notifyDataSetChanged.
     */
    public HotelListAdapter(Context context, String title, ArrayList<Hotel2> items, CoinAmount coinAmount) {
        this(context, title, coinAmount);
        this.items = items;
    }

    public HotelListAdapter(Context context, ArrayList<Hotel2> items, CoinAmount coinAmount) {
        this(context, null, items, coinAmount);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Hotel2 getItem(int i) {
        // A position outside the list makes get throw IndexOutOfBoundsException; null is returned
        // only when there is no list at all.
        return items != null ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        HotelViewHolder viewHolder;

        // Recycles the incoming view only if its tag is a HotelViewHolder. Otherwise it inflates
        // item_hotel_simple and caches all the child lookups in a new holder.
        if(view == null || !(view.getTag() instanceof HotelViewHolder)) {
            LayoutInflater inflater = (LayoutInflater)this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_hotel_simple, viewGroup, false);

            viewHolder = new HotelViewHolder();
            viewHolder.messageText = (TextView) view.findViewById(R.id.textview_message);
            viewHolder.nameText = (TextView) view.findViewById(R.id.textview_name);
            viewHolder.addressText = (TextView) view.findViewById(R.id.textview_address);
            viewHolder.discountRatioText = (TextView) view.findViewById(R.id.textview_discount_ratio);
            viewHolder.priceText = (TextView) view.findViewById(R.id.textview_price);
            viewHolder.tagMemoTexts = new TextView[3];
            viewHolder.tagMemoTexts[0] = (TextView) view.findViewById(R.id.textview_tagmemo_01);
            viewHolder.tagMemoTexts[1] = (TextView) view.findViewById(R.id.textview_tagmemo_02);
            viewHolder.tagMemoTexts[2] = (TextView) view.findViewById(R.id.textview_tagmemo_03);

            viewHolder.imageView = (ImageView) view.findViewById(R.id.imageview);

            viewHolder.soldOutImage = (ImageView) view.findViewById(R.id.view_soldout);
            viewHolder.informationLayout = view.findViewById(R.id.layout_information);

            view.setTag(viewHolder);
        } else {
            viewHolder = (HotelViewHolder) view.getTag();
        }

        // check
        if (items == null)
            return view;
        Hotel2 hotel = items.get(position);

        // set data
        viewHolder.messageText.setText(context.getString(R.string.hotel_message, hotel.getMessage()));
        viewHolder.nameText.setText(hotel.getName());
        viewHolder.addressText.setText(hotel.getDisplayAddress());
        long ratio = hotel.getDiscountRatio();
        // Negative discount ratios are shown as 0; for example, -5 displays as 0 and 30 displays
        // as 30.
        ratio = hotel.getDiscountRatio() < 0 ? 0 : ratio;
        viewHolder.discountRatioText.setText(context.getString(R.string.hotel_discount_ratio, ratio));
        viewHolder.priceText.setText(context.getString(R.string.hotel_price_unit, hotel.getPrice()));

        // RoomStatus
        switch(hotel.getRoomStatus()) {
            case VACANCY:
                viewHolder.informationLayout.setVisibility(View.GONE);
                viewHolder.soldOutImage.setVisibility(View.VISIBLE);
                viewHolder.soldOutImage.setImageResource(R.drawable.img_search_result_noroom);
                break;
            case SOLDOUT:
                viewHolder.informationLayout.setVisibility(View.VISIBLE);
                viewHolder.soldOutImage.setVisibility(View.VISIBLE);
                viewHolder.soldOutImage.setImageResource(R.drawable.img_soldout);
                break;
            default:
                viewHolder.informationLayout.setVisibility(View.VISIBLE);
                viewHolder.soldOutImage.setVisibility(View.GONE);
        }

        // Hides all three memo views first, because a recycled row may still show memos from the
        // hotel it displayed before.
        viewHolder.tagMemoTexts[0].setVisibility(View.GONE);
        viewHolder.tagMemoTexts[1].setVisibility(View.GONE);
        viewHolder.tagMemoTexts[2].setVisibility(View.GONE);

        // check
        if(this.coinAmount != null)
            hotel.setCoinPrice(this.coinAmount);

        // tag memo display
        ArrayList<String> memoList = hotel.getTagMemoList();
        // The break after index 2 caps the memos at the three TextViews that exist. For example, a
        // list of five memos fills indexes 0, 1 and 2 and then stops.
        for (int i = 0; i < memoList.size(); i++) {
            viewHolder.tagMemoTexts[i].setText(memoList.get(i));
            viewHolder.tagMemoTexts[i].setVisibility(View.VISIBLE);
            if (i > 1) {
                break;
            }
        }

        return view;
    }

    public void setCategoryClickListener(View.OnClickListener listener) {
        this.categoryClickListener = listener;
    }

    /**
     * Replaces the list reference and triggers a redraw; passing null empties the list view.
     */
    public void updateItems(ArrayList<Hotel2> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    private class HotelViewHolder {
        private TextView messageText;
        private TextView nameText;
        private TextView addressText;
        private TextView discountRatioText;
        private TextView[] tagMemoTexts;
        private TextView priceText;
        private ImageView imageView;
        private ImageView soldOutImage;
        private View informationLayout;
    }
}
