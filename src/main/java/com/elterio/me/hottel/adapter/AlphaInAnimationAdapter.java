/*
 * Wraps another RecyclerView adapter through BaseAnimationAdapter and gives each item view one
 * animator that raises its alpha from a start value to fully opaque (1f). The start value defaults
 * to 0, so items fade in from invisible.
 */
package com.elterio.me.hottel.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A [RecyclerView.Adapter] decorator which adds a
 * fade in entry animation to the wrapped adapters views.
 */
public class AlphaInAnimationAdapter extends BaseAnimationAdapter {

    private static float defaultAlpha = 0.0f;

    private final float alpha;

    public AlphaInAnimationAdapter(final RecyclerView.Adapter adapter) {
        this(adapter, defaultAlpha);
    }

    /**
     * alpha is the starting opacity; for example, 0.5f fades each item from half to full
     * visibility.
     */
    public AlphaInAnimationAdapter(final RecyclerView.Adapter adapter, final float alpha) {
        super(adapter);
        this.alpha = alpha;
    }

    @Override
    protected Animator[] createAnimators(final View view) {
        return new Animator[] {
                ObjectAnimator.ofFloat(view, "alpha", alpha, 1f)
        };
    }
}
