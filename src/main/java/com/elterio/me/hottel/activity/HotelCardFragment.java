/*
 * Shows one hotel as a card with its name, discount, price and image. The hotel arrives as JSON
 * text in the "hotel_body" argument. onCreateView binds the views and then parses that JSON
 * through selectHotel, which fills the views. The host context supplies two callbacks: one gets
 * the hotel id when the card is tapped, and the other gets error code 2 when there is no hotel
 * data.
 */
package com.elterio.me.hottel.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.callback.DataErrorListener;
import com.elterio.me.hottel.callback.ItemSelectedListener;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.Hotel2;

public class HotelCardFragment extends Fragment {
    private Hotel2 hotel;

    // UI Components.
    private ImageView imageView;
    private TextView nameView;
    private TextView discountView;
    private TextView priceView;

    private DataErrorListener errorListener;
    private ItemSelectedListener selectListener;

    /**
     * Must run after onCreateView has bound the views. A null hotel is reported through the error
     * callback with code 2 instead of being drawn.
     */
    private void updateViews() {
        if (hotel == null) {
            errorListener.dataErrorListener(2);

        } else {
            nameView.setText(hotel.getName());

            long value = 0;
            long discountRatio =  hotel.getDiscountRatio();
            // A negative discount ratio is shown as 0, so -5 displays as 0 and 15 displays as 15.
            if (hotel.getDiscountRatio() >=0)
                value = discountRatio;
            discountView.setText(getString(R.string.hotel_discount_ratio, value));
            priceView.setText(getString(R.string.hotel_price_unit, hotel.getPrice()));

            // The image path is the fixed upload base plus the hotel's horizon image name. Glide
            // fades the image in and fits it inside the ImageView.
            Glide.with(getContext())
                    .load("http://img.travelapp.example/uploads/" + hotel.getHorizonImage())
                    .crossFade()
                    .fitCenter()
                    .into(imageView);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The two casts run in order, so a context that is not an ItemSelectedListener leaves
            // both listeners null. The exception is only printed.
            selectListener = (ItemSelectedListener) context;
            errorListener = (DataErrorListener) context;

        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_simple_hotel, container, false);

        imageView = (ImageView) rootView.findViewById(R.id.imageview);
        nameView = (TextView) rootView.findViewById(R.id.textview_name);
        discountView = (TextView) rootView.findViewById(R.id.textview_discount_ratio);
        priceView = (TextView) rootView.findViewById(R.id.textview_price);

        View cardView = rootView.findViewById(R.id.layout_hotel_card);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before a hotel has been parsed are ignored.
                if (hotel != null) {
                    selectListener.itemSelectedListener(hotel.getId());
                }
            }
        });

        // getArguments() must be non-null here. A missing "hotel_body" key gives null, which
        // selectHotel reports as error 2.
        Bundle bundle = getArguments();
        selectHotel(bundle.getString("hotel_body", null));

        return rootView;
    }

    // Control method.
    public void selectHotel(String hotelId) {
        // The argument is the hotel's JSON text, not an id. It is parsed with the shared Gson from
        // HottelServerApi.
        if (hotelId != null) {
            // Get hotel information.
            Gson gson = HottelServerApi.getGson();
            hotel = gson.fromJson(hotelId, Hotel2.class);
            updateViews();

        } else {
            errorListener.dataErrorListener(2);
        }
    }
}
