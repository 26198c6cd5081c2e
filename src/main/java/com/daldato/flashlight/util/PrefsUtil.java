package com.daldato.flashlight.util;

import android.content.SharedPreferences;

public class PrefsUtil {
    /**
     * Writes the edit in the background.
     */
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
