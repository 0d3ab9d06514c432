/*
 * Feeds a ListView with Hotel2 cards and reuses row views through a RocketViewHolder kept in each
 * view's tag. Each row is either a full-width sample image or a hotel card. The card shows a
 * scrolling message, name, address, discount, price, a room-status overlay, up to three tag memos,
 * a photo and an optional rocket tag. The shared coinAmount is pushed into each card's hotel as it
 * is bound. setItems and addMoreItems change the list and redraw it, and startMarquee can restart
 * the message scroll on a row after a short delay.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.CoinAmount;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.callback.RippleTouchListener;

import java.util.ArrayList;

public class RocketListAdapter extends BaseAdapter {
	/**
	 * Passed into each hotel through setCoinPrice during binding; setItems replaces it.
	 */
	protected CoinAmount coinAmount;
	protected ArrayList<Hotel2> items = new ArrayList<>();
	/**
	 * One ripple listener for every row, aimed at the card view by id.
	 */
	private RippleTouchListener touchListener;
	private View.OnClickListener optionClickListener;
	private Context context;
	private AdapterView.OnItemClickListener locateItemListener;
	
	public RocketListAdapter(Context context, CoinAmount coinAmount) {
		touchListener = new RippleTouchListener(R.id.cardview);
		this.context = context;
		this.coinAmount = coinAmount;
		
	}
	
	/**
	 * The given list becomes items itself, so later addMoreItems and setItems calls change that
	 * same list object.
	 */
	public RocketListAdapter(Context context, ArrayList<Hotel2> items, CoinAmount coinAmount) {
		this(context, coinAmount);
		this.items = items;
		
	}
	
	/**
	 * Appends more hotels and redraws; the given list must not be null.
	 */
	public void addMoreItems(ArrayList<Hotel2> items) {
		this.items.addAll(items);
		notifyDataSetChanged();
		
	}
	
	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}
	
	@Override
	public Hotel2 getItem(int i) {
		return items != null ? items.get(i) : null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Resolves the theme's selectableItemBackground through the context and recycles the
	 * TypedArray right after reading it, as TypedArray requires.
	 */
	public Drawable getSelectedItemDrawable() {
		int[] attrs = new int[] { R.attr.selectableItemBackground };
		TypedArray typedArray = context.obtainStyledAttributes(attrs);
		Drawable backgroundDrawable = typedArray.getDrawable(0);
		typedArray.recycle();
		
		return backgroundDrawable;
	}
	
	public String getTitle() {
		return null;
	}
	
	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		RocketViewHolder viewHolder;
		// A convertView is reused only if its tag is a RocketViewHolder; any other view is ignored
		// and a new row is inflated.
		if(view != null && view.getTag() instanceof RocketViewHolder) {
			viewHolder = (RocketViewHolder) view.getTag();
			
		} else {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.item_hotel_rocket, viewGroup, false);
			
			viewHolder = new RocketViewHolder();
			viewHolder.messageText = (TextView) view.findViewById(R.id.textview_message);
			viewHolder.nameText = (TextView) view.findViewById(R.id.textview_name);
			viewHolder.addressText = (TextView) view.findViewById(R.id.textview_address);
			viewHolder.discountRatioText = (TextView) view.findViewById(R.id.textview_discount_ratio);
			
			viewHolder.priceText = (TextView) view.findViewById(R.id.textview_price);
			viewHolder.tagMemoTexts = new TextView[3];
			viewHolder.tagMemoTexts[0] = (TextView) view.findViewById(R.id.textview_tagmemo_01);
			viewHolder.tagMemoTexts[1] = (TextView) view.findViewById(R.id.textview_tagmemo_02);
			viewHolder.tagMemoTexts[2] = (TextView) view.findViewById(R.id.textview_tagmemo_03);
			
			viewHolder.hotelImage = (ImageView) view.findViewById(R.id.imageview);
			viewHolder.soldOutImage = (ImageView) view.findViewById(R.id.view_soldout);
			viewHolder.informationLayout = view.findViewById(R.id.layout_information);
			viewHolder.rocketTagLayout = view.findViewById(R.id.layout_rocket_tag);
			viewHolder.rocketTagText = (TextView) view.findViewById(R.id.textview_rocket_tag);
			
			viewHolder.messageLayout = view.findViewById(R.id.layout_message);
			viewHolder.contentsLayout = view.findViewById(R.id.layout_contents);
			
			viewHolder.sampleImage = (ImageView) view.findViewById(R.id.imageview_sample);
			
			view.setTag(viewHolder);
			
		}
		
		if(items != null) {
			Hotel2 hotel = items.get(i);
			if(hotel != null) {
				// Sample rows hide the card parts and show only the image. Because rows are
				// recycled, the other branch switches those layouts back on.
				if(hotel.isRocketSample()) {
					viewHolder.messageLayout.setVisibility(View.GONE);
					viewHolder.contentsLayout.setVisibility(View.GONE);
					viewHolder.sampleImage.setVisibility(View.VISIBLE);
					int deviceWidth = 0;
					int deviceHeight = 0;
					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					wm.getDefaultDisplay().getMetrics(metrics);
					deviceWidth = metrics.widthPixels;
					// Height is width times 1080 divided by 1017 in integer math; a screen 1080 px
					// wide gives 1166400 / 1017 = 1146 px.
					deviceHeight = (deviceWidth * 1080) / 1017;		// default 비율 : 1080 X 1017
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(deviceWidth, deviceHeight);
					
					viewHolder.sampleImage.setLayoutParams(params);
					
					String url = "http://img.lodging.example/img/" + hotel.getRocketSampleUrl();
					Glide.with(context)
						.load(url)
						.crossFade()
						.fitCenter()
						.into(viewHolder.sampleImage);
					
				} else {
					viewHolder.messageLayout.setVisibility(View.VISIBLE);
					viewHolder.contentsLayout.setVisibility(View.VISIBLE);
					viewHolder.sampleImage.setVisibility(View.GONE);
					
					// Both touch targets get the one shared ripple listener on every bind.
					viewHolder.messageText.setOnTouchListener(touchListener);
					viewHolder.contentsLayout.setOnTouchListener(touchListener);
					viewHolder.messageText.setText(context.getString(R.string.hotel_message, hotel.getMessage()));
					
					
					viewHolder.nameText.setText(hotel.getName());
					viewHolder.addressText.setText(hotel.getDisplayAddress());
					// Negative discount ratios are shown as 0; for example, -5 becomes 0.
					long discountRatio = hotel.getDiscountRatio();
					if(hotel.getDiscountRatio() < 0) {
						discountRatio = 0;
						
					}
					viewHolder.discountRatioText.setText(context.getString(R.string.hotel_discount_ratio, discountRatio));
					viewHolder.priceText.setText(context.getString(R.string.hotel_price_unit, hotel.getPrice()));
					
					// VACANCY hides the information block and shows the no-room image. SOLDOUT
					// keeps the information and lays the sold-out image over it. Any other status
					// shows the information with no overlay.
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
							break;
							
					}
					// All three memo slots are hidden first so a recycled row never keeps memos
					// from its previous hotel.
					viewHolder.tagMemoTexts[0].setVisibility(View.GONE);
					viewHolder.tagMemoTexts[1].setVisibility(View.GONE);
					viewHolder.tagMemoTexts[2].setVisibility(View.GONE);
					
					// The coin amount is applied to the hotel before its tag memo list is read.
					if(coinAmount != null) {
						hotel.setCoinPrice(coinAmount);
					}
					ArrayList<String> tagMemos = hotel.getTagMemoList();
					// Memos are shown in order and the loop stops after slot index 2, so at most
					// three appear. With five memos, indexes 0 to 2 are shown and the loop breaks
					// at j = 2.
					for(int j=0; j<tagMemos.size(); j++) {
						viewHolder.tagMemoTexts[j].setText(tagMemos.get(j));
						viewHolder.tagMemoTexts[j].setVisibility(View.VISIBLE);
						if(j > 1) {
							break;
							
						}
					}
					
					String url = "http://img.lodging.example/uploads/" + hotel.getHorizonImage();
					Glide.with(context)
						.load(url)
						.crossFade()
						.fitCenter()
						.into(viewHolder.hotelImage);
					
					// Marquee scrolling runs only on a selected single-line text view, and a
					// repeat limit of -1 repeats it without end.
					viewHolder.messageText.setHorizontallyScrolling(true);
					viewHolder.messageText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					viewHolder.messageText.setSelected(true);
					viewHolder.messageText.setSingleLine(true);
					viewHolder.messageText.setMarqueeRepeatLimit(-1);
					
					if(hotel.isRocketCheckin()) {
						viewHolder.rocketTagLayout.setVisibility(View.VISIBLE);
						SpannableString spannableString = new SpannableString(context.getString(R.string.seos_service_title) + " ");
						spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), 0);
				     	spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannableString.length(), 0);
				     	viewHolder.rocketTagText.setText(spannableString);
				     	
					} else {
						viewHolder.rocketTagLayout.setVisibility(View.GONE);
						
					}
				}
			}
		}
		return view;
	}
	
	/**
	 * Copies the new hotels into the existing list, swaps the coin amount and redraws; items must
	 * not be null.
	 */
	public void setItems(ArrayList<Hotel2> items, CoinAmount coinAmount) {
		this.items.clear();
		this.items.addAll(items);
		this.coinAmount = coinAmount;
		
		notifyDataSetChanged();
	}
	
	public void setLocateItemListener(AdapterView.OnItemClickListener listener) {
		locateItemListener = listener;
	}
	
	public void setOptionClickListener(View.OnClickListener listener) {
		optionClickListener = listener;
	}
	
	/**
	 * Reapplies the marquee settings 300 ms after the call. The tag is read when the runnable
	 * runs, so it only touches a view that still holds a RocketViewHolder. Null views are ignored.
	 */
	public void startMarquee(final View view) {
		if(view != null) {
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					Object tag = view.getTag();
					if(tag != null && tag instanceof RocketViewHolder) {
						RocketViewHolder viewHolder = (RocketViewHolder) tag;
						viewHolder.messageText.setHorizontallyScrolling(true);
						viewHolder.messageText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
						viewHolder.messageText.setSelected(true);
						viewHolder.messageText.setSingleLine(true);
						viewHolder.messageText.setMarqueeRepeatLimit(-1);
					}
				}
			}, 300);
		}
	}
	
	/**
	 * Child views of one row, found once at inflation and kept as that row's tag.
	 */
	private class RocketViewHolder {
		private TextView messageText;
		private TextView nameText;
		private TextView addressText;
		private TextView discountRatioText;
		
		private TextView priceText;
		private TextView[] tagMemoTexts;
		
		private ImageView hotelImage;
		private ImageView soldOutImage;
		private ImageView sampleImage;
		
		private View informationLayout;
		private View rocketTagLayout;
		private TextView rocketTagText;
		
		private View messageLayout;
		private View contentsLayout;
		
	}
}
