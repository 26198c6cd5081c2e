/* Stand-in for the search SDK's swipe config manager: the "swipe" switch of the search config. */
package com.duapps.search.internal.config;

import android.content.Context;

import com.duapps.search.SearchConfig;

public class SwipeConfigManager {
    private static SwipeConfigManager instance;

    public static synchronized SwipeConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new SwipeConfigManager(context.getApplicationContext());
        }
        return instance;
    }

    private final Context context;

    private SwipeConfigManager(Context context) {
        this.context = context;
    }

    public boolean isEnabled() {
        return SearchConfig.get(context).optBoolean("swipe", false);
    }

    /** Re-applies the saved config and records when. */
    public void refresh() {
        SearchConfig.updateConfig(context, SearchConfig.getSavedConfig(context));
        SearchConfig.prefs(context).edit().putLong("swipe_refresh_time", System.currentTimeMillis()).commit();
    }
}
