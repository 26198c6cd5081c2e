/*
 * Draws a fixed number of dots that rise through the view while an animator cycles a shared
 * progress value from 0 to 1. startAnimation creates the animator and every update redraws the
 * view, and stopAnimation cancels it and clears the field. onDraw draws only while an animator
 * exists, so the non-null animator is the flag for whether the view is running.
 */
package com.daldato.flashlight.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Specks of light that float up through the beam while the torch is lit.
 */
public class FlFloatingAnimView extends View {
    private static final int SPECKS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float progress;

    public FlFloatingAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFF59D);
    }

    public void startAnimation() {
        // A second start while the view is running is ignored, so repeated calls never stack
        // animators.
        if (animator != null) {
            return;
        }
        // One pass from 0 to 1 takes 3 s and then starts over indefinitely, so each dot crosses
        // the full height every 3 s.
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(3000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            // Clearing the field makes onDraw skip drawing and lets a later startAnimation build a
            // fresh animator.
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animator == null) {
            return;
        }
        // Each speck rises from the bottom at its own phase and wraps around to the bottom again.
        for (int i = 0; i < SPECKS; i++) {
            // The i/SPECKS offset spreads the dots evenly over the cycle; at progress 0.9, dot 2
            // has phase (0.9 + 0.4) % 1 = 0.3, so it sits 30% of the way up.
            float phase = (progress + (float) i / SPECKS) % 1f;
            // Each dot has a fixed column at the centre of its fifth of the width; at a width of
            // 400, the columns are at 40, 120, 200, 280 and 360.
            float x = getWidth() * (i + 0.5f) / SPECKS;
            float y = getHeight() * (1f - phase);
            // The radius scales with the width plus a 2 px floor; at a width of 400 it is 400 / 40
            // + 2 = 12.
            canvas.drawCircle(x, y, getWidth() / 40f + 2, paint);
        }
    }
}
