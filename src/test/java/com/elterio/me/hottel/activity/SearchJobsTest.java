/*
 * Opens each search screen directly with the intent extras it reads, against one BackendServer
 * kept for the class, and checks what the screen lists, opens, returns or draws. Most tests first
 * fill HotelManager with cacheHomeData, since the screens take home data and popular places from
 * it. pickDates triggers a new search by handing a calendar result back, and await idles the main
 * looper until the Volley answer shows. Map tests take the GoogleMap from mapOf and read the
 * screen's private markerHotelMap to see which hotels are drawn, while location fixes and Places
 * lookups are answered by hand through a mocked GoogleApiClient and Places.lookups.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elterio.me.hottel.GlobalApplicationTest;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.HotelPagerAdapter;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.data.RecentPlaceList;
import com.elterio.me.hottel.data.SearchPlace;
import com.elterio.me.hottel.server.HomeData2;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.server.HottelServerApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search screens' jobs: started with the intents MainActivity builds, on the backend replacement. */
@RunWith(RobolectricTestRunner.class)
// a class loader apart from GlobalApplicationTest's, whose Parse set-up must find Parse fresh
@Config(application = SearchJobsTest.App.class, instrumentedPackages = {"com.parse", "bolts"})
public class SearchJobsTest {
    /** The app, started once per test: Parse keeps its set-up in statics, so later starts stop there (nothing here needs what follows it). */
    public static class App extends GlobalApplicationTest.OnDevice {
        /**
         * Only IllegalStateException is swallowed, so any other failure in the parent's set-up
         * still fails the test.
         */
        @Override
        public void onCreate() {
            try {
                super.onCreate();
            } catch (IllegalStateException parseSetUpAlready) {
            }
        }
    }

