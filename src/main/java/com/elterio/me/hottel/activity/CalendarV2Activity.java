/*
 * Lets the user pick a check-in day and a stay of one to seven nights, then hands both dates back
 * to the calling screen. onCreate wires up the toolbar, the seven stay buttons and the confirm
 * layer. addMonthFragments then builds one CalendarFragment per month between today and maxDate.
 * dateSelectedListener, the DateSelectedListener callback, computes checkout as check-in plus
 * stay. It refuses any checkout past maxDate, and on success pushes the check-in and stay to every
 * month fragment. stayClickListener changes the stay and replays the current check-in through that
 * same method, and the confirm layer returns a result only once both dates are set.
 */
package com.elterio.me.hottel.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.callback.DateSelectedListener;
import com.elterio.me.hottel.widget.ViewIdGenerator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarV2Activity extends AppCompatActivity implements DateSelectedListener{

    private Toolbar toolbar;
    /**
     * Prefix for fragment tags: the fragment at index i is registered as this string plus i, so a
     * restored copy can be found and replaced.
     */
    private final String fragmentTag = "calendarFragment";
    /**
     * Kept in month order, with index 0 as the current month; every entry gets updateDate on each
     * accepted selection.
     */
    private ArrayList<CalendarFragment> monthFragments = new ArrayList<>();
    /**
     * The seven stay buttons; position k holds the view tagged k+1, which is the number of nights
     * it stands for.
     */
    private ArrayList<View> stayViews = new ArrayList<>();
    private int maxDays;
    /**
     * Nights from check-in to checkout; it starts from the "calendar_stay" extra (default 1) and
     * is changed by the stay buttons.
     */
    private int stay;
    private View selectionLayer;
    private TextView selectedText;
    private TextView checkinText;
    private TextView checkoutText;
    private TextView stayText;

    /**
     * Midnight of the last day a checkout may fall on; any selection whose checkout is later is
     * refused.
     */
    private Date maxDate;
    /**
     * Both stay null until the first accepted selection, and the confirm layer ignores taps while
     * either is null.
     */
    private Date checkinDate = null;
    private Date checkoutDate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);
        setContentView(R.layout.activity_calendar_v2);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.btn_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.calendar_title);
        stayViews.add(findViewById(R.id.layout_stay_1));
        stayViews.add(findViewById(R.id.layout_stay_2));
        stayViews.add(findViewById(R.id.layout_stay_3));
        stayViews.add(findViewById(R.id.layout_stay_4));
        stayViews.add(findViewById(R.id.layout_stay_5));
        stayViews.add(findViewById(R.id.layout_stay_6));
        stayViews.add(findViewById(R.id.layout_stay_7));
        int index = 0;
        for(View view : stayViews) {
            // Tags run 1..7 in list order, and the click handler reads the tag as the stay length,
            // so list order must match the layouts.
            view.setTag(++index);
            view.setOnClickListener(stayClickListener);
        }
        stayViews.get(0).setSelected(true);

        stay = getIntent().getIntExtra("calendar_stay", 1);
        maxDays = HottelUtil.getPreference().getIntPreferences("calendar_max_date", 60);
        // With the default preference of 60 this gives 61, so maxDate below falls 61 days after
        // today.
        maxDays++;
        selectionLayer = findViewById(R.id.layer_btn_selected);
        // The confirm layer shares the stay buttons' listener; the switch on view id tells them
        // apart.
        selectionLayer.setOnClickListener(stayClickListener);
        selectedText = (TextView) findViewById(R.id.textview_selected);

        checkinText = (TextView) findViewById(R.id.checkin_text);
        checkoutText = (TextView) findViewById(R.id.checkout_text);
        stayText = (TextView) findViewById(R.id.stay_text);

        // The check-in and checkout labels start grey and turn black once dateSelectedListener
        // accepts a date.
        checkinText.setTextColor(getResources().getColor(R.color.cold4cece));
        checkoutText.setTextColor(getResources().getColor(R.color.cold4cece));

        addMonthFragments();
    }

    /**
     * Works out maxDate and the span of months, then in one transaction adds a fragment per month,
     * each in its own RelativeLayout, passing the month, both bounds and the stay. Example: today
     * is 10 Jan and maxDays is 61, so maxDate is 12 Mar and three fragments are made (Jan, Feb,
     * Mar). From 15 Nov the same span gives (1*12)+(1-11)=2, which yields Nov, Dec and Jan.
     */
    private void addMonthFragments() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_fragment);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Calendar calendar = HottelUtil.getToday();
        int minYear = calendar.get(Calendar.YEAR);
        int minMonth = calendar.get(Calendar.MONTH) + 1;
        // Taken before calendar is moved forward; getTime returns a separate Date, so later
        // changes to calendar leave it alone.
        Date minimumDate = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, maxDays);
        // Clears the time of day so maxDate is midnight, matching the midnight checkout dates it
        // is compared with later.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int maxYear = calendar.get(Calendar.YEAR);
        int maxMonth = calendar.get(Calendar.MONTH) + 1;
        maxDate = calendar.getTime();

        int month = 0;
        Calendar monthCalendar = HottelUtil.getToday();
        // One fragment per month from the current month up to the month of the last selectable day
        month = ((maxYear - minYear) * 12) + (maxMonth - minMonth);
        // Inclusive bound, so the month holding maxDate gets a fragment too.
        for(int i=0;i<=month;i++) {
            RelativeLayout monthLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            monthLayout.setLayoutParams(layoutParams);
            // Each container needs a distinct id because transaction.add places its fragment by
            // container id.
            monthLayout.setId(ViewIdGenerator.generateViewId());
            layout.addView(monthLayout);
            CalendarFragment monthFragment = new CalendarFragment();
            Bundle bundle = new Bundle();
            bundle.putString("month", HottelUtil.getReservationFormat(monthCalendar.getTime()));
            bundle.putString("minimum", HottelUtil.getReservationFormat(minimumDate));
            bundle.putString("maximum", HottelUtil.getReservationFormat(maxDate));
            bundle.putInt("stay", stay);
            monthFragment.setArguments(bundle);
            // After recreation the fragment manager may already hold a fragment under this tag;
            // removing it in the same transaction leaves only the new one under that tag.
            Fragment restoredFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag + i);
            if(restoredFragment != null) {
                transaction.remove(restoredFragment);
            }
            transaction.add(monthLayout.getId(), monthFragment, fragmentTag + i);
            monthFragments.add(monthFragment);
            // Adding a MONTH stays inside the next month even from the 31st (Jan 31 becomes Feb 28
            // or 29), so each fragment gets the right month.
            monthCalendar.add(Calendar.MONTH, 1);
        }
        transaction.commit();
        // Runs the commit at once, so the fragments are added before onCreate returns instead of
        // later on the main loop.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so this closing animation replaces the default one, reversing
        // the pair set in onCreate.
        overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        // Both the back key and the toolbar arrow end up here, so the caller sees a cancel.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void dateSelectedListener(Date date) {
        if(date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_MONTH, stay);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Calendar maxCalendar = Calendar.getInstance();
            maxCalendar.setTime(maxDate);

            if(calendar.after(maxCalendar)) {
                Toast.makeText(this, "cannot choose day", Toast.LENGTH_SHORT).show();
            }
            else {
                // checkinDate keeps whatever time of day it was passed with; only checkout is
                // normalised to midnight.
                checkinDate = date;
                checkoutDate = calendar.getTime();

                for (CalendarFragment fragment : monthFragments) {
                    fragment.updateDate(HottelUtil.getReservationFormat(checkinDate), stay);
                }
                selectionLayer.setBackgroundColor(getResources().getColor(R.color.deep_hottel_color_90));
                selectedText.setText(String.format(getString(R.string.calendar_btn_text),
                        HottelUtil.getDateTimeSimpleCheckinFormat(checkinDate), HottelUtil.getDateTimeSimpleCheckinFormat(checkoutDate), stay));
                checkinText.setText(HottelUtil.getDateCheckinDetailFormat(checkinDate));
                checkoutText.setText(HottelUtil.getDateCheckinDetailFormat(checkoutDate));
                stayText.setText(String.format(getString(R.string.calendar_info_stay_text), stay));
                checkinText.setTextColor(Color.BLACK);
                checkoutText.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Set by a field initializer, so it already exists when onCreate attaches it to the buttons.
     */
    private View.OnClickListener stayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.layout_stay_1:
                case R.id.layout_stay_2:
                case R.id.layout_stay_3:
                case R.id.layout_stay_4:
                case R.id.layout_stay_5:
                case R.id.layout_stay_6:
                case R.id.layout_stay_7: {
                    int stayDay = (int)v.getTag();
                    // When a check-in is already chosen, the new length is checked against maxDate
                    // first. On failure the break leaves the switch, keeping the old stay and the
                    // old button selection.
                    if(checkinDate != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(checkinDate);
                        calendar.add(Calendar.DAY_OF_MONTH, stayDay);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        Calendar maxCalendar = Calendar.getInstance();
                        maxCalendar.setTime(maxDate);
                        if (calendar.after(maxCalendar)) {
                            Toast.makeText(CalendarV2Activity.this, "cannot choose day", Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    selectStayView(v.getId());
                    // Must be updated before the replay below, since dateSelectedListener reads
                    // stay to compute checkout.
                    stay = stayDay;

                    if(checkinDate != null) {
                        // Replays the current check-in so checkout, the fragments and the labels
                        // reflect the new stay.
                        dateSelectedListener(checkinDate);
                    }
                }
                break;
                case R.id.layer_btn_selected: {
                    if(checkinDate != null && checkoutDate != null) {
                        Intent intent = getIntent();
                        // Dates travel back as epoch milliseconds in the launching intent,
                        // together with the stay.
                        intent.putExtra("user_checkin_date", checkinDate.getTime());
                        intent.putExtra("user_checkout_date", checkoutDate.getTime());
                        intent.putExtra("user_stay", stay);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                break;
            }
        }
    };
    /**
     * Marks the view with the given id as selected and clears all the others, so one stay button
     * shows selected when the id matches.
     */
    private void selectStayView(int viewId) {
        for(View view: stayViews) {
            if(view.getId() == viewId) {
                view.setSelected(true);
            }
            else {
                view.setSelected(false);
            }
        }
    }
}
