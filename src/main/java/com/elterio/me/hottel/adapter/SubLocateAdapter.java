/*
 * Shows Post entries as fixed-height rows from view_sub_locate. The adapter copies the given list
 * and adds one default Post when the count is odd, so the count is always even. getView reuses the
 * SubLocateViewHolder, draws a blank bordered cell for posts without a tag, and fills text,
 * caption and tags for the rest. The adapter's own tag string is attached to each filled caption
 * view.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.Post;

import java.util.ArrayList;
import java.util.Calendar;

import me.elterio.textviewcustom.TextViewCustom;

public class SubLocateAdapter extends BaseAdapter {

    private Context context;
    private String tag;
    /**
     * Holds its own copy of the posts, so changes to the caller's list after construction are not
     * shown.
     */
    private ArrayList<Post> items = new ArrayList<Post>();

    private Calendar calendar;
    protected int itemHeight;

    public SubLocateAdapter(Context context, String tag, ArrayList<Post> items) {
        this.context = context;
        this.tag = tag;

        this.items.clear();

        this.items.addAll(items);
        // pad to an even count with an empty item
        if(this.items.size() % 2 != 0) {
            this.items.add(new Post());
        }

        this.calendar = Calendar.getInstance();

        // Read once here and applied as the height of every row this adapter inflates.
        itemHeight = this.context.getResources().getDimensionPixelSize(R.dimen.item_sub_locate_height);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        SubLocateViewHolder viewHolder;
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater)this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent drops the root's XML layout params, so explicit
            // AbsListView params with full width and itemHeight are set instead.
            view = inflater.inflate(R.layout.view_sub_locate, null);
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    itemHeight));

            viewHolder = new SubLocateViewHolder();
            viewHolder.layout = view.findViewById(R.id.layout_sublocate_view);
            viewHolder.mark = (ImageView) view.findViewById(R.id.mark);
            viewHolder.weatherIcon = (ImageView) view.findViewById(R.id.icon_weather);
            viewHolder.locateText = (TextViewCustom) view.findViewById(R.id.locate_text);
            viewHolder.locateCaption = (TextViewCustom) view.findViewById(R.id.locate_caption);
            view.setTag(viewHolder);
        } else {
            viewHolder = (SubLocateViewHolder)view.getTag();
        }

        Post data = items.get(i);
        // A post without a tag becomes an empty cell: both texts are cleared, the text view's tag
        // is nulled, the mark is hidden and the plain border background is used.
        if (data.getTag() == null) {
            viewHolder.locateCaption.setText("");
            viewHolder.locateText.setText("");
            viewHolder.locateText.setTag(null);
            viewHolder.mark.setVisibility(View.GONE);
            viewHolder.layout.setBackgroundResource(R.drawable.location_item_border);
        } else {
            viewHolder.locateText.setText(data.getText());
            // The text view carries the post's own tag while the caption carries the adapter's
            // tag, so code holding these views can read both values.
            viewHolder.locateText.setTag(data.getTag());
            // A null caption hides the caption view; any other value makes it visible again, which
            // matters when the row is recycled.
            if(data.getCaption() == null) {
                viewHolder.locateCaption.setVisibility(View.GONE);
            } else {
                viewHolder.locateCaption.setVisibility(View.VISIBLE);
                viewHolder.locateCaption.setText(data.getCaption());
            }
            viewHolder.locateCaption.setTag(this.tag);
            viewHolder.layout.setBackgroundResource(R.drawable.location_list_selector);
        }

        return view;
    }

    private class SubLocateViewHolder {
        private View layout;
        private ImageView mark;
        private ImageView weatherIcon;
        private TextView locateText;
        private TextView locateCaption;
    }
}
