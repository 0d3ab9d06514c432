/*
 * Holds the state of one calendar cell. The month and day are fixed by the constructor, while the
 * Date and the today, disabled, start, middle, end and weekend flags are set later through
 * setters. Until set, every flag is false and the date is null.
 */
package com.elterio.me.hottel.data;

import java.util.Date;

public class CalendarDay {
    private int month;
    private int day;
    private Date date;
    private boolean today;
    private boolean disabled;
    private boolean start;
    private boolean middle;
    private boolean end;
    private boolean weekend;

    // Constructor.
    public CalendarDay(int month, int day) {
        this.month = month;
        this.day = day;
    }

    // Getter for calendar date cell.
    public Date getDate() {
        return date;
    }

    public int getDay() {
        return day;
    }

    public boolean getDisabled() {
        return disabled;
    }

    public boolean getEnd() {
        return end;
    }

    public boolean getMiddle() {
        return middle;
    }

    public int getMonth() {
        return month;
    }

    public boolean getStart() {
        return start;
    }

    public boolean getToday() {
        return today;
    }

    public boolean isWeekend() {
        return weekend;
    }

    // Setter for calendar date cell.
    public void setDate(Date date) {
        this.date = date;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    public void setMiddle(boolean middle) {
        this.middle = middle;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public void setToday(boolean today) {
        this.today = today;
    }

    public void setWeekend(boolean weekend) {
        this.weekend = weekend;
    }
}
