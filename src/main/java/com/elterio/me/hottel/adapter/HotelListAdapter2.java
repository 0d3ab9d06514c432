/*
 * Backs a ListView of hotel search results. getView reuses rows whose tag is a HotelViewHolder,
 * otherwise inflates a card and caches its views. It then fills in the message, name, address,
 * discount and price, up to three tag memos, a sold-out or no-room overlay, a rocket check-in
 * badge and the hotel image. The list can be replaced with setItems, grown with addItems or
 * addMoreItems, and trimmed with removeMoreCardItem; addMoreItems keeps the current last item at
 * the end. The stored coin amount is handed to each item as it is bound.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.CoinAmount;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.server.HotelArea;
import com.elterio.me.hottel.server.LocationCategory;
import com.elterio.me.hottel.callback.RippleTouchListener;

import java.util.ArrayList;

public class HotelListAdapter2 extends BaseAdapter {

    /**
     * May be null; getView passes it to items only when it is set.
     */
    protected CoinAmount coinAmount;
    private ArrayList<LocationCategory> groups = new ArrayList<>();
    protected ArrayList<Hotel2> hotels = new ArrayList<Hotel2>();

    private Context context;

    /**
     * One listener instance is shared by the message and contents views of every row.
     */
    private RippleTouchListener touchListener = new RippleTouchListener(R.id.cardview);
    private View.OnClickListener optionClickListener;

    public HotelListAdapter2(Context context, CoinAmount coinAmount) {
        this.context = context;
        this.coinAmount = coinAmount;
    }

    public HotelListAdapter2(Context context, ArrayList<Hotel2> items, CoinAmount coinAmount) {
        this(context, coinAmount);

        this.hotels.clear();
        this.hotels.addAll(items);
    }

    public HotelListAdapter2(Context context, ArrayList<Hotel2> items, CoinAmount coinAmount, ArrayList<HotelArea> subGroup) {
        this(context, items, coinAmount);

        // Only the first area's sub-area list is used; a null or empty list leaves the groups
        // empty.
        if(subGroup != null && subGroup.size() > 0) {
            this.groups.clear();
            this.groups.addAll(subGroup.get(0).getSubAreaList());
        }
    }

    public void addItems(ArrayList<Hotel2> items) {
        this.hotels.addAll(items);
        this.notifyDataSetChanged();
    }

    public void addMoreItems(ArrayList<Hotel2> items) {
        // Inserts before the last item
        this.hotels.addAll(this.hotels.size() - 1, items);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (this.hotels != null) ? this.hotels.size() : 0;
    }

    @Override
    public Hotel2 getItem(int position) {
        // A position past the end is clamped to the last hotel; for example, with 10 hotels,
        // position 12 returns the item at index 9.
        return (this.hotels != null) ? (position >= this.hotels.size()) ? this.hotels.get(this.hotels.size() - 1) : this.hotels.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Drawable getSelectedItemDrawable() {
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        // Resolves the theme's selectable background, then recycles the TypedArray once the
        // drawable has been read, as TypedArray requires.
        TypedArray ta = this.context.obtainStyledAttributes(attrs);
        Drawable selectedItemDrawable = ta.getDrawable(0);
        ta.recycle();
        return selectedItemDrawable;
    }

    public String getTitle() {
        return null;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        HotelViewHolder holder = null;
        View view = convertView;
        // Recycled rows are reused only when their tag is a HotelViewHolder; rows tagged with
        // anything else are inflated afresh.
        if (view != null && view.getTag() instanceof HotelViewHolder) {
            holder = (HotelViewHolder)view.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_hotel_custom, parent, false);

            holder = new HotelViewHolder();
            holder.messageView = (TextView) view.findViewById(R.id.textview_message);
            holder.nameView = (TextView) view.findViewById(R.id.textview_name);
            holder.addressView = (TextView) view.findViewById(R.id.textview_address);
            holder.discountView = (TextView) view.findViewById(R.id.textview_discount_ratio);
            holder.priceView = (TextView) view.findViewById(R.id.textview_price);

            holder.tagMemoViews = new TextView[3];
            holder.tagMemoViews[0] = (TextView) view.findViewById(R.id.textview_tagmemo_01);
            holder.tagMemoViews[1] = (TextView) view.findViewById(R.id.textview_tagmemo_02);
            holder.tagMemoViews[2] = (TextView) view.findViewById(R.id.textview_tagmemo_03);
            holder.imageView = (ImageView) view.findViewById(R.id.imageview);
            holder.soldOutView = (ImageView) view.findViewById(R.id.view_soldout);
            holder.informationLayout = view.findViewById(R.id.layout_information);

            holder.rocketLayout = view.findViewById(R.id.layout_rocket_tag);
            holder.rocketTextView = (TextView) view.findViewById(R.id.textview_rocket_tag);

            holder.messageLayout = view.findViewById(R.id.layout_message);
            holder.contentsLayout = view.findViewById(R.id.layout_contents);
            holder.itemView = view.findViewById(R.id.itemview);

            // The holder stored as the tag is what later calls of getView and startMarquee look
            // up.
            view.setTag(holder);
        }

        if (this.hotels != null) {
            final Hotel2 item = this.hotels.get(position);
            holder.messageView.setOnTouchListener(this.touchListener);
            holder.contentsLayout.setOnTouchListener(this.touchListener);

            String formatter = this.context.getString(R.string.hotel_message, item.getMessage());

            holder.messageView.setText(formatter);
            holder.nameView.setText(item.getName());
            holder.addressView.setText(item.getDisplayAddress());

            long disCountRatio = (item.getDiscountRatio() >= 0) ? item.getDiscountRatio() : 0;
            holder.discountView.setText(context.getString(R.string.hotel_discount_ratio, disCountRatio));

            holder.priceView.setText(context.getString(R.string.hotel_price_unit, item.getPrice()));

            // default is written first but still applies only when the status is neither SOLDOUT
            // nor VACANCY. Each branch sets both views, so a recycled row does not keep the
            // previous hotel's overlay.
            switch (item.getRoomStatus()) {
                default :
                    holder.informationLayout.setVisibility(View.VISIBLE);
                    holder.soldOutView.setVisibility(View.GONE);
                    break;
                case SOLDOUT :
                    holder.informationLayout.setVisibility(View.VISIBLE);
                    holder.soldOutView.setVisibility(View.VISIBLE);
                    holder.soldOutView.setImageResource(R.drawable.img_soldout);
                    break;
                case VACANCY :
                    holder.informationLayout.setVisibility(View.GONE);
                    holder.soldOutView.setVisibility(View.VISIBLE);
                    holder.soldOutView.setImageResource(R.drawable.img_search_result_noroom);
                    break;
            }

            // All three tag slots are hidden first so a recycled row does not show memos from the
            // hotel it showed before.
            holder.tagMemoViews[0].setVisibility(View.GONE);
            holder.tagMemoViews[1].setVisibility(View.GONE);
            holder.tagMemoViews[2].setVisibility(View.GONE);

            // Writes the current coin amount into the item on every bind.
            if (this.coinAmount != null)
                item.setCoinPrice(this.coinAmount);

            ArrayList<String> tagMemoList = item.getTagMemoList();
            // The break after index 2 caps the display at three memos and keeps i inside the
            // three-view array. For five memos, slots 0, 1 and 2 are filled and the rest are
            // skipped.
            for (int i=0; i<tagMemoList.size(); i++) {
                holder.tagMemoViews[i].setText(tagMemoList.get(i));
                holder.tagMemoViews[i].setVisibility(View.VISIBLE);

                if (i > 1)
                    break;
            }

            Glide.with(context).load("http://img.lodging.example/uploads/" + item.getHorizonImage())
                    .placeholder(R.drawable.img_loading_photo_card)
                    .crossFade()
                    .fitCenter()
                    .into(holder.imageView);

            // The marquee runs only while the view is selected; a limit of -1 repeats it without
            // end.
            holder.messageView.setHorizontallyScrolling(true);
            holder.messageView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            holder.messageView.setSelected(true);
            holder.messageView.setSingleLine(true);
            holder.messageView.setMarqueeRepeatLimit(-1);

            // The badge text is the service title plus a trailing space, styled bold and italic
            // over its whole length.
            if(item.isRocketCheckin()) {
                holder.rocketLayout.setVisibility(View.VISIBLE);
                SpannableString str = new SpannableString(context.getString(R.string.seos_service_title) + " ");
                str.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), 0);
                str.setSpan(new StyleSpan(Typeface.ITALIC), 0, str.length(), 0);

                holder.rocketTextView.setText(str);
            } else {
                holder.rocketLayout.setVisibility(View.GONE);
            }
        }

        return view;
    }

    public void removeAll() {
        // Does not notify the list, so the caller has to trigger a refresh.
        this.hotels.clear();
    }

    public void removeMoreCardItem() {
        // Only the first more-card item is removed. The loop breaks right after the removal so the
        // for-each iterator is not advanced over the changed list, which would throw
        // ConcurrentModificationException.
        for(Hotel2 item : this.hotels) {
            if(item.getMoreCard()) {
                this.hotels.remove(item);
                break;
            }
        }

        notifyDataSetChanged();
    }

    public void setItems(ArrayList<Hotel2> items, CoinAmount coinAmount) {
        this.hotels.clear();
        this.hotels.addAll(items);
        this.coinAmount = coinAmount;

        notifyDataSetChanged();
    }

    public void setOptionClickListener(View.OnClickListener listener) {
        this.optionClickListener = listener;
    }

    public void startMarquee(final View view) {
        if(view != null) {
            // The marquee settings are applied again after 300 milliseconds, and only if the
            // view's tag is a HotelViewHolder by then.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Object tag = view.getTag();
                    if(tag == null || !(tag instanceof HotelViewHolder)) return;

                    HotelViewHolder holder= (HotelViewHolder)tag;

                    holder.messageView.setHorizontallyScrolling(true);
                    holder.messageView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    holder.messageView.setSelected(true);
                    holder.messageView.setSingleLine(true);
                    holder.messageView.setMarqueeRepeatLimit(-1);

                }
            }, 300);

        }
    }

    /**
     * Caches a row's child views so getView does not search the layout again when the row is
     * reused.
     */
    private class HotelViewHolder {
        private TextView messageView;
        private TextView nameView;
        private TextView addressView;
        private TextView discountView;
        private TextView priceView;
        private TextView[] tagMemoViews;
        private ImageView imageView;
        private ImageView soldOutView;
        private View informationLayout;

        private View rocketLayout;
        private TextView rocketTextView;

        private View messageLayout;
        private View contentsLayout;
        private View itemView;
    }
}
