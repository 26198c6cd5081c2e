package com.daldato.flashlight.util;

import android.os.Build;

public class FeatureUtils {
    /**
     * Property animations (View alpha, translation, rotation setters) exist from API 11 on.
     */
    public static boolean isAnimationSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
