package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the YouTube Android Player API's YouTubeIntents (served by no registry here): a plain
 * view intent for the video, handed to whatever app on the device plays it.
 */
public class YouTubeIntents {

    public static boolean canResolvePlayVideoIntent(Context context) {
        return !context.getPackageManager().queryIntentActivities(createPlayVideoIntentWithOptions(context, "", false, false), 0).isEmpty();
    }

    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId, boolean fullscreen, boolean finishOnEnd) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId))
                .putExtra("force_fullscreen", fullscreen).putExtra("finish_on_ended", finishOnEnd);
    }
}
