/*
 * Runs the app's UI pieces under Robolectric, mostly outside any activity of the app. Calendar
 * cells come from calling the adapter directly, and home data goes through HotelManager. The
 * dialog, back handler and permission helper run on bare activities. The tests share only the
 * preferences that setUp creates, which HotelManager and the home-data test read and write through
 * HottelUtil.getPreference.
 */
package com.elterio.me.hottel;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elterio.me.hottel.activity.DialogCommon;
import com.elterio.me.hottel.adapter.CalendarAdapter;
import com.elterio.me.hottel.adapter.ConciergeAdapter;
import com.elterio.me.hottel.adapter.RecoListAdapter;
import com.elterio.me.hottel.data.CalendarDay;
import com.elterio.me.hottel.data.ChatMessage;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.data.UserComment;
import com.elterio.me.hottel.server.HomeData2;
import com.elterio.me.hottel.util.BackPressHandler;
import com.elterio.me.hottel.util.PermissionHelper;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The common dialog's answer, and the rules the UI layer rests on: the calendar's day cells, the home data's new-post flags and date
 * limit, the two-press exit, the permission request branches and the binder adapters' sections.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UiRulesTest {

    @Before
    public void setUp() {
        // Must run before any getPreference call made by the tests or by the code they drive.
        HottelUtil.createPreference(RuntimeEnvironment.getApplication());
    }

    /** The cells of the month, by day of month; a disabled day has no tag. */
    @SuppressWarnings("unchecked")
    private CalendarDay[] cells(RecyclerView.Adapter adapter) {
        // The parent is only needed to inflate each cell; it is never attached or laid out.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Indexed by day of month, so slots 1 to 31 are used and slot 0 is never filled.
        CalendarDay[] byDay = new CalendarDay[32];
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets its own holder of view type 0, so every cell reflects only the
            // onBindViewHolder call for that position.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holder, i);
            CalendarDay day = (CalendarDay) holder.itemView.findViewById(R.id.layout_date).getTag();
            // Cells whose layout_date carries no tag, such as disabled days, leave their slot
            // null.
            if (day != null) byDay[day.getDay()] = day;
        }
        return byDay;
    }

    private static Date day(Calendar month, int dayOfMonth) {
        // Cloned so that the caller's month is left unchanged.
        Calendar c = (Calendar) month.clone();
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return c.getTime();
    }

    @Test
    public void calendarMarksTodayTheStayAndItsBounds() {
        Date today = HottelUtil.getToday().getTime();
        Calendar later = HottelUtil.getToday();
        later.add(Calendar.MONTH, 2);
        CalendarDay[] now = cells(new CalendarAdapter(null, today, null, today, later.getTime(), 1));
        // Today's own cell carries the today flag.
        assertTrue(now[HottelUtil.getToday().get(Calendar.DAY_OF_MONTH)].getToday());
        // The day before today has no tag, so past days are disabled; on the 1st there is no
        // earlier day in this month to check.
        if (HottelUtil.getToday().get(Calendar.DAY_OF_MONTH) > 1) assertNull(now[HottelUtil.getToday().get(Calendar.DAY_OF_MONTH) - 1]);

        // Three nights from the 10th of a later month whose last bookable day is the 20th.
        CalendarDay[] stay = cells(new CalendarAdapter(null, day(later, 1), day(later, 10), today, day(later, 20), 3));
        // Three nights from the 10th map to cells like this: the 10th starts the stay, the 11th
        // and 12th lie inside it, and the 13th, the check-out day, ends it.
        assertTrue(stay[10].getStart());
        assertTrue(stay[11].getMiddle() && stay[12].getMiddle());
        assertTrue(stay[13].getEnd());
        // The day after check-out carries none of the four flags.
        assertFalse(stay[14].getStart() || stay[14].getMiddle() || stay[14].getEnd() || stay[14].getToday());
        // The 19th is the last cell with a tag; the 20th, passed as the bound, and the 21st carry
        // none.
        assertNotNull(stay[19]);
        assertNull(stay[20]);
        assertNull(stay[21]);
    }

    @Test
    public void commonDialogAnswersOkOrCancel() {
        // The title, content and button text travel as extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogCommon.class)
                .putExtra("title", "Bluetooth").putExtra("content", "Turn it on?").putExtra("btn", "Settings");
        DialogCommon dialog = Robolectric.buildActivity(DialogCommon.class, intent).setup().get();
        assertEquals("Turn it on?", ((TextView) dialog.findViewById(R.id.text_content)).getText().toString());
        // Confirm answers RESULT_OK and finishes the dialog.
        dialog.findViewById(R.id.text_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertTrue(dialog.isFinishing());

        // The same intent with oneBtn set hides the cancel button.
        DialogCommon oneButton = Robolectric.buildActivity(DialogCommon.class, intent.putExtra("oneBtn", true)).setup().get();
        assertEquals(View.GONE, oneButton.findViewById(R.id.text_cancel).getVisibility());
    }

    @Test
    public void homeDataFlagsNewPostsAndFallsBackOnTheDateLimit() {
        // Both last-seen stamps are 100, so the event at 200 counts as newer and the notice at 50
        // as older; only events are flagged.
        HottelUtil.getPreference().setPreferences("event_check", 100L);
        HottelUtil.getPreference().setPreferences("notice_check", 100L);
        HomeData2 data = new Gson().fromJson("{location_data:[], event_list:[{ts:200}], notice_first:{ts:50}, date_select_limit:0}", HomeData2.class);
        HotelManager manager = HotelManager.createInstance(RuntimeEnvironment.getApplication(), data);
        assertTrue(manager.hasEvents());
        assertFalse(manager.hasNotices());
        // A date_select_limit of 0 is not kept: the calendar_max_date pref falls back to 6.
        assertEquals(6, HottelUtil.getPreference().getIntPreferences("calendar_max_date", 0));

        manager.setCategory(0, "Seoul");
        // The value set at index 0 is read back at index 1.
        assertEquals("Seoul", manager.getCategory(1));
    }

    @Test
    public void backNeedsASecondPressWithinTwoSeconds() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        // The activity is only built, not created; it serves as the context and the object that
        // finishes.
        BackPressHandler handler = new BackPressHandler(activity);
        // The first press shows the finish_noti toast and leaves the activity running.
        handler.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.finish_noti), ShadowToast.getTextOfLatestToast());
        // A second press right after falls inside the two-second window, so the activity finishes.
        handler.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionIsAskedAtOnceOrExplainedFirst() {
        String location = Manifest.permission.ACCESS_FINE_LOCATION;
        // The result arrays are searched by permission name, not position: the location permission
        // is found at index 1, granted.
        assertTrue(PermissionHelper.isPermissionGranted(new String[]{"a", location}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}, location));
        // A permission that is found but denied, and one absent from the arrays, both give false.
        assertFalse(PermissionHelper.isPermissionGranted(new String[]{location}, new int[]{PackageManager.PERMISSION_DENIED}, location));
        assertFalse(PermissionHelper.isPermissionGranted(new String[]{"a"}, new int[]{PackageManager.PERMISSION_GRANTED}, location));

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        // With false as the last argument, the helper asks the system at once, with no rationale.
        PermissionHelper.requestPermission(activity, 7, location, false);
        assertArrayEquals(new String[]{location}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The AppCompat theme is set before create, as the support dialog fragment needs it.
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
        AppCompatActivity explained = controller.setup().get();
        // With a rationale due and true passed, the helper shows a dialog fragment tagged "dialog"
        // instead of requesting.
        shadowOf(explained.getPackageManager()).setShouldShowRequestPermissionRationale(location, true);
        PermissionHelper.requestPermission(explained, 8, location, true);
        // The fragment commit is posted to the main looper, so the looper is run before the
        // lookup.
        ShadowLooper.idleMainLooper();
        Fragment dialog = explained.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        // No request reaches the system while the rationale is shown.
        assertNull(shadowOf(explained).getLastRequestedPermission());
        ((PermissionHelper.PermissionRationaleDialog) dialog).dismiss();
        ShadowLooper.idleMainLooper();
        // Dismissing the rationale finishes the activity.
        assertTrue(explained.isFinishing());
    }

    @Test
    public void binderAdapterMapsPositionsToSections() {
        ConciergeAdapter chat = new ConciergeAdapter(null);
        ArrayList<ChatMessage> messages = new ArrayList<>();
        messages.add(new ChatMessage(true, false, "hi", "10:00", new Date(), false));
        messages.add(new ChatMessage(true, false, "hi", "10:00", new Date(), false));
        // Two messages give three rows: position 0 has view type 0, and position 2 has view type 1
        // at index 1 within its section.
        chat.setConciergeBinderData(messages);
        assertEquals(3, chat.getItemCount());
        assertEquals(0, chat.getItemViewType(0));
        assertEquals(1, chat.getItemViewType(2));
        assertEquals(1, chat.getBinderPosition(2));

        // A section with no binder takes no rows: position 0 is the first comment.
        RecoListAdapter reco = new RecoListAdapter();
        // Only the comment section holds data.
        reco.addREcoBinderData(new UserComment("nice", "10:00", "guest", null));
        assertEquals(1, reco.getItemCount());
        assertEquals(1, reco.getItemViewType(0));
        assertEquals(0, reco.getBinderPosition(0));
    }
}
