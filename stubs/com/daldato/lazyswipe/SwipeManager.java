/* Stand-in for the swipe SDK's manager: availability from the held swipe config, and the user's swipe switch. */
package com.daldato.lazyswipe;

import android.content.Context;
import android.content.SharedPreferences;

import com.daldato.flashlight.FlashlightApp;

public class SwipeManager {
    private static SwipeManager instance;

    public static synchronized SwipeManager getInstance() {
        if (instance == null) {
            instance = new SwipeManager();
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return FlashlightApp.getInstance().getSharedPreferences("lazyswipe_sdk", Context.MODE_PRIVATE);
    }

    /** The held swipe config's switch is on for this install. */
    public boolean isSwipeAvailable() {
        return a_2.a().isSwipeOn();
    }

    public void setSwipeEnabled(boolean enabled) {
        prefs().edit().putBoolean("swipe_enabled", enabled).commit();
    }

    public boolean isSwipeEnabled() {
        return prefs().getBoolean("swipe_enabled", false);
    }
}
