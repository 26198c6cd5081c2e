/* Stand-in for the DX stat service's client: keeps the events it receives; it has no server, so upload moves them to an "uploaded" list. */
package com.daldato.DXStatService.stat;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatHelper {
    private static final String PREFS = "dx_stat_service";

    public static synchronized void reportEvent(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONArray events = read(sp, "events");
        JSONObject event = new JSONObject();
        try {
            event.put("key", key);
            event.put("value", value);
        } catch (JSONException e) {
        }
        events.put(event);
        sp.edit().putString("events", events.toString()).commit();
    }

    public static synchronized void upload(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONArray uploaded = read(sp, "uploaded");
        JSONArray events = read(sp, "events");
        for (int i = 0; i < events.length(); i++) {
            uploaded.put(events.opt(i));
        }
        sp.edit().putString("uploaded", uploaded.toString()).remove("events").commit();
    }

    /** The install's channel: the installer's package name, "unknown" when none is recorded. */
    public static String getLcService(Context context) {
        String installer = null;
        try {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
        }
        return installer == null ? "unknown" : installer;
    }

    private static JSONArray read(SharedPreferences sp, String name) {
        try {
            return new JSONArray(sp.getString(name, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
