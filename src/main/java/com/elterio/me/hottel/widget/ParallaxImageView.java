/*
 * Enlarges the view around its centre and shifts it by a fraction of its own size. At a full tilt
 * the enlarged image moves exactly to its edge. Example with intensity 2 and width 1000: scale 1.2
 * puts 100 px beyond each side, and x = 1 moves it 100 px.
 */
package com.elterio.me.hottel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image drawn slightly enlarged so it can shift with the device's tilt. The intensity sets how
 * far: each unit adds 10% of size and lets the image move by half of that.
 */
public class ParallaxImageView extends ImageView {
    /**
     * Read by setTranslate. It stays 0 until setParallaxIntensity runs, so before that the image
     * neither scales nor moves.
     */
    private float intensity;

    public ParallaxImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setParallaxIntensity(float intensity) {
        this.intensity = intensity;
        setScaleX(1 + 0.1f * intensity);
        setScaleY(1 + 0.1f * intensity);
    }

    /** x and y run from -1 to 1 across the full tilt range. */
    public void setTranslate(float x, float y) {
        // getWidth and getHeight are 0 before layout, so calls made that early shift nothing.
        setTranslationX(x * getWidth() * 0.05f * intensity);
        setTranslationY(y * getHeight() * 0.05f * intensity);
    }
}
