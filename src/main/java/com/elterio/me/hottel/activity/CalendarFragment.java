/*
 * Shows one month as a seven-column day grid beneath a weekday header, built from date strings
 * passed in the fragment arguments. onViewCreated parses those strings into the four Date fields
 * and hands them, with stayDays, to CalendarAdapter. A tapped day cell is read from its
 * CalendarDay tag and its date is reported to the host activity through DateSelectedListener.
 * updateDate later replaces the check-in date and stay length in the same adapter, so it can only
 * be called after the view has been created.
 */
package com.elterio.me.hottel.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.CalendarAdapter;
import com.elterio.me.hottel.adapter.WeekdayAdapter;
import com.elterio.me.hottel.callback.DateSelectedListener;
import com.elterio.me.hottel.data.CalendarDay;
import com.elterio.me.hottel.widget.GridSpacingItemDecoration;

import java.util.Date;

public class CalendarFragment extends Fragment {

    private TextView monthText;
    private GridView weekdayGridView;
    private RecyclerView recyclerView;

    private CalendarAdapter calendarAdapter;

    /**
     * Each date is null when its argument key was absent, and the adapter receives it as it is.
     */
    private Date currentDate, checkinDate, minimumDate, maximumDate;
    private int stayDays;

    private DateSelectedListener dateSelectionListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement DateSelectedListener; if the cast fails, the
            // exception is only printed and dateSelectionListener stays null.
            dateSelectionListener = (DateSelectedListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calenadar_v2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getArguments() must be non-null here, because its result is read without a check. The
        // keys are month, checkin, minimum and maximum as strings, and stay as an int that
        // defaults to 1 when missing.
        Bundle args = getArguments();

        String currentDay = args.getString("month", null);
        String checkinDay = args.getString("checkin", null);
        String minimumDay = args.getString("minimum", null);
        String maximumDay = args.getString("maximum", null);
        stayDays = args.getInt("stay", 1);

        if (currentDay != null) {
            currentDate = HottelUtil.getReservationDate(currentDay);
            Log.d("test", "currentDate: " + currentDate.toString());
        } else {
            currentDate = null;
        }
        if (checkinDay != null) {
            checkinDate = HottelUtil.getReservationDate(checkinDay);
            Log.d("test", "checkinDate: " + checkinDate.toString());
        } else {
            checkinDate = null;
        }

        if (minimumDay != null) {
            minimumDate = HottelUtil.getReservationDate(minimumDay);
            Log.d("test", "minimumDate: " + minimumDate.toString());
        } else {
            minimumDate = null;
        }

        if (maximumDay != null) {
            maximumDate = HottelUtil.getReservationDate(maximumDay);
            Log.d("test", "maximumDate: " + maximumDate.toString());
        } else {
            maximumDate = null;
        }

        monthText = (TextView) view.findViewById(R.id.textview_month);
        monthText.setText(HottelUtil.getYearMonthFormat(currentDate));

        weekdayGridView = (GridView) view.findViewById(R.id.weekday_gridview);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_grid);

        WeekdayAdapter weekdayAdapter = new WeekdayAdapter(getActivity());
        weekdayGridView.setAdapter(weekdayAdapter);

        // Size the weekday grid to fit all of its rows
        int totalHeight = 0;
        // The row count is the item count divided by seven and rounded, and each row adds one
        // measured height of the grid: for 7 items the loop runs once, and for 14 it runs twice.
        for(int i =0; i < Math
                .round(weekdayAdapter.getCount() / 7.000000000000000000d); i++){
            weekdayGridView.measure(0, 0);
            totalHeight += weekdayGridView.getMeasuredHeight();

        }

        // Fixing the grid's height to the sum of its rows lets it show every row without scrolling
        // itself.
        ViewGroup.LayoutParams esp = weekdayGridView.getLayoutParams();
        esp.height = totalHeight;
        weekdayGridView.setLayoutParams(esp);

        // Seven columns, one per weekday, line up with the header grid.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 7);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.height_divider), 7));

        calendarAdapter = new CalendarAdapter(dayClickListener, currentDate, checkinDate, minimumDate, maximumDate, stayDays);
        recyclerView.setAdapter(calendarAdapter);

        // Scrolling is left to the enclosing layout rather than the calendar grid.
        recyclerView.setNestedScrollingEnabled(false);

    }

    private View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only views with id layout_date that carry a CalendarDay tag report a date; any other
            // click is ignored.
            switch (view.getId()) {
                case R.id.layout_date:
                    CalendarDay day = (CalendarDay) view.getTag();
                    if (day != null) {
                        dateSelectionListener.dateSelectedListener(day.getDate());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Keeps currentDate, minimumDate and maximumDate from the arguments and swaps only the
     * check-in date and stay length before passing all five values to the adapter. calendarAdapter
     * is set in onViewCreated, so this must not run earlier.
     */
    public void updateDate(String checkin, int stays) {
        stayDays = stays;
        checkinDate = HottelUtil.getReservationDate(checkin);
        calendarAdapter.setDate(currentDate, checkinDate, minimumDate, maximumDate, stayDays);
    }


}
