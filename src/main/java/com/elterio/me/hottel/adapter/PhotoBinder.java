/*
 * Binds a list of image URLs into item_detail_image cards. Each card gets a title looked up by URL
 * in titleMap and a picture loaded with Glide. Data arrives either through addAll, which appends
 * URLs and replaces the title map, or through addExtra, which swaps in the list and map held by a
 * HotelImageCache for a hotel id. Each change notifies the host. context is only assigned in
 * newViewHolder, so addExtra and bindViewHolder both rely on a view holder having been created
 * first.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.data.HotelImageCache;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Binder showing a list of hotel photos with their titles.
 */
public class PhotoBinder extends
        BaseBinderAdapter<PhotoBinder.PhotoViewHolder> {

    private ArrayList<String> imageList = new ArrayList<>();
    private HashMap<String, String> titleMap = new HashMap<>();
    private Context context;

    private int screenWidth;
    private int smallImageHeight;

    private HashMap<String, Bitmap> bitmapCache = new HashMap<>();

    private HotelImageCache hotelData;

    public PhotoBinder(BinderAdapterHost host) {
        super(host);
    }

    public void addAll(ArrayList<String> list, HashMap<String, String>titles) {
        this.imageList.addAll(list);
        // URLs are appended but the title map is replaced outright, so titles passed in earlier
        // calls are no longer found.
        this.titleMap = titles;
        notifyBinderDataSetChanged();
    }

    public void addExtra(String hotelId) {
        hotelData = HotelImageCache.getInstance(this.context, hotelId);
        // After this call imageList and titleMap are the cache's own objects, so a later clear()
        // or addAll() also changes the lists held by that cache.
        this.imageList = hotelData.mImageList;
        this.titleMap = hotelData.mTitleMap;
        notifyBinderDataSetChanged();
    }

    @Override
    public void bindViewHolder(PhotoViewHolder viewHolder, int i) {
        if(imageList != null) {
            String url = imageList.get(i);
            String title = titleMap.get(url);

            // The spacer view is hidden only on the last card; for example, with four images
            // positions 0 to 2 show it and position 3 hides it.
            viewHolder.emptyView.setVisibility(imageList.size()-1 == i ? View.GONE : View.VISIBLE);

            // A URL with no entry in titleMap falls back to the title_event string.
            if(title != null)
                viewHolder.titleText.setText(title);
            else
                viewHolder.titleText.setText(R.string.title_event);

            // Shows the loading placeholder until the image arrives, then cross-fades it in,
            // scaled with fitCenter.
            Glide.with(this.context)
                    .load(imageList.get(i))
                    .placeholder(R.drawable.img_loading_photo_card)
                    .crossFade()
                    .fitCenter()
                    .into(viewHolder.image);
        }
    }

    public void clear() {
        this.imageList.clear();
        notifyBinderDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return imageList.size();
    }

    @Override
    public PhotoViewHolder newViewHolder(ViewGroup viewGroup, int i) {
        // Captures the parent's Context for later Glide calls and the cache lookup. It also reads
        // the screen width and the small image height again each time a holder is created.
        this.context = viewGroup.getContext();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.context
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        smallImageHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.height_transition_image_small);

        View view = LayoutInflater.from(this.context)
                .inflate(R.layout.item_detail_image, viewGroup, false);

        return new PhotoViewHolder(view);
    }

    /**
     * Caches the title, image and spacer views so that binding does no view lookups.
     */
    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        ImageView image;
        View emptyView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView)itemView.findViewById(R.id.textview_name);
            image = (ImageView)itemView.findViewById(R.id.imageview_hotel);
            emptyView = itemView.findViewById(R.id.emptyview);
        }
    }
}
