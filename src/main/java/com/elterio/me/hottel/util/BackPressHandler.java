/*
 * Implements press-back-twice-to-exit: the first press shows a guide toast and starts a 2000 ms
 * window, and a second press inside it finishes the activity. Example: a press at t=10000 shows
 * the toast, a press at 11500 (≤ 12000) finishes, and a press at 12500 instead restarts the
 * window.
 */
package com.elterio.me.hottel.util;

import android.app.Activity;
import android.widget.Toast;

import com.elterio.me.hottel.R;

/**
 * 종료
 */
public class BackPressHandler {

    /**
     * Starting at 0 makes the first press always fall outside the window.
     */
    private long lastBackPressTime = 0;
    private Toast toast;

    private Activity activity;

    public BackPressHandler(Activity context) {
        this.activity = context;
    }

    public void onBackPressed() {
        if (System.currentTimeMillis() > lastBackPressTime + 2000) {
            lastBackPressTime = System.currentTimeMillis();
            showGuide();

        } else if (System.currentTimeMillis() <= lastBackPressTime + 2000) {
            activity.finish();
            // Cancels the guide toast so it does not linger after the activity closes.
            toast.cancel();
        }
    }

    public void showGuide() {
        toast = Toast.makeText(activity, activity.getString(R.string.finish_noti), Toast.LENGTH_SHORT);
        toast.show();
    }
}
