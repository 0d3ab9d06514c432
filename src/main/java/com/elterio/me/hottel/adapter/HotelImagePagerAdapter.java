/*
 * Pages a hotel's photos at full width in a ViewPager. The URL list is taken once from the
 * per-hotel HotelImageCache when the adapter is built. Each page loads its URL with Glide, decoded
 * to the screen width and a fixed height from resources, then center-cropped. Every photo shares
 * the click listener given to the constructor.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.data.HotelImageCache;

import java.util.ArrayList;

public class HotelImagePagerAdapter extends PagerAdapter {

    private Context context;
    private View.OnClickListener clickListener;

    private HotelImageCache hotelImages;
    private ArrayList<String> imageUrls = new ArrayList<>();

    private int imageWidth;
    private int imageHeight;


    public HotelImagePagerAdapter(Context context, String id, View.OnClickListener listener) {
        this.context = context;
        this.clickListener = listener;

        this.hotelImages = HotelImageCache.getInstance(this.context, id);
        // The URLs are copied here, so later changes to the cache's list do not reach this
        // adapter.
        this.imageUrls.addAll(hotelImages.mImageList);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        // Display width in pixels, so each decoded photo matches the screen width.
        this.imageWidth = dm.widthPixels;
        this.imageHeight = this.context.getResources().getDimensionPixelSize(R.dimen.height_transition_image);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return (this.imageUrls == null) ? 0 : this.imageUrls.size();
    }

    @Override
    public float getPageWidth(int position) {
        return super.getPageWidth(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.view_hotel_image_raw, container, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.layout_hotel_image);
        imageView.setOnClickListener(this.clickListener);

        Glide.with(this.context)
                .load(this.imageUrls.get(position))
                .placeholder(R.drawable.img_loading_photo_large)
                .override(this.imageWidth, this.imageHeight)
                .centerCrop()
                .crossFade()
                .into(imageView);

        // Pages are attached to the container here rather than by the pager.
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key is its own view, as returned from instantiateItem and removed again in
        // destroyItem.
        return object == view;
    }
}
