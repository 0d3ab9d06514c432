/*
 * Broadcast receiver that turns an alarm scheduled by RECOIntelligenceService.sendNotification
 * into a status-bar notification. It reads the icon resource, target activity class and info JSON
 * from the extras, and takes the title and desc from the JSON's "info" object. Tapping the
 * notification opens the target activity with the raw JSON as the RECOIntelligenceInfo extra,
 * which RECOIntelligence.checkInfo consumes.
 */
package com.vellatra.recointelligence;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import com.vellatra.recointelligence.util.Logger2;

public class RECOIntelligenceReceiver extends BroadcastReceiver {

    // Notification management
    private static int notificationId = 9999;
    private final String tag = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        int iconId = receivedIntent.getIntExtra("icon_id", -1);
        Class<?> targetActivity = (Class<?>) receivedIntent.getSerializableExtra("target_activity");
        String recoInfo = receivedIntent.getStringExtra("reco_info");

        // A missing extra, or JSON lacking info.title or info.desc, drops the broadcast without
        // any notification.
        if (iconId != -1 && targetActivity != null && recoInfo != null) {
            String title;
            String desc;

            try {
                JSONObject json = new JSONObject(recoInfo);
                JSONObject info = json.getJSONObject("info");

                title = info.getString("title");
                desc = info.getString("desc");
            } catch (JSONException e) {
                return;
            }

            Logger2.di(tag, "sendNotification()");

            Intent intent = new Intent(context, targetActivity);
            intent.putExtra("RECOIntelligenceInfo", recoInfo);
            // force new intent delivery
            intent.setAction(UUID.randomUUID().toString());
            // If the target activity is already on top, it receives the intent through onNewIntent
            // instead of a new instance, and any activities above it are cleared.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // PendingIntent matching compares the action, so the random action keeps
            // FLAG_UPDATE_CURRENT from overwriting the extras of an earlier pending notification
            // that also uses request code 0.
            PendingIntent pushIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconId);

            builder.setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(iconId)
                    .setLargeIcon(bitmap)
                    .setContentTitle(title)
                    .setContentText(desc)
                    .setContentIntent(pushIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The static ID walks down within the process and wraps. 9999 gives (9998 % 1000) +
            // 9000 = 9998, and 9000 gives (8999 % 1000) + 9000 = 9999, so the 1001st notification
            // replaces the first if it is still shown.
            notificationManager.notify(notificationId, builder.build());

            // Change ID for the next message (from 9999 down to 9000)
            notificationId = (notificationId - 1) % 1000 + 9000;
        }
    }
}
