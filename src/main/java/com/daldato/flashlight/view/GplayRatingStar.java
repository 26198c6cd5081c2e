/*
 * Lays out five identical star images side by side at equal widths and gives them a staggered
 * pop-in animation on request.
 */
package com.daldato.flashlight.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flashlight.power.shin.R;

/**
 * A row of five stars; playAnimation() pops them in one after another.
 */
public class GplayRatingStar extends LinearLayout {
    private static final int STAR_COUNT = 5;

    public GplayRatingStar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < STAR_COUNT; i++) {
            ImageView star = new ImageView(context);
            star.setImageResource(R.drawable.fl_rate_star);
            // A width of 0 with weight 1 makes each star take an equal fifth of the row, whatever
            // the image size.
            addView(star, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void playAnimation() {
        for (int i = 0; i < getChildCount(); i++) {
            ImageView star = (ImageView) getChildAt(i);
            // Scaling to 0 first hides every star until its own delay passes, and it restarts the
            // effect if the method is called again.
            star.setScaleX(0);
            star.setScaleY(0);
            // The stars start 120 ms apart and each grows for 240 ms, so the fifth star begins at
            // 480 ms and the row is complete at 720 ms.
            star.animate().scaleX(1).scaleY(1).setStartDelay(i * 120L).setDuration(240).start();
        }
    }
}
