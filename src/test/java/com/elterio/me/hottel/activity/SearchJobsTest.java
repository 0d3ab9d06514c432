package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.ListView;

import com.elterio.me.hottel.GlobalApplicationTest;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.server.HottelServerApi;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7's jobs: the search screens, started with the intents MainActivity builds, on the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplicationTest.OnDevice.class, instrumentedPackages = "com.parse")
public class SearchJobsTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() {
        HottelServerApi.setBaseUrl(server.baseUrl());
        HottelUtil.createPreference(RuntimeEnvironment.getApplication());
        HottelUtil.getPreference().setPreferences("user_key", "u1");
    }

    /** Runs the main looper until the condition holds (Volley answers from its own threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Intent searchIntent(Class<?> screen) {
        String today = HottelUtil.getReservationFormat(HottelUtil.getToday().getTime());
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("search_checkin_date", today)
                .putExtra("search_checkout_date", today).putExtra("search_stay", 1);
    }

    /** A date picked in the calendar: check-in tomorrow for the given nights, as CalendarV2Activity returns it. */
    private static Intent calendarResult(int nights) {
        Calendar in = HottelUtil.getToday();
        in.add(Calendar.DATE, 1);
        Calendar out = (Calendar) in.clone();
        out.add(Calendar.DATE, nights);
        return new Intent().putExtra("user_checkin_date", in.getTimeInMillis())
                .putExtra("user_checkout_date", out.getTimeInMillis()).putExtra("user_stay", nights);
    }

    /** Picks a date in the calendar screen the caller opened and hands the answer back to the caller. */
    private static void pickDates(Activity caller) {
        caller.findViewById(R.id.layout_checkindate).performClick();
        Intent opened = shadowOf(caller).getNextStartedActivity();
        assertEquals(CalendarV2Activity.class.getName(), opened.getComponent().getClassName());
        shadowOf(caller).receiveResult(opened, Activity.RESULT_OK, calendarResult(1));
    }

    private static String hotelIdOf(ListView list, int position) {
        return ((Hotel2) list.getItemAtPosition(position)).getId();
    }

    @Test
    public void keywordSearchListsTheChosenHotelsAndARowOpensTheHotel() throws Exception {
        Intent intent = searchIntent(InitialResultActivity.class).putExtra("mode", "keyword").putExtra("searchKeyword", "호텔")
                .putExtra("searchHotel", "{today_hotels:[]}").putExtra("keywords", new ArrayList<>(Arrays.asList("h201", "h101")));
        InitialResultActivity screen = Robolectric.buildActivity(InitialResultActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.recycler_view);
        pickDates(screen);  // a date change searches again, with the keyword's hotel ids
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);  // header, 2 hotels, footer

        assertEquals("h201", hotelIdOf(list, 1));
        assertEquals("h101", hotelIdOf(list, 2));
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent hotel = shadowOf(screen).getNextStartedActivity();
        assertEquals(HotelDetailActivity.class.getName(), hotel.getComponent().getClassName());
        assertEquals("h101", hotel.getStringExtra("hotel_id"));
        // the header and the concierge footer open no hotel
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 3, 0);
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
