/*
 * Supplies seven weekday labels for a grid header, taking short names from the default locale and
 * colouring the two weekend ends.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormatSymbols;

/** The calendar's weekday header: seven cells, Sunday first, in the device's language. */
public class WeekdayAdapter extends BaseAdapter {
    private final Context context;
    /**
     * getShortWeekdays is indexed by Calendar's day constants, Sunday at 1 through Saturday at 7,
     * with index 0 unused, so positions 0 to 6 read names[position + 1].
     */
    private final String[] names = DateFormatSymbols.getInstance().getShortWeekdays();

    public WeekdayAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return 7;
    }

    @Override
    public Object getItem(int position) {
        return names[position + 1];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as is; gravity, text and colour are set again every time so
        // none of its old state is left.
        TextView view = convertView == null ? new TextView(context) : (TextView) convertView;
        view.setGravity(Gravity.CENTER);
        view.setText(names[position + 1]);
        // Sunday red, Saturday blue, as on the calendar's day cells.
        view.setTextColor(position == 0 ? Color.RED : position == 6 ? Color.BLUE : Color.DKGRAY);
        return view;
    }
}
