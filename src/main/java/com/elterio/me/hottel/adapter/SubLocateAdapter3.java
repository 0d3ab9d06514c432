/*
 * Supplies the cells of the two-column sub-area grid used by CategoryAdapter. The constructor
 * copies the LocationCategory list and pads it to an even length with an empty entry. getView then
 * draws entries without a category as blank bordered cells, and the others with the text and tag
 * of their first post. Each cell is inflated with the same fixed height from resources.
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
import com.elterio.me.hottel.server.LocationCategory;
import com.elterio.me.hottel.server.Post;

import java.util.ArrayList;
import java.util.Calendar;

import me.elterio.textviewcustom.TextViewCustom;

public class SubLocateAdapter3 extends BaseAdapter {

    private String area;
    private Context context;
    private Calendar calendar;

    private ArrayList<LocationCategory> items = new ArrayList<LocationCategory>();

    private int[] weatherIconIds = {0,
            R.string.weather_sunny,
            R.string.weather_cloudy,
            R.string.weather_rainy,
            R.string.weather_snowy
    };
    protected int itemHeight;

    public SubLocateAdapter3(Context context, String area, ArrayList<LocationCategory> items) {
        this.context = context;
        this.area = area;

        this.items.clear();
        this.items.addAll(items);

        // Pad to an even count so the two-column grid fills its last row
        if(this.items.size() % 2 != 0) this.items.add(new LocationCategory());

        calendar = Calendar.getInstance();
        // Fixed cell height in pixels, applied to every inflated cell.
        this.itemHeight = this.context.getResources().getDimensionPixelSize(R.dimen.item_sub_locate_height);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LocateViewHolder holder = null;
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_foreign_sub_locate, null);
            // Inflating with no parent leaves the cell without layout parameters, so AbsListView
            // parameters with full width and the fixed height are set here for the grid.
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));

            holder = new LocateViewHolder();

            holder.rootView = convertView.findViewById(R.id.layout_sublocate_view);
            holder.markView = (ImageView) convertView.findViewById(R.id.mark);
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon_weather);
            holder.textView = (TextViewCustom) convertView.findViewById(R.id.locate_text);
            holder.captionView = (TextViewCustom) convertView.findViewById(R.id.locate_caption);
            // The caption is hidden once, at creation; binding only updates its tag.
            holder.captionView.setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            // Reused cells return the holder stored in their tag when they were created.
            holder = (LocateViewHolder) convertView.getTag();
        }

        final LocationCategory category = this.items.get(position);
        // Entries with no category, such as the padding item, become empty bordered cells, with
        // their text and tag cleared and the mark hidden.
        if(category.getCategory() == null) {
            holder.textView.setText("");
            holder.textView.setTag(null);
            holder.markView.setVisibility(View.GONE);

            holder.rootView.setBackgroundResource(R.drawable.location_item_border);
        } else {
            ArrayList<Post> groups = category.getGroups();
            if (groups != null) {
                // Only the first post of the group list is shown. Its tag is stored on the text
                // view, and the caption view is tagged with the area name from the constructor.
                holder.textView.setText(groups.get(0).getText());
                holder.textView.setTag(groups.get(0).getTag());
                holder.captionView.setTag(area);
            } else {
                holder.textView.setText("");
                holder.textView.setTag(null);
            }

            // Real entries get the selector background, while blank ones get the plain border.
            holder.rootView.setBackgroundResource(R.drawable.location_list_selector);
        }

        return convertView;
    }

    private class LocateViewHolder {
        private View rootView;
        private ImageView markView;
        private ImageView iconView;
        private TextView textView;
        private TextView captionView;
    }
}
