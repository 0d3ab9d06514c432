/*
 * Checks that ConciergeManager.getDayFormat turns times into day numbers that increase across a
 * year boundary and stay equal within one day.
 */
package com.elterio.me.hottel.data;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The chat's date headers: a message opens a new day when its day is later than the one before. */
public class ConciergeDayTest {

    @Test
    public void aDayIsLaterAcrossAYearChangeAndTheSameAllDay() {
        // The final hour of a year's last day against an early hour of the next; the third call
        // takes an earlier hour of that same last day.
        int lastDayOfYear = ConciergeManager.getDayFormat(new GregorianCalendar(2025, Calendar.DECEMBER, 31, 23, 0).getTime());
        int newYear = ConciergeManager.getDayFormat(new GregorianCalendar(2026, Calendar.JANUARY, 1, 1, 0).getTime());
        assertTrue(newYear > lastDayOfYear);
        assertEquals(lastDayOfYear, ConciergeManager.getDayFormat(new GregorianCalendar(2025, Calendar.DECEMBER, 31, 1, 0).getTime()));
    }
}
