/*
 * Binds a list of Hotel2 items to AdapterView rows through BaseAdapter. A row layout is inflated
 * once and its child views are cached in a ViewHolder kept as the row's tag. getView fills in
 * name, address, discount, price, up to three tag memos, a room-status overlay, a Glide-loaded
 * image and an optional bold italic tag line, and applies the shared CoinAmount to each hotel it
 * binds. setItems replaces the list contents and the coin amount, addMoreItems appends, and both
 * tell the view to rebind. startMarquee reapplies the scrolling-message settings to a row after a
 * short delay.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.callback.RippleTouchListener;
import com.elterio.me.hottel.server.CoinAmount;
import com.elterio.me.hottel.server.Hotel2;

import java.util.ArrayList;

public class HotelListAdapter3 extends BaseAdapter {

    private Context context;
    /**
     * With the three-argument constructor this is the caller's own list, so setItems and
     * addMoreItems change that list as well.
     */
    protected ArrayList<Hotel2> hotels = new ArrayList<>();
    /**
     * Applied to each hotel as its row is bound; when it is null that step is skipped.
     */
    protected CoinAmount coinAmount;
    private View.OnClickListener optionClickListener;
    /**
     * A single listener instance shared by every row, attached to each row's message text and
     * content area.
     */
    private RippleTouchListener cardTouchListener = new RippleTouchListener(R.id.cardview);
    private AdapterView.OnItemClickListener locateItemListener;
    /**
     * Child lookups are done once per inflated row, stored in the row's tag and reused whenever
     * the row is recycled.
     */
    private class ViewHolder {
        private TextView messageText;
        private TextView nameText;
        private TextView addressText;
        private TextView discountRatioText;
        private TextView priceText;
        private TextView[] tagMemoTexts = new TextView[3];
        private ImageView hotelImage;
        private ImageView soldOutImage;
        private View informationLayout;
        private View rocketTagLayout;
        private TextView rocketTagText;
        private View messageLayout;
        private View contentsLayout;
    }

    public HotelListAdapter3(Context context, ArrayList<Hotel2> hotels, CoinAmount coinAmount) {
        this(context, coinAmount);
        this.hotels = hotels;

    }

    public HotelListAdapter3(Context context, CoinAmount coinAmount) {
        super();
        this.context = context;
        this.coinAmount = coinAmount;
    }

    /**
     * Clears and refills the existing list object rather than swapping the reference.
     */
    public void setItems(ArrayList<Hotel2> hotels, CoinAmount coinAmount) {
        this.hotels.clear();
        this.hotels.addAll(hotels);
        this.coinAmount = coinAmount;
        notifyDataSetChanged();
    }

    public void addMoreItems(ArrayList<Hotel2> hotels) {
        this.hotels.addAll(hotels);
        notifyDataSetChanged();
    }

    public String getTitle() {
        return null;
    }

    public void setOptionClickListener(View.OnClickListener listener) {
        optionClickListener = listener;
    }

    /**
     * Waits 300 ms and then, if the view still carries a ViewHolder, turns on a single-line
     * marquee for its message; setSelected(true) is what lets a TextView marquee run. A null view
     * does nothing.
     */
    public void startMarquee(View view) {
        if(view != null) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The tag is read when the task runs, so a row rebound in the meantime uses
                    // the holder it carries at that moment.
                    Object object = view.getTag();
                    if(object != null && object instanceof ViewHolder){
                        ViewHolder viewHolder = (ViewHolder)object;
                        viewHolder.messageText.setHorizontallyScrolling(true);
                        viewHolder.messageText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        viewHolder.messageText.setSelected(true);
                        viewHolder.messageText.setSingleLine(true);
                        // -1 repeats the marquee indefinitely.
                        viewHolder.messageText.setMarqueeRepeatLimit(-1);
                    }
                }
            }, 300);
        }
    }
    @Override
    public int getCount() {
        return (hotels != null) ? hotels.size(): 0;
    }

    @Override
    public Hotel2 getItem(int position) {
        // Positions past the end fall back to the last item; with five hotels, position 7 returns
        // the item at index 4.
        return (hotels != null) ?
                ((position >= hotels.size()) ? hotels.get(hotels.size() - 1) : hotels.get(position))
                : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so the same id can point to a different hotel after setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder viewHolder = null;
        // A recycled view is reused only when its tag is a ViewHolder; anything else is inflated
        // afresh.
        if(convertView != null && convertView.getTag() instanceof ViewHolder) {
            view = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }
        else {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false, so the parent only supplies layout params and the list adds
            // the row itself.
            view = inflater.inflate(R.layout.item_hotel_simple, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.messageText = (TextView)view.findViewById(R.id.textview_message);
            viewHolder.nameText = (TextView)view.findViewById(R.id.textview_name);
            viewHolder.addressText = (TextView)view.findViewById(R.id.textview_address);
            viewHolder.discountRatioText = (TextView)view.findViewById(R.id.textview_discount_ratio);
            viewHolder.priceText = (TextView)view.findViewById(R.id.textview_price);
            viewHolder.tagMemoTexts[0] = (TextView)view.findViewById(R.id.textview_tagmemo_01);
            viewHolder.tagMemoTexts[1] = (TextView)view.findViewById(R.id.textview_tagmemo_02);
            viewHolder.tagMemoTexts[2] = (TextView)view.findViewById(R.id.textview_tagmemo_03);
            viewHolder.hotelImage = (ImageView)view.findViewById(R.id.imageview);
            viewHolder.soldOutImage = (ImageView)view.findViewById(R.id.view_soldout);
            viewHolder.informationLayout = view.findViewById(R.id.layout_information);
            viewHolder.rocketTagLayout = view.findViewById(R.id.layout_rocket_tag);
            viewHolder.rocketTagText = (TextView) view.findViewById(R.id.textview_rocket_tag);
            viewHolder.messageLayout = view.findViewById(R.id.layout_message);
            viewHolder.contentsLayout = view.findViewById(R.id.layout_contents);
            view.setTag(viewHolder);
        }
        if(hotels != null) {
            Hotel2 hotel = hotels.get(position);
            if(hotel != null) {
                viewHolder.messageText.setOnTouchListener(cardTouchListener);
                viewHolder.contentsLayout.setOnTouchListener(cardTouchListener);

                viewHolder.messageText.setText(context.getString(R.string.hotel_message, hotel.getMessage()));
                viewHolder.nameText.setText(hotel.getName());
                viewHolder.addressText.setText(hotel.getDisplayAddress());
                // Negative ratios are shown as 0: -5 becomes 0, while 20 stays 20.
                long discount = (hotel.getDiscountRatio() > 0) ? hotel.getDiscountRatio(): 0;
                viewHolder.discountRatioText.setText(context.getString(R.string.hotel_discount_ratio, discount));
                viewHolder.priceText.setText(context.getString(R.string.hotel_price_unit, hotel.getPrice()));
                // VACANCY hides the information block and shows the no-room image. SOLDOUT keeps
                // the information block and overlays the sold-out image. Any other status shows
                // the information block with no overlay.
                switch (hotel.getRoomStatus()) {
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
                        break;
                }
                // Hidden first because a recycled row may still show memos from another hotel; the
                // loop below re-shows only as many as this hotel has.
                viewHolder.tagMemoTexts[0].setVisibility(View.GONE);
                viewHolder.tagMemoTexts[1].setVisibility(View.GONE);
                viewHolder.tagMemoTexts[2].setVisibility(View.GONE);
                if(coinAmount != null) {
                    // Stores the coin amount on the Hotel2 object itself, before its memo list is
                    // read.
                    hotel.setCoinPrice(coinAmount);
                }
                ArrayList<String> tagMemoList = hotel.getTagMemoList();
                // Show at most three tag memos
                for(int i=0;i < tagMemoList.size();i++) {
                    viewHolder.tagMemoTexts[i].setText(tagMemoList.get(i));
                    viewHolder.tagMemoTexts[i].setVisibility(View.VISIBLE);
                    // Stops after index 2, so a list of five memos fills slots 0, 1 and 2 only.
                    if(i > 1) {
                        break;
                    }
                }
                // The hotel's image name is appended to a fixed base path, and crossFade animates
                // the swap inside the recycled ImageView.
                Glide.with(context).load("http://img.lodging.example/uploads/" + hotel.getHorizonImage()).crossFade().fitCenter().into(viewHolder.hotelImage);
                // The same marquee settings as startMarquee, applied on every bind.
                viewHolder.messageText.setHorizontallyScrolling(true);
                viewHolder.messageText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                viewHolder.messageText.setSelected(true);
                viewHolder.messageText.setSingleLine(true);
                viewHolder.messageText.setMarqueeRepeatLimit(-1);
                if(hotel.isRocketCheckin()) {
                    viewHolder.rocketTagLayout.setVisibility(View.VISIBLE);
                    // A trailing space is appended, and the bold and italic spans both cover the
                    // whole string, space included.
                    SpannableString textString = new SpannableString(context.getString(R.string.seos_service_title) + " ");
                    textString.setSpan(new StyleSpan(Typeface.BOLD), 0, textString.length(), 0);
                    textString.setSpan(new StyleSpan(Typeface.ITALIC), 0, textString.length(), 0);
                    viewHolder.rocketTagText.setText(textString);
                }
                else {
                    // Hidden explicitly so a recycled row does not keep another hotel's tag line.
                    viewHolder.rocketTagLayout.setVisibility(View.GONE);
                }
                
            }
        }

        return view;
    }

    public void setLocateItemListener(AdapterView.OnItemClickListener listener) {
        locateItemListener = listener;
    }

    /**
     * Looks up the theme's selectableItemBackground on each call and recycles the TypedArray after
     * reading, as that API requires.
     */
    public Drawable getSelectedItemDrawable() {
        int[] attrs = new int[] {R.attr.selectableItemBackground};
        TypedArray ta = context.obtainStyledAttributes(attrs);
        Drawable drawable = ta.getDrawable(0);
        ta.recycle();

        return drawable;
    }
}
