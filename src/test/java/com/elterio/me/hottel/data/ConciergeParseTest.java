/*
 * Saves 32 concierge rows under one fresh user key, plus one row under another key, on a live
 * Parse server, then queries them the way the app does and checks what ConciergeManager builds
 * from the result. Save order decides which rows the descending, limit-30 query keeps, and the
 * manager's list comes out oldest first.
 */
package com.elterio.me.hottel.data;

import android.app.Application;

import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.ParseTestServer;
import com.elterio.me.hottel.R;
import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The concierge chat's Parse path against parse-server: messages saved as ConciergeActivity saves them,
 * read back as ConciergeActivity and MainActivity query them, into ConciergeManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConciergeParseTest {

    @Test
    public void newestThirtyOfTheUserReachTheManager() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Parse server must be reachable before initialize and before the blocking saves
        // below.
        ParseTestServer.ensureRunning(app.getString(R.string.parse_server_url));
        // As GlobalApplication.onCreate sets Parse up.
        Parse.enableLocalDatastore(app);
        Parse.initialize(new Parse.Configuration.Builder(app)
                .applicationId(app.getString(R.string.parse_app_id))
                .clientKey("")
                .server(app.getString(R.string.parse_server_url))
                .build());
        // Sets up the preferences that HottelUtil.getPreference() returns; the manager's effect on
        // chathead_icon is read from there at the end.
        HottelUtil.createPreference(app);

        // A nanoTime suffix keeps rows left on the server by earlier runs out of this query.
        String userKey = "test-" + System.nanoTime();
        // 31 own messages plus the reply give 32 rows for the key, two more than the limit, so the
        // two oldest, messages 0 and 1, must drop out.
        for (int i = 0; i < 31; i++) {
            // The fields ConciergeActivity.saveMessage sets.
            ParseObject message = new ParseObject("Concierge");
            message.put("me", true);
            message.put("msg", "message " + i);
            message.put("like", false);
            message.put("screenName", "home");
            message.put("hotelName", "7");
            message.put("versionName", "1.0");
            message.put("user_key", userKey);
            message.put("deviceToken", "token");
            message.save();
        }
        ParseObject reply = new ParseObject("Concierge");
        reply.put("me", false);
        reply.put("msg", "reply");
        reply.put("profile_image", "staff.png");
        reply.put("user_key", userKey);
        reply.save();
        // A row under another key, which whereEqualTo must exclude.
        ParseObject other = new ParseObject("Concierge");
        other.put("me", false);
        other.put("msg", "to someone else");
        other.put("user_key", userKey + "-other");
        other.save();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Concierge");
        query.whereEqualTo("user_key", userKey);
        query.addDescendingOrder("updatedAt");
        query.setLimit(30);
        List<ParseObject> found = query.find();

        ArrayList<ChatMessage> comments = ConciergeManager.createInstance(ConciergeManager.convertMsg(found))
                .getOneCommentList();
        assertEquals(30, comments.size());
        // Oldest first: messages 0 and 1 fall outside the newest 30.
        assertEquals("message 2", comments.get(0).comment);
        assertFalse(comments.get(0).left);
        assertTrue(comments.get(0).dayFirst);
        // The reply, saved last, is the newest row and so ends the oldest-first list; its me=false
        // makes it a left-side message.
        assertEquals("reply", comments.get(29).comment);
        assertTrue(comments.get(29).left);
        assertEquals("staff.png", HottelUtil.getPreference().getStringPreferences("chathead_icon", null));
        // In the descending query result index 0 is the reply and index 1 is message 30, which
        // carries screenName.
        assertEquals("home", found.get(1).getString("screenName"));
    }
}
