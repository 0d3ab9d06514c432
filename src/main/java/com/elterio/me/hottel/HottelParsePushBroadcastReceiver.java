/*
 * Receives Parse push messages and turns them into app behaviour. onPushReceive reads the JSON
 * payload and picks one of three paths. An event payload becomes a system notification unless the
 * user has turned pushes off. A rocket payload becomes a mobile-key-issued broadcast. Any other
 * payload is treated as a concierge chat message: its alert text is split into a title and a body,
 * and the newest concierge rows are reloaded from Parse into ConciergeManager. Listeners are told
 * through a local broadcast, and a floating chat head shows the message. The shared preference
 * store and ConciergeManager are the state these paths update.
 */
package com.elterio.me.hottel;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.parse.FindCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;
import com.elterio.me.hottel.activity.MainActivity;
import com.elterio.me.hottel.data.ChatMessage;
import com.elterio.me.hottel.data.ConciergeManager;
import com.elterio.me.hottel.service.ChatHeadV2Service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HottelParsePushBroadcastReceiver extends ParsePushBroadcastReceiver {

    public static final String PARSE_DATA_KEY = "com.parse.Data";

    /**
     * Returns null when the stored string is not valid JSON.
     */
    private JSONObject parsePushData(Intent intent) {
        JSONObject obj = null;

        try {
            obj = new JSONObject(intent.getExtras().getString(PARSE_DATA_KEY));
        } catch (JSONException e) {
            // malformed payload yields null
        }

        return obj;
    }

    /**
     * Raises the persisted unread count by one on every call, even when the chat head is not
     * shown. On API 22 and lower the service starts directly. From API 23 it starts only if
     * overlay permission has been granted, and otherwise nothing is shown.
     */
    @SuppressLint("NewApi")
    private void showConciergeChatHead(Context context, String message) {
        int msgCount = HottelUtil.getPreference().getIntPreferences("concierge_updated_count", 0);
        msgCount = msgCount + 1;
        HottelUtil.getPreference().setPreferences("concierge_updated_count", msgCount);

        if (Build.VERSION.SDK_INT <= 22) {
            Intent service = new Intent(context, ChatHeadV2Service.class);
            service.putExtra(HottelUtil.CHATHEAD_EXTRA_MSG, message);
            service.putExtra(HottelUtil.CHATHEAD_EXTRA_MSG_COUNT, msgCount);
            context.startService(service);
        } else {
            if (Settings.canDrawOverlays(context)) {
                Intent service = new Intent(context, ChatHeadV2Service.class);
                service.putExtra(HottelUtil.CHATHEAD_EXTRA_MSG, message);
                service.putExtra(HottelUtil.CHATHEAD_EXTRA_MSG_COUNT, msgCount);
                context.startService(service);
            }
        }
    }

    /**
     * Loads up to 30 Concierge rows for the stored user key, newest first. It then either creates
     * the ConciergeManager singleton or adds the rows to the existing one. The chat head is shown
     * whether or not the query succeeds.
     */
    private void queryConciergeAndNotify(final Context context, final String title, final String message) {
        String userKey = HottelUtil.getPreference().getStringPreferences("user_key", "");

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Concierge");
        query.whereEqualTo("user_key", userKey);
        query.addDescendingOrder("updatedAt");
        query.setLimit(30);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    Logger2.v(Logger2.LogLevel.U, "parsepush updateConciergeManager: " + message);
                    ArrayList<ChatMessage> conciergeMsgList = ConciergeManager.convertMsg(list);

                    ConciergeManager o = ConciergeManager.getInstance();
                    if (o == null) {
                        ConciergeManager.createInstance(conciergeMsgList);
                    } else {
                        o.addAllComment(conciergeMsgList);
                    }

                    // o is the manager read before createInstance, so the chathead_icon preference
                    // is updated only when a manager already existed.
                    if (o != null && o.getLastComment() != null) {
                        String url = o.getLastComment().getIconUrl();
                        HottelUtil.getPreference().setPreferences("chathead_icon", url);
                    }

                    // A local broadcast, so only receivers registered in this process get the
                    // message text.
                    Intent pass = new Intent(HottelUtil.ACTION_PARSE_PUSH_RECEIVE);
                    pass.putExtra("parse_push_message_key", message);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(pass);
                } else {
                    Logger2.v(Logger2.LogLevel.U, "queryParseMessage Error: " + e.getMessage());
                }

                showConciergeChatHead(context, message);
            }
        });
    }

    /**
     * Fields are read only when hotel_name is present, and otherwise all three keep their defaults
     * ("", "", 0). If a later key is missing, the fields read before it keep their values and the
     * rest keep their defaults. The result goes out as a normal system broadcast, not a local one.
     */
    private void sendMobileKeyIssued(Context context, JSONObject obj) {
        String hotel_name = "";
        String purchase_key = "";
        int rocket_key_received = 0;

        if (obj.has("hotel_name")) {
            try {
                hotel_name = obj.getString("hotel_name");
                purchase_key = obj.getString("pur_id");
                rocket_key_received = obj.getInt("rocket_key_recieved");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(HottelUtil.ACTION_SEOS_MOBILE_KEY_ISSUED_RECEIVE);
        intent.putExtra("hotel_name", hotel_name);
        intent.putExtra("purchase_key", purchase_key);
        intent.putExtra("purchase_rocket_status", rocket_key_received);
        context.sendBroadcast(intent);
    }

    /**
     * Same query and merge as queryConciergeAndNotify, without the chat-head icon update.
     * onPushReceive uses it while the app is in the foreground.
     */
    private void queryConciergeUpdate(final Context context, final String message) {
        String userKey = HottelUtil.getPreference().getStringPreferences("user_key", "");

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Concierge");
        query.whereEqualTo("user_key", userKey);
        query.addDescendingOrder("updatedAt");
        query.setLimit(30);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    Logger2.v(Logger2.LogLevel.U, "parsepush updateConciergeManager: " + message);
                    ArrayList<ChatMessage> conciergeMsgList = ConciergeManager.convertMsg(list);

                    ConciergeManager o = ConciergeManager.getInstance();
                    if (o == null) {
                        ConciergeManager.createInstance(conciergeMsgList);
                    } else {
                        o.addAllComment(conciergeMsgList);
                    }

                    Intent pass = new Intent(HottelUtil.ACTION_PARSE_PUSH_RECEIVE);
                    pass.putExtra("parse_push_message_key", message);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(pass);
                } else {
                    Logger2.v(Logger2.LogLevel.U, "queryParseMessage Error: " + e.getMessage());
                }

                showConciergeChatHead(context, message);
            }
        });
    }

    /**
     * Every field is optional and stays null when absent. The tap intent opens a fresh
     * MainActivity whose extras depend on the deeplink type. webview passes a title and URL,
     * hotel_detail passes a hotel id and check-in date, and any other type adds no extras.
     */
    private void showEventNotification(final Context context, JSONObject eventObj) {
        try {
            String type = null;
            String title = null;
            String desc = null;
            String imgUrl = null;

            if (eventObj.has("type")) {
                type = eventObj.getString("type");
            }

            if (eventObj.has("title")) {
                title = eventObj.getString("title");
            }

            if (eventObj.has("desc")) {
                desc = eventObj.getString("desc");
            }

            if (eventObj.has("image")) {
                imgUrl = eventObj.getString("image");
            }

            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if (eventObj.has("deeplink")) {
                JSONObject deeplink = eventObj.getJSONObject("deeplink");
                if (deeplink.has("type")) {
                    String deeplinkType = deeplink.getString("type");
                    if (deeplinkType.equalsIgnoreCase("webview")) {
                        if (deeplink.has("web_title")) {
                            intent.putExtra("deep_link_webview_title", deeplink.getString("web_title"));
                        }

                        if (deeplink.has("web_url")) {
                            intent.putExtra("deep_link_webview_url", deeplink.getString("web_url"));
                        }
                    } else if (deeplinkType.equalsIgnoreCase("hotel_detail")) {
                        if (deeplink.has("hotel_id")) {
                            intent.putExtra("deep_link_hotel_id", deeplink.getString("hotel_id"));
                        }

                        if (deeplink.has("checkin_date")) {
                            intent.putExtra("deep_link_hotel_checkin", deeplink.getString("checkin_date"));
                        }
                    }
                }
            }

            // Request code 0 with FLAG_UPDATE_CURRENT means every event notification shares one
            // PendingIntent, and the newest extras replace earlier ones.
            final PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // An image event loads the picture asynchronously, scaled to 720x350, and posts only
            // once the bitmap is ready. If the load never succeeds, no notification appears.
            if (type != null && type.equalsIgnoreCase("image")) {
                final String titleMsg = title;
                final String descMsg = desc;

                Glide.with(context).load(imgUrl).asBitmap().into(new SimpleTarget<Bitmap>(720, 350) {
                    @Override
                    public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        NotificationCompat.Builder noti2 = (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_stat_notify_hottel)
                                .setContentTitle(titleMsg)
                                .setContentText(descMsg)
                                .setTicker(context.getString(R.string.push_event_ticker));

                        NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
                        pictureStyle.setBigContentTitle(titleMsg);
                        pictureStyle.setSummaryText(descMsg);
                        pictureStyle.bigPicture(resource);
                        noti2.setStyle(pictureStyle);
                        noti2.setContentIntent(pIntent);
                        noti2.setAutoCancel(true);
                        noti2.setColor(context.getResources().getColor(R.color.hottel_color));

                        NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // A fixed id, so a new image event replaces the previous image
                        // notification.
                        noti.notify(222, noti2.build());
                    }
                });

            } else {
                NotificationCompat.Builder noti2 = (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_notify_hottel)
                        .setContentTitle(title)
                        .setContentText(desc)
                        .setTicker(context.getString(R.string.push_event_ticker));

                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                inboxStyle.setBigContentTitle(title);

                if (desc != null) {
                    // Each line of desc becomes its own inbox line. A null desc still adds one
                    // empty line, so the expanded view is not empty.
                    String[] lines = desc.split(System.getProperty("line.separator"));
                    for (int i = 0; i < lines.length; i++) {
                        inboxStyle.addLine(lines[i]);
                    }
                } else {
                    inboxStyle.addLine("");
                }

                noti2.setStyle(inboxStyle);
                noti2.setContentIntent(pIntent);
                noti2.setAutoCancel(true);
                noti2.setColor(context.getResources().getColor(R.color.hottel_color));

                NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // A fixed id, so a new text event replaces the previous text notification. It is
                // separate from the image id 222, so one of each can be shown.
                noti.notify(333, noti2.build());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null, so no builder is supplied here. Notifications are built in
     * showEventNotification instead.
     */
    @Override
    protected NotificationCompat.Builder getNotification(Context context, Intent intent) {
        return null;
    }

    /**
     * Only records the app-open in Parse analytics and starts no activity.
     */
    @Override
    protected void onPushOpen(Context context, Intent intent) {
        ParseAnalytics.trackAppOpenedInBackground(intent);
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // obj is null when the payload is not valid JSON.
        JSONObject obj = parsePushData(intent);
        switch (intent.getAction()) {
            case "com.parse.push.intent.RECEIVE":
                Logger2.v(Logger2.LogLevel.U, "onPushReceive RECEIVE " + obj);
                String msg = null;
                try {
                    // The payload keys are checked in order: event first, then rocket. Both
                    // branches break out of the switch, so they never reach the concierge path
                    // below.
                    if (obj.has("event")) {
                        // The preference store may not exist yet in this process, so it is created
                        // before it is read.
                        if (HottelUtil.getPreference() == null) {
                            HottelUtil.createPreference(context);
                        }
                        boolean pushIgnore = HottelUtil.getPreference().getBooleanPreferences("preference_push_ignore", false);
                        if (!pushIgnore) {
                            showEventNotification(context, obj.getJSONObject("event"));
                        }
                        break;
                    } else if (obj.has("rocket")) {
                        sendMobileKeyIssued(context, obj);
                        break;
                    }

                    if (obj.has("alert")) {
                        msg = obj.getString("alert");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Logger2.v(Logger2.LogLevel.U, "onPushReceive RECEIVE " + msg);

                String message = "";
                String title = "";
                if (msg != null) {
                    // The first part becomes the title and the rest are joined with no separator.
                    // Parts A, B and C give the title A and the message BC. With no alert, both
                    // stay empty.
                    String[] messages = msg.split(context.getString(R.string.push_message_split));
                    for (int i = 0; i < messages.length; i++) {
                        if (i == 0) title = messages[i];
                        else message += messages[i];
                    }
                }

                if (HottelUtil.getPreference() == null) {
                    HottelUtil.createPreference(context);
                }

                // In the background the chat-head icon is also refreshed. In the foreground only
                // the concierge data is merged. Both paths send the local broadcast and show the
                // chat head.
                if (!HottelUtil.isAppForground(context)) {
                    queryConciergeAndNotify(context, title, message);
                } else {
                    queryConciergeUpdate(context, message);
                }

                break;
            case "com.parse.push.intent.OPEN":
                Logger2.v(Logger2.LogLevel.U, "onPushReceive OPEN " + obj);
                onPushOpen(context, intent);
                break;
            case "com.parse.push.intent.DELETE":
                Logger2.v(Logger2.LogLevel.U, "onPushReceive DELETE " + obj);
                break;
        }
    }
}
