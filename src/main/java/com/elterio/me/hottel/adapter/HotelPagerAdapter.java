/*
 * Pages nearby hotels in a ViewPager, one card per hotel. instantiateItem inflates a card, fills
 * it from the hotel at that position, wires the shared click listener and adds the card to the
 * container. destroyItem removes the card, and isViewFromObject compares by identity because the
 * card view itself is the page key. The distance and ETA setters write into the hotel objects, so
 * new values show on cards instantiated afterwards.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.Hotel2;

import java.util.ArrayList;

import me.elterio.textviewcustom.TextViewCustom;

public class HotelPagerAdapter extends PagerAdapter {

	private Context context;
	private ArrayList<Hotel2> hotels;
	private View.OnClickListener clickListener;

	public HotelPagerAdapter(Context context, ArrayList<Hotel2> hotels) {
		super();
		this.context = context;
		this.hotels = hotels;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return hotels == null ? 0 : hotels.size();
	}

	public float getHotelDistance(int position) {
		return hotels.get(position).getDistance();
	}

	public Hotel2 getItem(int position) {
		// An empty or null list gives null; a position past the end of a non-empty list throws.
		return hotels != null && hotels.size() > 0 ? hotels.get(position)
				: null;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_nearby_hotel_map, container, false);
		if (hotels != null) {
			// Tags the card "pos" plus its position, for example "pos2" for the third hotel, so a
			// card can be found with findViewWithTag.
			view.setTag("pos" + position);

			Hotel2 hotel = hotels.get(position);

			TextViewCustom nameText = (TextViewCustom) view
					.findViewById(R.id.textview_hotel);
			TextViewCustom distanceTex = (TextViewCustom) view
					.findViewById(R.id.textview_distance);
			TextViewCustom etaText = (TextViewCustom) view
					.findViewById(R.id.textview_time_car);
			TextViewCustom percentText = (TextViewCustom) view
					.findViewById(R.id.textview_percent);
			TextViewCustom priceText = (TextViewCustom) view
					.findViewById(R.id.textview_price);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.imageview);
			View hotelLayout = view.findViewById(R.id.layout_map_hotel);
			// The listener is read when the card is built, so setOnClickListener must be called
			// before pages are instantiated for them to react.
			hotelLayout.setOnClickListener(clickListener);

			nameText.setText(hotel.getName());
			percentText.setText(String.format(
					context.getString(R.string.hotel_discount_ratio),
					hotel.getDiscountRatio()));
			priceText.setText(String.format(
					context.getString(R.string.hotel_price_unit),
					hotel.getPrice()));

			// Distance and drive time are filled only when positive; otherwise the text views keep
			// what the layout sets.
			if (hotel.getDistance() > 0) {
				distanceTex.setText(String.format(
						context.getString(R.string.total_distance),
						hotel.getDistance()));
			}
			if (hotel.getETAbyCar() > 0) {
				etaText.setText(String.format(
						context.getString(R.string.eta_minutes),
						hotel.getETAbyCar()));
			}
			// Glide loads the hotel's horizontal image, its file name appended to a fixed upload
			// path, into the card asynchronously.
			Glide.with(context)
					.load("http://img.example/uploads/" + hotel.getHorizonImage()).crossFade()
					.fitCenter().into(imageView);
			// With a null list the card is returned without being added to the container.
			container.addView(view);
		}
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (object == view);
	}

	public void setHotelDistance(int position, float distance) {
		hotels.get(position).setDistance(distance);
	}

	public void setHotelETACar(int position, int time) {
		hotels.get(position).setETAbyCar(time);
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.clickListener = onClickListener;
	}
}
