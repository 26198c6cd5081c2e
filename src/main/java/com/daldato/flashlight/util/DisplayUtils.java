/*
 * Converts screen metrics to pixels. dipToPx adds 0.5 before truncating, so 3 dip at density 1.5
 * gives 4.5 + 0.5 = 5.
 */
package com.daldato.flashlight.util;

import android.content.Context;

public class DisplayUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dipToPx(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
