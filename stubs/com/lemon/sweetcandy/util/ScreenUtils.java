/*
 * Stand-in for the screen-saver SDK's screen helper.
 */
package com.lemon.sweetcandy.util;

import android.content.Context;

public class ScreenUtils {
    public static int dipToPx(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
