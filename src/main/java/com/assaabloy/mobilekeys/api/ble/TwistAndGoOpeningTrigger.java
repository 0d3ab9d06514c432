/*
 * Scan results arm the gyroscope and use up twists, while onSensorChanged records the time of the
 * last twist; scanReceived opens when that time is recent. shutdown, also reached through
 * noReadersInRange, unregisters the sensor and forgets any twist.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Opens a reader that offers motion opening when the phone is twisted while the reader is within its
 * motion range. The gyroscope is listened to only while such a reader is in range.
 */
public class TwistAndGoOpeningTrigger implements BleOpeningTrigger, SensorEventListener {

    /** Rotation rate, in rad/s around any axis, that counts as a twist. */
    private static final float TWIST_RATE = 4f;
    /** How long a twist stays good for an opening, in ms. */
    private static final long TWIST_VALIDITY = 2000L;

    private final SensorManager sensorManager;
    private boolean listening;
    /**
     * Written by onSensorChanged without the lock, so it is volatile; 0 means no twist is pending.
     */
    private volatile long lastTwist;

    public TwistAndGoOpeningTrigger(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void noReadersInRange() {
        shutdown();
    }

    @Override
    public synchronized OpeningResult scanReceived(Reader reader) {
        if (!reader.isOpeningTypeSupported(OpeningType.MOTION) || !reader.isInMotionRange()) {
            return OpeningResult.noOpening();
        }
        // Registration is retried on each in-range scan until it succeeds. With no gyroscope or no
        // sensor manager, lastTwist stays 0 and no motion opening happens.
        if (!listening && sensorManager != null) {
            Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            listening = gyroscope != null && sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
        }
        // Example: a twist at 1000 ms and a scan at 2500 ms give 1500 < 2000, so the reader opens.
        // Resetting lastTwist makes one twist open only once.
        if (System.currentTimeMillis() - lastTwist < TWIST_VALIDITY) {
            lastTwist = 0;
            return OpeningResult.open(reader, OpeningType.MOTION);
        }
        return OpeningResult.noOpening();
    }

    @Override
    public void sessionFinished(String sessionId, OpeningStatus openingStatus, OpeningType openingType) {
    }

    @Override
    public synchronized void shutdown() {
        if (listening) {
            sensorManager.unregisterListener(this);
            listening = false;
        }
        lastTwist = 0;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        for (float rate : event.values) {
            // A single axis beyond 4 rad/s in either direction is enough; for example, the values
            // (0.5, -4.2, 1.0) count as a twist.
            if (Math.abs(rate) > TWIST_RATE) {
                lastTwist = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
