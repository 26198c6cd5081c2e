/*
 * Holds a fixed ordering of the mode numbers 0 to 4, and a store link that appends the running
 * app's package name when the class loads.
 */
package com.daldato.flashlight;

/**
 * App常量
 * 
 */
public class AppConstants {

    public static final int[] modeOrder = {
            1,
            4,
            3,
            2,
            0

    };

    // google play url
    public static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id="
                    + FlashlightApp.getInstance().getPackageName();
}
