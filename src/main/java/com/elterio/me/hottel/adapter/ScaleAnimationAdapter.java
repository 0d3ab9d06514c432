/*
 * Wraps another RecyclerView adapter so each item view scales up on both axes from a starting
 * factor to full size, using 0.5 when none is given.
 */
package com.elterio.me.hottel.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ScaleAnimationAdapter extends BaseAnimationAdapter {
    
    private final float scale;
    
    public ScaleAnimationAdapter(RecyclerView.Adapter adapter) {
        this(adapter, 0.5f);
    }
    
    public ScaleAnimationAdapter(RecyclerView.Adapter adapter, float scale) {
        super(adapter);
        this.scale = scale;
    }
    
    @Override
    protected Animator[] createAnimators(View itemView) {
        // Both animators start at scale and end at 1.0.
        return new ObjectAnimator[] {ObjectAnimator.ofFloat(itemView, "scaleX", scale, 1.0f),ObjectAnimator.ofFloat(itemView, "scaleY", scale, 1.0f)};	//축소 후 복원

    }
}
