/* Stand-in for the search SDK's config: the JSON the app hands in; "swipe" and "float_search" switch SDK features. */
package com.duapps.search;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchConfig {
    private static final String PREFS = "du_search_sdk";
    private static JSONObject current;

    /** Applies the config now; malformed JSON leaves the current one. */
    public static void updateConfig(Context context, String json) {
        try {
            current = new JSONObject(json);
        } catch (JSONException e) {
        }
    }

    public static void saveConfig(Context context, String json) {
        prefs(context).edit().putString("config", json).commit();
    }

    public static String getSavedConfig(Context context) {
        return prefs(context).getString("config", "{}");
    }

    /** The applied config; before any update, the saved one. */
    public static JSONObject get(Context context) {
        if (current == null) {
            updateConfig(context, getSavedConfig(context));
        }
        return current != null ? current : new JSONObject();
    }

    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
