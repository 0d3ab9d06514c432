/*
 * Builds the day cells of one month for a date picker, marking unavailable days and a stay range.
 * setDate fills the days list from the month, the allowed min and max dates, and a check-in date
 * plus a night count. It pads the list with blank cells (day -1) so rows line up on Sunday-first
 * weeks, then calls notifyDataSetChanged. onBindViewHolder turns each CalendarDay's flags into
 * text colour, background shape and clickability. Only enabled real days carry their CalendarDay
 * as tag together with the shared click listener.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.data.CalendarDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.DayHolder> {
	private Context context;
	private View.OnClickListener clickListener;
	private ArrayList<CalendarDay> days = new ArrayList<CalendarDay>();
	private Date monthDate;
	private Date checkInDate;
	private Date minDate;
	private Date maxDate;
	private int nights;
	
	public CalendarAdapter(View.OnClickListener clickListener, Date monthDate, Date checkInDate, Date minDate, Date maxDate, int nights) {
		this.clickListener = clickListener;
		// All list building happens in setDate, so calling it again with new dates rebuilds the
		// grid in place.
		setDate(monthDate, checkInDate, minDate, maxDate, nights);
	}
	@Override
	public int getItemCount() {
		return days.size();
	}

	@Override
	public void onBindViewHolder(DayHolder holder, int position) {
		CalendarDay day = days.get(position);
		holder.dayText.setText(String.valueOf(day.getDay()));
		
		// Blank padding cells still hold -1 as text but draw it transparent and get no tag or
		// listener.
		if (day.getDay() == -1) {
			holder.dayText.setTextColor(Color.TRANSPARENT);
			holder.itemView.setTag(null);
			holder.itemView.setOnClickListener(null);
		}
		else {
			// Disabled days are greyed and untagged, so tapping them does nothing.
			if (day.getDisabled()) {
				holder.dayText.setTextColor(context.getResources().getColor(R.color.cold4cece));
				holder.itemView.setTag(null);
				holder.itemView.setOnClickListener(null);
			}
			else {
				if (day.isWeekend()) {
					holder.dayText.setTextColor(context.getResources().getColor(R.color.hottel_color));
				}
				else {
					holder.dayText.setTextColor(Color.BLACK);
				}
				
				holder.itemView.setTag(day);
				holder.itemView.setOnClickListener(clickListener);
			}
		}
		
		//왼쪽 라운드 처리
		if (day.getStart()) {
			holder.dayText.setTextColor(Color.WHITE);
			holder.backgroundView.setBackgroundResource(R.drawable.btn_left_rounded_border_red);
			holder.dayText.setBackgroundColor(Color.TRANSPARENT);
		}
		else if (day.getMiddle()) {
			// Middle cells include blank padding that carries a range across a month edge; only
			// real days get white text, so the -1 stays invisible.
			if (day.getDay() > 0) {
				holder.dayText.setTextColor(Color.WHITE);
			}
			holder.backgroundView.setBackgroundResource(R.drawable.btn_square_border_red);
			holder.dayText.setBackgroundColor(Color.TRANSPARENT);
		}
		else if (day.getEnd()) {
			holder.dayText.setTextColor(Color.WHITE);
			holder.backgroundView.setBackgroundResource(R.drawable.btn_right_rounded_border_red);
			holder.dayText.setBackgroundColor(Color.TRANSPARENT);
		}
		else {
			holder.backgroundView.setBackgroundResource(android.R.color.transparent);		
			if (day.getToday()) {
				holder.dayText.setBackgroundResource(R.drawable.selected_date_oval);
			}
			else {
				holder.dayText.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		
	}

	@Override
	public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// context is assigned only here; RecyclerView creates a holder before binding it, so the
		// colour lookups in onBindViewHolder find it set.
		context = parent.getContext();
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_date_raw, null);
		return new DayHolder(view);
	}
	
	public void setDate(Date currentDate, Date checkInDate, Date minDate, Date maxDate, int nights) {
		days.clear();
		
		this.monthDate = currentDate;
		this.checkInDate = checkInDate;
		this.minDate = minDate;
		this.maxDate = maxDate;
		this.nights = nights;
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(this.minDate);
		// difference is the number of days since Sunday (DAY_OF_WEEK 1), so firstCalendar becomes
		// the Sunday that starts minDate's week. For example, a Wednesday (4) moves back 3 days.
		int difference = calendar.get(Calendar.DAY_OF_WEEK)-1;
		
		Calendar firstCalendar = Calendar.getInstance();
		firstCalendar.setTime(this.minDate);
		firstCalendar.add(Calendar.DATE, -difference);
		
		Calendar maxCalendar = Calendar.getInstance();
		maxCalendar.setTime(this.maxDate);
		
		ArrayList<String> stayDays = new ArrayList<String>();
		if (this.checkInDate != null){
			Calendar calendar2 = Calendar.getInstance();
			calendar2.setTime(this.checkInDate);
			// The bound is inclusive, so the list holds nights + 1 dates. Check-in on the 10th
			// with 2 nights gives the 10th, 11th and 12th, which become start, middle and end.
			// With 0 nights the single date is only a start, because j == 0 is tested first.
			for (int i = 0; i <= nights; i++) {
				stayDays.add(HottelUtil.getReservationFormat(calendar2.getTime()));
				calendar2.add(Calendar.DATE, 1);
			}
			calendar2.setTime(this.checkInDate);
		}
		
		int startPos = 0;
		int endPos = 0;
		
		boolean hasMiddle = false; //range 걸린 달에 space 추가를 위한 변수
		
		Calendar calendar3 = Calendar.getInstance();
		calendar3.setTime(this.monthDate);
		calendar3.set(Calendar.DATE, 1);
		
		int maxCount = calendar3.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		// startPos and endPos record the day numbers of the range's start and end when they fall
		// in this month, and stay 0 otherwise.
		for (int k = 1; k <= maxCount; k++) {
			calendar3.set(Calendar.DAY_OF_MONTH, k);
			CalendarDay day = new CalendarDay(calendar3.get(Calendar.MONTH)+1, calendar3.get(Calendar.DAY_OF_MONTH));
			day.setDate(calendar3.getTime());
			String dateString = HottelUtil.getReservationFormat(calendar3.getTime());
			
			for (int j = 0; j < stayDays.size(); j++) {
				if (dateString.equalsIgnoreCase(stayDays.get(j))) {
					hasMiddle = true;
					if (j == 0) {
						startPos = k;
						day.setStart(true);
					}
					else if (j == stayDays.size() - 1) {
						endPos = k;
						day.setEnd(true);
					}
					else {
						day.setMiddle(true);
					}
				}
			}
			
			int dow = calendar3.get(Calendar.DAY_OF_WEEK);
			if (dow == Calendar.SUNDAY || dow == Calendar.SATURDAY) {
				day.setWeekend(true);
			}
			// Days before minDate but inside its Sunday-first week are kept, disabled, so that
			// week's row is full; earlier days are dropped.
			if (calendar3.before(calendar)) {
				if (calendar3.before(firstCalendar)) {
					continue;
				}
				else {
					day.setDisabled(true);
					days.add(day);
				}
			}
			else {
				// Days after maxDate are flagged but never added, so the list stops at maxDate.
				if (calendar3.after(maxCalendar)) {
					day.setDisabled(true);
				}
				else {
					int curDayOfYear = HottelUtil.getToday().get(Calendar.DAY_OF_YEAR);
					int selDayOfYear = calendar3.get(Calendar.DAY_OF_YEAR);
					if (curDayOfYear == selDayOfYear) {
						day.setToday(true);
					}
					
					// The day sharing maxDate's day-of-year is shown but disabled.
					if (maxCalendar.get(Calendar.DAY_OF_YEAR) == selDayOfYear) {
						day.setDisabled(true);
					}
					
					days.add(day);
				}
				
			}
		}
		
		if (days.size() > 0){
			
			// Leading blanks are added only when the list starts on the 1st. firstPos counts the
			// weekdays before it, so a 1st on Wednesday (4) gets 3 blanks. When the range began in
			// an earlier month (hasMiddle with startPos 0), these blanks are marked middle so the
			// band reaches the row start.
			if (days.get(0).getDay() == 1) {
				calendar3.setTime(monthDate);
				calendar3.set(Calendar.DATE, 1);
				int firstPos = calendar3.get(Calendar.DAY_OF_WEEK) - 1;
				for (int i = 0; i < firstPos; i++) {
					CalendarDay day = new CalendarDay(calendar3.get(Calendar.MONTH)+1, -1);
					if (hasMiddle && startPos == 0) {
						day.setMiddle(true);
					}
					days.add(0, day);
				}
			}
			
			int lastPos = 0;
			// The trailing blank count is 7 minus the weekday of the last kept day: the month's
			// last day, or maxDate's weekday when the month was cut at maxDate. For example, a
			// last day on Thursday (5) gets 2 blanks. The blanks are marked middle when the range
			// continues past this month.
			if (days.get(days.size()-1).getDay() == maxCount) {
				calendar3.set(Calendar.DATE, maxCount);
				lastPos = calendar3.get(Calendar.DAY_OF_WEEK);
			}
			else {
				lastPos = maxCalendar.get(Calendar.DAY_OF_WEEK);
			}
			
			for (int j = 0; j < 7 - lastPos; j++) {
				CalendarDay day = new CalendarDay(calendar3.get(Calendar.MONTH)+1, -1);
				if (hasMiddle && endPos == 0) {
					day.setMiddle(true);
				}
				days.add(days.size(), day);
			}
		}
		this.notifyDataSetChanged();
	}
	
	static class DayHolder extends RecyclerView.ViewHolder {
		TextView dayText;
		View backgroundView;
		View itemView;
		
		public DayHolder(View itemView) {
			super(itemView);
			// This field hides ViewHolder.itemView and points at the layout_date child, so the
			// tags and clicks set in onBindViewHolder go to that child and not to the row root.
			this.itemView = itemView.findViewById(R.id.layout_date);
			backgroundView = itemView.findViewById(R.id.layout_date_background);
			dayText = (TextView) itemView.findViewById(R.id.textview_title);
			
		}
		
	}
	
}
