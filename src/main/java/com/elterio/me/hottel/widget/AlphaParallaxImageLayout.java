package com.elterio.me.hottel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elterio.me.hottel.resource.Styleable;

/**
 * 3D 배경 시차 레이아웃 클래스.
 * 
 * 1. 기기의 기울기에 따른 이미지 이동
 * 2. 이미지 변경 효과
 * 
 */
public class AlphaParallaxImageLayout extends FrameLayout implements SensorEventListener {

    private Drawable drawable;
    private ParallaxImageView frontImage;
    private ParallaxImageView backImage;
    // sensors
    private SensorManager sensorManager;
    private ParallaxTiltHelper tiltHelper;

    public AlphaParallaxImageLayout(Context context) {
        this(context, null);
    }

    public AlphaParallaxImageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both children receive the same attrs and defStyleAttr. The first styleable attribute gives
     * the initial front image, or 0 when it is unset.
     */
    public AlphaParallaxImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = getContext().obtainStyledAttributes(attrs, Styleable.AlphaParallaxImageLayout);
        int resourceID = array.getResourceId(0, 0);
        tiltHelper = new ParallaxTiltHelper();
        tiltHelper.setTiltSensitivity(0.8f);
        frontImage = new ParallaxImageView(context, attrs, defStyleAttr);
        backImage = new ParallaxImageView(context, attrs, defStyleAttr);
        frontImage.setParallaxIntensity(1);
        backImage.setParallaxIntensity(1);
        frontImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frontImage.setImageResource(resourceID);
        // FrameLayout draws children in the order they are added, so back goes first and front
        // paints over it.
        addView(backImage);
        addView(frontImage);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A null result leaves both images where they are. Both images always move by the same
        // amount, so only their alphas tell them apart.
        float[] result = tiltHelper.interpretSensorEvent(getContext(), event);
        if (result != null) {
            frontImage.setTranslate(result[2], result[1]);
            backImage.setTranslate(result[2], result[1]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Register for sensor updates. This should typically be called in the onResume() method of
     * activities and fragments
     */
    public void registerSensorManager() {
        // The null check prevents a second registration. unregisterSensorManager clears the field
        // so that registering works again.
        if (getContext() != null && sensorManager == null) {
            sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
    }

    /**
     * Front and back alphas always sum to 1. With alpha 0.3, false gives front 0.7 and back 0.3,
     * and true gives front 0.3 and back 0.7.
     */
    public void setAlpha(boolean orientation, float alpha) {
        if (orientation) {
            alpha = 1 - alpha;
        }
        frontImage.setAlpha(1 - alpha);
        backImage.setAlpha(alpha);
    }

    /**
     * set the background
     *
     * @param resourceID
     */
    public void setBackground(int resourceID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = getResources().getDrawable(resourceID, getContext().getTheme());
        } else {
            drawable = getResources().getDrawable(resourceID);
        }
        backImage.setImageDrawable(drawable);

    }

    /**
     * Puts the drawable last set by setBackground on the front at full opacity and empties the
     * back. That drawable is null if setBackground was never called.
     */
    public void setChanged(int resourceID) {
        backImage.setAlpha(0);
        backImage.setImageDrawable(null);
        frontImage.setAlpha(1);
        frontImage.setImageDrawable(drawable);
    }

    public void setForeground(int resourceID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            frontImage.setImageDrawable(getResources().getDrawable(resourceID, getContext().getTheme()));
        } else {
            frontImage.setImageDrawable(getResources().getDrawable(resourceID));
        }
    }

    /**
     * Sets an offset to counter behavior of how Android/Sensors interpret tilt direction
     *
     * @param offset A value between -1 and 1, 0 being no offset and 1 being 100% offset.
     */
    public void setForwardTiltOffset(float offset) {
        // Exactly ±1 is allowed, while 1.5 or -1.5 throws.
        if (Math.abs(offset) > 1) {
            throw new IllegalArgumentException("Parallax forward tilt offset must be less than or equal to 1.0");
        }
        tiltHelper.setForwardTiltOffset(offset);
    }

    /**
     * Sets a custom sensitivity
     *
     * @param sensitivity A value greater than 0, higher to adjust more
     *                    sensitivity and lower value less sensitive.
     */
    public void setTiltSensitivity(float sensitivity) {
        tiltHelper.setTiltSensitivity(sensitivity);
    }

    /**
     * Unregister from sensor updates. This should typically be called in the onPause() method of
     * activities and fragments
     */
    public void unregisterSensorManager() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }
}
