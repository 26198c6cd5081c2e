/* Stand-in for the screen-saver SDK's manager: keeps its remote config and the user's screen-saver switch. */
package com.lemon.sweetcandy;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class SweetCandyManager {
    private static SweetCandyManager instance;
    private final Context context;

    private SweetCandyManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SweetCandyManager getInstance(Context context) {
        if (instance == null) {
            instance = new SweetCandyManager(context);
        }
        return instance;
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("sweet_candy_sdk", Context.MODE_PRIVATE);
    }

    /** Stored as "config". */
    public void updateConfig(JSONObject config) {
        prefs(context).edit().putString("config", config.toString()).commit();
    }

    /** The user's switch, stored as "enabled". */
    public void setScreenSaverEnabled(boolean enabled) {
        prefs(context).edit().putBoolean("enabled", enabled).commit();
    }
}
