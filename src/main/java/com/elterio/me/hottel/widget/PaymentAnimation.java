/*
 * Each frame turns the animation time into a shown fraction: time itself when showing, 1 minus
 * time when hiding. That fraction sets the method panel's bottom margin, the background's alpha
 * and visibility, and whether the payment layout takes input. The animation lasts 300 ms.
 */
package com.elterio.me.hottel.widget;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

/**
 * Slides the payment-method panel up from below the screen (show) or back down (hide), dimming the
 * background in step.
 */
public class PaymentAnimation extends Animation {
    private final View paymentLayout;
    private final View backgroundLayout;
    private final View methodLayout;
    /**
     * Not final so that one instance can run in either direction.
     */
    private boolean show;

    public PaymentAnimation(View paymentLayout, View backgroundLayout, View methodLayout, boolean show) {
        this.paymentLayout = paymentLayout;
        this.backgroundLayout = backgroundLayout;
        this.methodLayout = methodLayout;
        this.show = show;
        setDuration(300);
    }

    /**
     * Set this before starting the animation again, since applyTransformation reads it on every
     * frame.
     */
    public void setShow(boolean show) {
        this.show = show;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float shown = show ? interpolatedTime : 1 - interpolatedTime;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) methodLayout.getLayoutParams();
        // The panel sits one full height below its place at 0 and in place at 1. Example: height
        // 400 at shown 0.25 gives a margin of -300.
        params.bottomMargin = (int) (-methodLayout.getHeight() * (1 - shown));
        methodLayout.setLayoutParams(params);
        backgroundLayout.setAlpha(shown);
        // At exactly 0 the background is made GONE, so it no longer draws or takes layout space.
        backgroundLayout.setVisibility(shown > 0 ? View.VISIBLE : View.GONE);
        // The payment layout takes input again only once the panel is fully hidden. For any shown
        // fraction above 0 it stays disabled.
        paymentLayout.setEnabled(shown == 0);
    }
}
