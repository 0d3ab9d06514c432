/*
 * Loads one hotel's detail for the search date and fills the page once it arrives. The response
 * handler stores the detail and the image list in the hotel's HotelImageCache and builds the Hotel
 * record that later screens receive as JSON. It then attaches the image pager, the tag list and
 * the review fragment. Share, reserve and image taps all go through onClick, which waits until the
 * cache holds the detail and then starts the next screen with the incoming extras plus the hotel's
 * name and record.
 */
package com.elterio.me.hottel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.Hotel;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.HotelImagePagerAdapter;
import com.elterio.me.hottel.adapter.RoomOptionAdapter;
import com.elterio.me.hottel.data.HotelImageCache;
import com.elterio.me.hottel.server.GsonRequest;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.server.HotelDetail;
import com.elterio.me.hottel.server.HottelServerApi;

import java.util.HashMap;

/**
 * The hotel page: fetches the hotel's detail for the dates (getUrlHotelDetail), keeps it in the hotel's
 * HotelImageCache for RoomTypeActivity, ReviewFragment and DialogShare, and shows its images, tags and
 * reviews. The images open DetailImageActivity, share opens DialogShare, reserve opens RoomTypeActivity.
 */
public class HotelDetailActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read from the launching intent; the same id keys the request, the cache and the review
     * fragment.
     */
    private String hotelId;
    /**
     * Stays null until the detail response arrives.
     */
    private Hotel purchaseDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_detail);
        hotelId = getIntent().getStringExtra("hotel_id");
        findViewById(R.id.button_share).setOnClickListener(this);
        findViewById(R.id.button_reserve).setOnClickListener(this);

        HashMap<String, String> params = new HashMap<>();
        params.put("hotel_id", hotelId);
        // The check-in date extra is sent as the datenum parameter.
        params.put("datenum", getIntent().getStringExtra("search_checkin_date"));
        GlobalApplication.getInstance().addToRequestQueue(new GsonRequest<>(Request.Method.GET, HottelServerApi.getUrlHotelDetail(),
                HotelDetail.class, HottelUtil.checkHashMapParams(params), null, null, new Response.Listener<HotelDetail>() {
            @Override
            public void onResponse(HotelDetail detail) {
                showDetail(detail);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(HotelDetailActivity.this, R.string.error_network, Toast.LENGTH_SHORT).show();
            }
        }), HottelServerApi.getTagHotelDetail());
    }

    private void showDetail(HotelDetail detail) {
        Hotel2 hotel = detail.getHotel();
        HotelImageCache cache = HotelImageCache.getInstance(this, hotelId);
        cache.mHotelDetail = detail;
        // Cleared before the loop so that a second load of the same hotel doesn't repeat its
        // images.
        cache.mImageList.clear();
        for (String image : hotel.getImageList()) {
            cache.addImage(image, null);
        }
        // The record carried to later screens under "ga_purchage_detail"; PaymentWebViewActivity
        // reads it back once a payment page reports paid.
        purchaseDetail = new Hotel("detail", getIntent().getStringExtra("ga_from_type"), String.valueOf(hotel.getHotelCategory()),
                getIntent().getStringExtra("ga_from_locate_detail"), hotel.getId(), hotel.getName(), hotel.getAddress(),
                detail.getLowestPrice(), detail.getLowestDiscountRatio());
        ((TextView) findViewById(R.id.textview_hotel_name)).setText(hotel.getName());
        ((ViewPager) findViewById(R.id.viewpager_image)).setAdapter(new HotelImagePagerAdapter(this, hotelId, this));
        ((ListView) findViewById(R.id.listview_option)).setAdapter(new RoomOptionAdapter(this, hotel.getTagIconsList()));
        ReviewFragment reviews = new ReviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("hotel_id", hotelId);
        reviews.setArguments(bundle);
        // The response can arrive after the activity has saved its state, and at that point a
        // plain commit would throw an IllegalStateException.
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_review, reviews).commitAllowingStateLoss();
    }

    private Intent withHotel(Class<?> target) {
        // putExtras copies every incoming extra, such as the search dates, before the name and the
        // JSON record are added; when there is no record yet, the name extra is null.
        return new Intent(this, target).putExtras(getIntent()).putExtra("hotel_name", purchaseDetail == null ? null : purchaseDetail.getName())
                .putExtra("ga_purchage_detail", HottelServerApi.getGson().toJson(purchaseDetail));
    }

    @Override
    public void onClick(View v) {
        // Ignores every tap while the hotel's cache has no detail, because the screens started
        // here read the detail from that cache.
        if (HotelImageCache.getInstance(this, hotelId).mHotelDetail == null) return;
        if (v.getId() == R.id.button_share) {
            startActivity(withHotel(DialogShare.class));
        } else if (v.getId() == R.id.button_reserve) {
            startActivity(withHotel(RoomTypeActivity.class));
        } else {
            // Any other view is an image page, whose pager adapter was given this activity as its
            // listener.
            startActivity(withHotel(DetailImageActivity.class));
        }
    }
}
