/*
 * Receives BLE reader connection events from the SDK, logs each one, vibrates when a reader
 * engages or when an opening does not succeed, and broadcasts an intent when an opening succeeds.
 */
package com.elterio.me.hottel.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.logging.LogHub;

class ReaderConnectionHandler implements ReaderConnectionListener {
    private VibrationFeedback feedback;
    private Context context;
    private final Vibrator vibrator;

    private static final LogHub logger = LogHub.INSTANCE;

    ReaderConnectionHandler(Context context, VibrationFeedback feedback) {
        this.context = context;
        this.feedback = feedback;
        this.vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
        // A short engagement vibration is given only when a reader is reported; the log line still
        // runs for a null reader.
        if(reader != null) {
            feedback.readerEngaged();
        }
        logger.addLogEntry(this.getClass(), String.format("Bluetooth session opened. Reader: %s. Type: %s.", reader == null ? "none" : reader.address(), openingType.toString()));
    }

    @Override
    public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus) {
        logger.addLogEntry(this.getClass(), String.format("Bluetooth session failed. Reader: %s. Type: %s. Status: %s.", reader == null ? "none" : reader.address(), openingType.toString(), openingStatus.toString()));
    }

    @Override
    public void onReaderConnectionClosed(Reader reader, OpeningStatus openingStatus) {

        // Only SUCCESS sends the door-open broadcast. Any other status, including null, takes the
        // else branch and gives a one-second vibration.
        if(openingStatus != null && openingStatus.equals(OpeningStatus.SUCCESS)) {
            logger.addLogEntry(this.getClass(), String.format("Bluetooth session closed. " + "SUCCESS"));
            Intent intent = new Intent(HottelUtil.ACTION_SEOS_STATUS_DOOR_OPEN_RECEIVE);
            // Sent as a system-wide broadcast through the context, not through
            // LocalBroadcastManager, so receivers must be registered with the context to get it.
            context.sendBroadcast(intent);
        }
        else {
            logger.addLogEntry(this.getClass(), "Bluetooth session closed. "+openingStatus);
            vibrator.vibrate(1000);
        }
        logger.addLogEntry(this.getClass(), String.format("Bluetooth session closed. Reader: %s. Status: %s.", reader == null ? "none" : reader.address(), openingStatus));
    }
}