    // Started once in @BeforeClass and stopped in @AfterClass; tests reach it only through the
    // base URL set in @Before.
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
        // Set before any screen is built so every request goes to this class's server.
        HottelServerApi.setBaseUrl(server.baseUrl());
        HottelUtil.createPreference(RuntimeEnvironment.getApplication());
        // Every test starts with user_key u1 stored, the same key cacheHomeData posts, as if a
        // login had already run.
        HottelUtil.getPreference().setPreferences("user_key", "u1");
    }

    /** Runs the main looper until the condition holds (Volley answers from its own threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Sleeps before idling so Volley's threads have time to post their answers; at most 250
        // rounds of 20 ms, about five seconds, and unlike a plain poll it fails the test itself
        // when the condition never holds.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Intent searchIntent(Class<?> screen) {
        // Check-in and check-out are both today with one night, formatted by getReservationFormat
        // as strings.
        String today = HottelUtil.getReservationFormat(HottelUtil.getToday().getTime());
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("search_checkin_date", today)
                .putExtra("search_checkout_date", today).putExtra("search_stay", 1);
    }

    /** A date picked in the calendar: check-in tomorrow for the given nights, as CalendarV2Activity returns it. */
    private static Intent calendarResult(int nights) {
        // Example: if today is the 10th, check-in is the 11th and nights 1 puts check-out on the
        // 12th, both sent as epoch milliseconds rather than formatted strings.
        Calendar in = HottelUtil.getToday();
        in.add(Calendar.DATE, 1);
        Calendar out = (Calendar) in.clone();
        out.add(Calendar.DATE, nights);
        return new Intent().putExtra("user_checkin_date", in.getTimeInMillis())
                .putExtra("user_checkout_date", out.getTimeInMillis()).putExtra("user_stay", nights);
    }

    /** Picks a date in the calendar screen the caller opened and hands the answer back to the caller. */
    private static void pickDates(Activity caller) {
        // The check-in area must open CalendarV2Activity; the RESULT_OK answer is what makes the
        // screen search again.
        caller.findViewById(R.id.layout_checkindate).performClick();
        Intent opened = shadowOf(caller).getNextStartedActivity();
        assertEquals(CalendarV2Activity.class.getName(), opened.getComponent().getClassName());
        shadowOf(caller).receiveResult(opened, Activity.RESULT_OK, calendarResult(1));
    }

    /** The home data and popular places MainActivity caches in HotelManager (POST hotel/list without a location, GET search/place). */
    private static void cacheHomeData() throws Exception {
        // POST with a body holding only user_key; the reply is parsed with the app's own Gson into
        // HomeData2.
        HttpURLConnection post = (HttpURLConnection) new URL(HottelServerApi.getUrlHottelList()).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("{user_key:'u1'}".getBytes(StandardCharsets.UTF_8));
        HotelManager manager = HotelManager.createInstance(RuntimeEnvironment.getApplication(), HottelServerApi.getGson()
                .fromJson(new InputStreamReader(post.getInputStream(), StandardCharsets.UTF_8), HomeData2.class));
        // The popular places come from the place keyword URL and are stored on the same manager.
        manager.setPopularPlaceList(HottelServerApi.getGson().fromJson(new InputStreamReader(new URL(HottelServerApi.getUrlPlaceKeyword())
                .openStream(), StandardCharsets.UTF_8), RecentPlaceList.class).getCompletePlaces());
    }

    private static GoogleMap mapOf(Activity screen) {
        // The one-slot array lets the callback lambda hand the map out; if the callback has not
        // run once the looper is idle, null is returned.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static String hotelIdOf(ListView list, int position) {
        // Positions count the header row, so the first hotel is at position 1.
        return ((Hotel2) list.getItemAtPosition(position)).getId();
    }

    @Test
    public void keywordSearchListsTheChosenHotelsAndARowOpensTheHotel() throws Exception {
        // The keyword's hotel ids are given h201 before h101, and the checks below expect the list
        // in exactly that order.
        Intent intent = searchIntent(InitialResultActivity.class).putExtra("mode", "keyword").putExtra("searchKeyword", "호텔")
                .putExtra("searchHotel", "{today_hotels:[]}").putExtra("keywords", new ArrayList<>(Arrays.asList("h201", "h101")));
        InitialResultActivity screen = Robolectric.buildActivity(InitialResultActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.recycler_view);
        pickDates(screen);  // a date change searches again, with the keyword's hotel ids
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);  // header, 2 hotels, footer

        assertEquals("h201", hotelIdOf(list, 1));
        assertEquals("h101", hotelIdOf(list, 2));
        // Position 2 is the second hotel, h101, which must open HotelDetailActivity with that
        // hotel_id.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent hotel = shadowOf(screen).getNextStartedActivity();
        assertEquals(HotelDetailActivity.class.getName(), hotel.getComponent().getClassName());
        assertEquals("h101", hotel.getStringExtra("hotel_id"));
        // the header and the concierge footer open no hotel
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 3, 0);
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void calendarReturnsCheckInAndNightsChosenAfterTheDate() {
        // The intent carries only calendar_stay, the night count the screen starts from.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarV2Activity.class).putExtra("calendar_stay", 1);
        CalendarV2Activity screen = Robolectric.buildActivity(CalendarV2Activity.class, intent).setup().get();
        // Check-in is two days ahead at midnight, so the returned check-in can be compared to the
        // millisecond.
        Calendar checkin = HottelUtil.getToday();
        checkin.add(Calendar.DATE, 2);
        for (int field : new int[] {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) {
            checkin.set(field, 0);  // a day cell's date is a whole day
        }
        screen.dateSelectedListener(checkin.getTime());  // a day tapped in a month fragment
        // Check-out must then be worked out from the new count of three, not kept from the one
        // night the screen started with.
        screen.findViewById(R.id.layout_stay_3).performClick();  // nights changed after the date
        screen.findViewById(R.id.layer_btn_selected).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(checkin.getTimeInMillis(), result.getLongExtra("user_checkin_date", 0));
        assertEquals(3, result.getIntExtra("user_stay", 0));
        // Rounding to whole days tolerates an hour's clock change: three days less an hour is
        // about 2.96 days, which rounds to 3.
        long nights = result.getLongExtra("user_checkout_date", 0) - checkin.getTimeInMillis();
        assertEquals(3, Math.round(nights / (double) TimeUnit.DAYS.toMillis(1)));
    }

    @Test
    public void calendarShowsTheLastDayOfTheMonthWhollyAboveTheNextMonthsTitle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarV2Activity.class).putExtra("calendar_stay", 1);
        // visible() attaches the window so the views are laid out and their window positions can
        // be read.
        CalendarV2Activity screen = Robolectric.buildActivity(CalendarV2Activity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup months = screen.findViewById(R.id.layout_fragment);
        // The first month fragment is the current month; its grid is scanned for the cell titled
        // with the month's last day number, such as 30 for a 30-day month.
        RecyclerView days = months.getChildAt(0).findViewById(R.id.recycler_grid);
        String lastDay = String.valueOf(HottelUtil.getToday().getActualMaximum(Calendar.DAY_OF_MONTH));
        View lastCell = null;
        for (int i = 0; i < days.getChildCount(); i++) {
            TextView day = days.getChildAt(i).findViewById(R.id.textview_title);
            // If several cells read that number, the one later in the grid is kept.
            if (lastDay.equals(day.getText().toString())) lastCell = days.getChildAt(i);
        }
        assertTrue("the month's last day is laid out", lastCell != null);
        int[] cell = new int[2], grid = new int[2], nextTitle = new int[2];
        lastCell.getLocationInWindow(cell);
        days.getLocationInWindow(grid);
        months.getChildAt(1).findViewById(R.id.textview_month).getLocationInWindow(nextTitle);
        // The cell must have a height and lie wholly inside the grid, and its bottom must not pass
        // the top of the next month's title, so the last row is neither clipped nor covered.
        assertTrue(lastCell.getHeight() > 0 && cell[1] >= grid[1] && cell[1] + lastCell.getHeight() <= grid[1] + days.getHeight());
        assertTrue(cell[1] + lastCell.getHeight() <= nextTitle[1]);
    }

    @Test
    public void areaSearchListsEveryTagsHotelsAndTheMapShowsThem() throws Exception {
        cacheHomeData();
        // The tag holds two area parts separated by a colon, and the list must end up with hotels
        // from both.
        Intent intent = searchIntent(LocateResultActivity.class).putExtra("main_locate", "강남").putExtra("tag", "gangnam:hongdae")
                .putExtra("type", 0).putExtra("parent", "서울").putExtra("searchHotel", "[]");
        LocateResultActivity screen = Robolectric.buildActivity(LocateResultActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.recycler_view);
        pickDates(screen);  // searches again with each part of the tag
        await(() -> list.getAdapter().getCount() == 6);  // map header, 2 Gangnam and 2 Hongdae hotels, footer
        list.performItemClick(null, 0, 0);  // the map header opens no hotel
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        // The intent MapSubSearchActivity is started with is reused to build it, so whatever the
        // list screen put in it reaches the map screen.
        screen.findViewById(R.id.layer_mapview_btn).performClick();
        Intent mapIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(MapSubSearchActivity.class.getName(), mapIntent.getComponent().getClassName());
        MapSubSearchActivity map = Robolectric.buildActivity(MapSubSearchActivity.class, mapIntent).setup().get();
        GoogleMap googleMap = mapOf(map);
        // the camera is fitted once to the listed hotels, all in Seoul
        await(() -> Math.abs(googleMap.getCameraPosition().target.latitude - 37.53) < 0.05);
    }

    @Test
    public void nearbyPagesTheHotelsWithin15KmNearestFirstWithNameAndDistance() throws Exception {
        cacheHomeData();
        // The location extra makes this a search around the device's position.
        Intent intent = searchIntent(NearbyActivity.class).putExtra("location", true);
        NearbyActivity screen = Robolectric.buildActivity(NearbyActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Play services can't connect here: a connected location client stands in for it
        GoogleApiClient connected = Mockito.mock(GoogleApiClient.class);
        Mockito.when(connected.isConnected()).thenReturn(true);
        Mockito.when(connected.getLooper()).thenReturn(Looper.getMainLooper());
        Mockito.when(connected.execute(Mockito.any())).thenAnswer(call -> call.getArgument(0));
        // apiClient is private, so it is replaced by reflection before the fix below is delivered.
        java.lang.reflect.Field client = NearbyActivity.class.getDeclaredField("apiClient");
        client.setAccessible(true);
        client.set(screen, connected);
        Location fix = new Location("gps");
        fix.setLatitude(HottelUtil.SEOUL_GANGNAM.latitude);
        fix.setLongitude(HottelUtil.SEOUL_GANGNAM.longitude);
        screen.onLocationChanged(fix);  // the first fix, as the location client reports it

        // The pages are read in pager order through getItem.
        HotelPagerAdapter pages = (HotelPagerAdapter) ((ViewPager) screen.findViewById(R.id.viewpager_nearby)).getAdapter();
        String[] ids = new String[pages.getCount()];
        for (int i = 0; i < ids.length; i++) ids[i] = pages.getItem(i).getId();
        assertEquals(Arrays.asList("h102", "h101", "h201", "h202"), Arrays.asList(ids));  // Busan is past 15 km

        View decor = screen.getWindow().getDecorView();  // the pages laid out before the car route's answer
        // Measuring and laying out the decor view at 480 by 800 creates the page views, one of
        // which is then found by the tag pos0.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        // The page text is checked only after the distance turns positive, so the label must be
        // updated on a page that was already laid out.
        await(() -> pages.getHotelDistance(0) > 0);
        View first = decor.findViewWithTag("pos0");
        assertEquals(pages.getItem(0).getName(), ((TextView) first.findViewById(R.id.textview_hotel)).getText().toString());
        // The label is total_distance filled with the distance to one decimal, e.g. 2.345 becomes
        // 2.3.
        assertEquals(screen.getString(R.string.total_distance, String.format("%.1f", pages.getHotelDistance(0))),
                ((TextView) first.findViewById(R.id.textview_distance)).getText().toString());
    }

    @Test
    public void mapSearchDrawsTheCachedHotelsInsideTheVisibleRegion() throws Exception {
        cacheHomeData();
        MapSearchActivity screen = Robolectric.buildActivity(MapSearchActivity.class, searchIntent(MapSearchActivity.class)).setup().get();
        GoogleMap map = mapOf(screen);
        // Read by field name, so renaming markerHotelMap breaks this test.
        Map<?, Hotel2> drawn = org.robolectric.util.ReflectionHelpers.getField(screen, "markerHotelMap");  // the hotels drawn on the map
        await(() -> !drawn.isEmpty());  // the first camera move over Gangnam at zoom 14
        // The h10 prefix marks the two Gangnam hotels and h20 the Hongdae ones.
        assertEquals(2, drawn.size());  // the two Gangnam hotels; Hongdae lies outside the region
        for (Hotel2 hotel : drawn.values()) assertTrue(hotel.getId().startsWith("h10"));
        // The zoom must still be the screen's starting 14.
        assertEquals(14, map.getCameraPosition().zoom, 0.01);
    }

    @Test
    public void mapSearchGoesToAPopularPlaceAndSearchesTheAreaShown() throws Exception {
        cacheHomeData();
        MapSearchActivity screen = Robolectric.buildActivity(MapSearchActivity.class, searchIntent(MapSearchActivity.class)).setup().get();
        GoogleMap map = mapOf(screen);
        Map<?, Hotel2> drawn = org.robolectric.util.ReflectionHelpers.getField(screen, "markerHotelMap");  // the hotels drawn on the map
        await(() -> !drawn.isEmpty());

        long now = android.os.SystemClock.uptimeMillis();
        // An ACTION_UP touch on the search box opens the place overlay that placeRow reads.
        screen.findViewById(R.id.autoCompleteTextView).dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        placeRow(screen, "홍대").performClick();  // the server's popular place
        // allMatch is true on an empty map as well, so the size check after it is what proves the
        // Hongdae hotels were drawn.
        await(() -> drawn.values().stream().allMatch(hotel -> hotel.getId().startsWith("h20")));
        assertEquals(2, drawn.size());

        // Moving the camera directly is enough to count as the user leaving the searched area.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(HottelUtil.SEOUL_GANGNAM, 14));  // the user pans back
        View searchArea = screen.findViewById(R.id.layout_projection);
        // layout_projection must be offered once the camera has moved away, and clicking it
        // searches the region now shown.
        assertEquals(View.VISIBLE, searchArea.getVisibility());
        searchArea.performClick();
        // As above, the size check that follows guards against an empty map passing allMatch.
        await(() -> drawn.values().stream().allMatch(hotel -> hotel.getId().startsWith("h10")));
        assertEquals(2, drawn.size());
    }

    @Test
    public void mapSearchPutsAPlacePickedFromThePredictionsAmongTheRecentOnes() throws Exception {
        cacheHomeData();
        MapSearchActivity screen = Robolectric.buildActivity(MapSearchActivity.class, searchIntent(MapSearchActivity.class)).setup().get();
        GoogleMap map = mapOf(screen);
        // The mock reports itself connected and is put into the private field before any text is
        // typed.
        GoogleApiClient connected = Mockito.mock(GoogleApiClient.class);  // Play services can't connect here
        Mockito.when(connected.isConnected()).thenReturn(true);
        org.robolectric.util.ReflectionHelpers.setField(screen, "googleApiClient", connected);
        long now = android.os.SystemClock.uptimeMillis();
        android.widget.TextView input = screen.findViewById(R.id.autoCompleteTextView);
        input.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        // Typing starts an autocomplete lookup, which is taken as the last entry in Places.lookups
        // and answered with one prediction.
        input.setText("서울역");
        ((Places.Pending<AutocompletePredictionBuffer>) Places.lookups.get(Places.lookups.size() - 1)).callback.onResult(
                new AutocompletePredictionBuffer(Arrays.asList(new AutocompletePrediction() {  // the answer Places would give
                    public String getDescription() { return "서울역, South Korea Seoul"; }
                    public CharSequence getPrimaryText(android.text.style.CharacterStyle style) { return "서울역"; }
                    public CharSequence getSecondaryText(android.text.style.CharacterStyle style) { return "South Korea Seoul"; }
                    public CharSequence getFullText(android.text.style.CharacterStyle style) { return getDescription(); }
                    public String getPlaceId() { return "place-seoul-station"; }
                })));
        // The row is found by the description the screen gave its SearchPlace.
        placeRow(screen, "서울역:Seoul").performClick();
        ((Places.Pending<PlaceBuffer>) Places.lookups.get(Places.lookups.size() - 1)).callback.onResult(
                new PlaceBuffer(Arrays.asList(() -> new com.google.android.gms.maps.model.LatLng(37.5547, 126.9707))));
        assertEquals(37.5547, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(13, map.getCameraPosition().zoom, 0.01);

        input.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 1, 1, 0));  // the overlay again
        // The picked place must now be flagged recent in the overlay and stored first in
        // preference_list_place_search, as JSON the app's Gson reads back as a RecentPlaceList.
        assertTrue(((SearchPlace) placeRow(screen, "서울역:Seoul").getTag()).getRecent());
        RecentPlaceList kept = HottelServerApi.getGson().fromJson(HottelUtil.getPreference().getStringPreferences("preference_list_place_search", null), RecentPlaceList.class);
        assertEquals("서울역:Seoul", kept.getCompletePlaces().get(0).getDescription());
    }

    /** The search overlay's row whose place reads description. */
    private static View placeRow(MapSearchActivity screen, String description) {
        // Rows are created and bound straight from the adapter rather than taken from the laid-out
        // list, so rows off screen are found too.
        RecyclerView places = screen.findViewById(R.id.recyclerview_result);
        RecyclerView.Adapter adapter = places.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(places, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            View body = row.itemView.findViewById(R.id.layout_body);
            // A row counts only when its layout_body is tagged with a SearchPlace of that
            // description; the first match is returned.
            if (body != null && body.getTag() != null && description.equals(((SearchPlace) body.getTag()).getDescription())) return body;
        }
        // Having no such row fails the test with the description named.
        throw new AssertionError("no row " + description);
    }

    @Test
    public void rocketDealsOpenFromTheHomeCardTheKeyCardAndTheMenu() throws Exception {
        // A stored Account Kit login lets MainActivity go straight to the server login and the
        // home list.
        HottelUtil.getPreference().setPreferences("login_already", true);
        HottelUtil.getPreference().setPreferences("login_type", 3);
        HottelUtil.getPreference().setPreferences("user_id", "AK.rocket");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView home = main.findViewById(R.id.recycler_view);
        await(() -> home.getAdapter() != null && home.getAdapter().getCount() > 1);

        // getView builds row 0 fresh, not attached to the list, and its rocket button must still
        // start RocketDealResultActivity from MainActivity.
        home.getAdapter().getView(0, null, home).findViewById(R.id.layer_btn_rocket_detail).performClick();  // the home's rocket card
        Intent deals = shadowOf(main).getNextStartedActivity();
        assertEquals(RocketDealResultActivity.class.getName(), deals.getComponent().getClassName());
        RocketDealResultActivity dealList = Robolectric.buildActivity(RocketDealResultActivity.class, deals).setup().get();
        ListView rows = dealList.findViewById(R.id.recycler_view);
        // After the header, positions 1 to 3 are the three deal hotels, and position 4 is a sample
        // row.
        assertEquals(Arrays.asList("h101", "h201", "h301"), Arrays.asList(hotelIdOf(rows, 1), hotelIdOf(rows, 2), hotelIdOf(rows, 3)));
        assertTrue(((Hotel2) rows.getItemAtPosition(4)).isRocketSample());
        View sample = rows.getAdapter().getView(4, null, rows);  // drawn as the screen draws it
        // The sample row is measured at an exact width of 320 and an open height before its
        // image's visibility is checked.
        sample.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(View.VISIBLE, sample.findViewById(R.id.imageview_sample).getVisibility());
        rows.performItemClick(null, 2, 0);
        assertEquals("h201", shadowOf(dealList).getNextStartedActivity().getStringExtra("hotel_id"));

        main.findViewById(R.id.btn_mobilekey_info).performClick();  // the key card's guide
        assertEquals(RocketGuideActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ((android.support.design.widget.TabLayout) main.findViewById(R.id.tabs_Layout)).getTabAt(2).select();
        android.widget.GridView menu = home.getAdapter().getView(1, null, home).findViewById(R.id.menu_gridview);
        int rocket = 9;  // the last row, acitivity_title_rocketcheckin
        // The grid is laid out at the height its layout params give it, so the check below fails
        // if that height stops short of the last item.
        int height = menu.getLayoutParams().height;
        menu.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 720, height);
        assertEquals(rocket, menu.getLastVisiblePosition());  // the grid is tall enough for its fourth row
        // Clicking the rocket item must start RocketVideoActivity, whose video view is then shown.
        menu.performItemClick(menu.getAdapter().getView(rocket, null, menu), rocket, 0);
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(RocketVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(View.VISIBLE, Robolectric.buildActivity(RocketVideoActivity.class, video).setup().get().findViewById(R.id.videoView).getVisibility());
    }
}
