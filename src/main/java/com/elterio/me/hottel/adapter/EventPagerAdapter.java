/*
 * Pages promotional banners in a ViewPager. Each page inflates a card, loads the promo image with
 * Glide, and tags the card with its PromoLink so one shared click listener can tell which
 * promotion was tapped. The item list is copied at construction, so later changes to the caller's
 * list are not seen here.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.PromoLink;

import java.util.ArrayList;

public class EventPagerAdapter extends PagerAdapter {

    private Context context;
    private View.OnClickListener clickListener;
    private ArrayList<PromoLink> items = new ArrayList<>();

    public EventPagerAdapter(Context context, ArrayList<PromoLink> items) {
        this.context = context;

        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : this.items.size();
    }

    public PromoLink getItem(int position) {
        return items.get(position);
    }

    @Override
    public float getPageWidth(int position) {
        return super.getPageWidth(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_event_raw, container, false);
        // The page view remembers its position, while the card inside it carries the data item.
        view.setTag(position);

        final PromoLink item = this.items.get(position);
        View cardLayout = view.findViewById(R.id.layout_banner_card);
        TextView titleView = (TextView) view.findViewById(R.id.textview_title);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageview_banner);

        cardLayout.setTag(item);
        // The listener is read when the page is built, so setOnClickListener has to be called
        // before pages are instantiated; pages already created keep the listener they got.
        cardLayout.setOnClickListener(this.clickListener);

        Glide.with(context)
                .load(item.getImageUrl())
                .crossFade()
                .centerCrop()
                .into(imageView);

        // The pager expects instantiateItem to attach the page to the container itself.
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough, and destroyItem removes that same view.
        return object == view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
