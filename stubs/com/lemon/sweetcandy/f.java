/* Stand-in for the screen-saver SDK's entry: takes the app's screen-saver config; b_2 is an ad strategy by number. */
package com.lemon.sweetcandy;

import android.content.Context;

import org.json.JSONObject;

public class f {
    private static f instance;
    private final Context context;

    private f(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized f a(Context context) {
        if (instance == null) {
            instance = new f(context);
        }
        return instance;
    }

    /** Stored as "app_config" in the SDK's prefs. */
    public void c(JSONObject config) {
        SweetCandyManager.prefs(context).edit().putString("app_config", config.toString()).commit();
    }

    public static class b_2 {
        public final int plan;

        private b_2(int plan) {
            this.plan = plan;
        }

        public static b_2 findAdStrategy(int plan) {
            return new b_2(plan);
        }
    }
}
