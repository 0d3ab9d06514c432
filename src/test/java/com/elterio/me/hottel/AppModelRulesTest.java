/*
 * Checks model and helper rules with plain JUnit: reservation state from Gson-built reservations,
 * the capped recent-place list, random hero images, coin pricing, date parsing with the server
 * clock gap, currency text and request parameter filtering. Only the date test touches shared
 * state, the saved time gap, and it restores that gap in finally.
 */
package com.elterio.me.hottel;

import com.elterio.me.hottel.data.RecentPlaceList;
import com.elterio.me.hottel.data.SearchPlace;
import com.elterio.me.hottel.server.CoinAmount;
import com.elterio.me.hottel.server.Location2;
import com.elterio.me.hottel.server.Reservation;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the app's models and HottelUtil helpers that the booking and search jobs rest on.
 */
public class AppModelRulesTest {

    /**
     * Gson's fromJson reads leniently, so the unquoted keys and single-quoted strings in the test
     * JSON parse.
     */
    private final Gson gson = new Gson();

    private Reservation reservation(String json) {
        return gson.fromJson(json, Reservation.class);
    }

    @Test
    public void reservationWindows() {
        Calendar today = Calendar.getInstance();
        long yesterday = today.getTimeInMillis() - 24L * 60 * 60 * 1000;
        // A check-in at the current moment counts as a reservation; one 24 hours earlier does not.
        assertTrue(reservation("{checkin_ts:" + today.getTimeInMillis() + "}").isReservation(Calendar.getInstance()));
        assertFalse(reservation("{checkin_ts:" + yesterday + "}").isReservation(Calendar.getInstance()));

        assertTrue(reservation("{pur_status:300}").isReservationComplete());
        assertFalse(reservation("{pur_status:101}").isReservationComplete());

        // A status 101 purchase of type VBank shows the memo; the status 300 one with lower-case
        // vbank does not.
        assertTrue(reservation("{pur_status:101,pur_type:'VBank'}").isShowPurchaseMemo());
        assertFalse(reservation("{pur_status:300,pur_type:'vbank'}").isShowPurchaseMemo());
        // A purchase without pur_type shows no memo instead of failing.
        assertFalse(reservation("{pur_status:300}").isShowPurchaseMemo());
    }

    @Test
    public void recentPlacesKeepTheNewestFive() {
        // Built with null; each add goes to the front, and the list keeps at most five places.
        RecentPlaceList list = new RecentPlaceList(null);
        for (int i = 1; i <= 7; i++) {
            list.addPlace(new SearchPlace("id" + i, "place " + i));
        }
        assertEquals(5, list.getCompletePlaces().size());
        // Seven adds leave places 7 down to 3, newest first.
        assertEquals("place 7", list.getCompletePlaces().get(0).getDescription());
        assertEquals("place 3", list.getCompletePlaces().get(4).getDescription());

        // The argument differs from the stored description only in case, yet one entry goes and
        // place 4 ends up third.
        list.deletePlace("PLACE 5");
        assertEquals(4, list.getCompletePlaces().size());
        assertEquals("place 4", list.getCompletePlaces().get(2).getDescription());
    }

    @Test
    public void heroImageReachesEveryImage() {
        Location2 one = gson.fromJson("{img:['a']}", Location2.class);
        // With one image, the pick must be that image whatever the random source.
        assertEquals("a", one.getHeroImage(new Random()));

        Location2 two = gson.fromJson("{img:['a','b']}", Location2.class);
        boolean sawLast = false;
        // A fixed seed makes the 20 draws repeatable; a pick that never reaches the last index
        // would fail here.
        Random random = new Random(1);
        for (int i = 0; i < 20; i++) {
            sawLast |= "b".equals(two.getHeroImage(random));
        }
        assertTrue(sawLast);
    }

    @Test
    public void coinAmountPricesAndCoins() {
        CoinAmount all = gson.fromJson("{coin:80}", CoinAmount.class);
        // coin 80 prices 100000 at 80000, so the coin value acts as a percentage of the price.
        assertEquals(80000, all.calculatePrice(100000));
        // 80 percent of 12345 is 9876 won, paid with whole server coins of 10 won.
        assertEquals(9880, all.calculateCoin(12345));
        assertEquals(0, all.calculateCoin(0));
    }

    @Test
    public void datenumAndClock() {
        // Dates go to and from an eight-digit year-month-day string; text that does not parse
        // gives null.
        Date day = HottelUtil.getReservationDate("20240229");
        assertEquals("20240229", HottelUtil.getReservationFormat(day));
        assertNull(HottelUtil.getReservationDate("tomorrow"));
        // daysBetween is signed: two days later, across a month end, gives 2, and the day before
        // gives -1.
        assertEquals(2, HottelUtil.daysBetween(day, HottelUtil.getReservationDate("20240302")));
        assertEquals(-1, HottelUtil.daysBetween(day, HottelUtil.getReservationDate("20240228")));

        // A server clock one day ahead moves "today" one day on.
        HottelUtil.saveTimeSyncGap(System.currentTimeMillis() + 24L * 60 * 60 * 1000);
        try {
            Calendar expected = Calendar.getInstance();
            expected.add(Calendar.DATE, 1);
            assertEquals(HottelUtil.getReservationFormat(expected.getTime()),
                    HottelUtil.getReservationFormat(HottelUtil.getToday().getTime()));
        } finally {
            // Saving the current time as the server time brings the gap back to about zero for
            // later tests.
            HottelUtil.saveTimeSyncGap(System.currentTimeMillis());
        }
    }

    @Test
    public void currencyAndParams() {
        // Amounts get comma thousands separators and keep a minus sign; zero prints as 0.
        assertEquals("120,000", HottelUtil.convertCurrency(120000));
        assertEquals("-6,000", HottelUtil.convertCurrency(-6000));
        assertEquals("0", HottelUtil.convertCurrency(0));

        HashMap<String, String> params = new HashMap<>();
        params.put("user_key", "u1");
        params.put("birth", null);
        // Entries with null values are dropped, so only user_key is left.
        HashMap<String, String> checked = HottelUtil.checkHashMapParams(params);
        assertEquals(1, checked.size());
        assertEquals("u1", checked.get("user_key"));
        // Callers remove entries from the result as they send them; their own map stays whole.
        checked.clear();
        assertEquals(2, params.size());
    }
}
