/*
 * Gives a short vibration when a reader engages, and does nothing when the device has no vibrator
 * service.
 */
package com.elterio.me.hottel.bluetooth;

import android.content.Context;
import android.os.Vibrator;

public class VibrationFeedback {
    private final Vibrator vibrator;

    public VibrationFeedback(Context context) {
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void readerEngaged() {
        if(vibrator != null) {
            // 300 ms is shorter than the one-second vibration ReaderConnectionHandler uses for a
            // failed opening.
            vibrator.vibrate(300);
        }
    }
}
