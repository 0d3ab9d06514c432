/*
 * Divides each angle by 90 degrees and adds the forward offset to the pitch. Multiplying by the
 * sensitivity then scales the offset along with the pitch. Each result is clamped into -1 to 1.
 * Index 0 is always 0.
 */
package com.elterio.me.hottel.widget;

import android.content.Context;
import android.hardware.SensorEvent;

/**
 * Turns orientation sensor readings (azimuth, pitch, roll in degrees) into tilt values from -1 to 1:
 * index 1 the forward tilt, shifted by the forward offset, index 2 the sideways tilt. The
 * sensitivity scales both.
 */
public class ParallaxTiltHelper {
    /**
     * Starts at 1, so readings are used unscaled until setTiltSensitivity runs. The offset starts
     * at 0.
     */
    private float sensitivity = 1;
    private float forwardOffset;

    public float[] interpretSensorEvent(Context context, SensorEvent event) {
        // Returns null instead of throwing when the event or its values are missing or hold fewer
        // than three readings, so callers must check for null.
        if (event == null || event.values == null || event.values.length < 3) return null;
        // Example: pitch 45, offset 0.2, sensitivity 1 gives 0.5 + 0.2 = 0.7. A roll of -135 gives
        // -1.5, which clamps to -1.
        return new float[]{0, clamp((event.values[1] / 90f + forwardOffset) * sensitivity), clamp(event.values[2] / 90f * sensitivity)};
    }

    private static float clamp(float value) {
        return Math.max(-1, Math.min(1, value));
    }

    public void setTiltSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
    }

    public void setForwardTiltOffset(float offset) {
        forwardOffset = offset;
    }
}
