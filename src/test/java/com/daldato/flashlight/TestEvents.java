package com.daldato.flashlight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Lets the main looper run a frame, as the app does (a view change holds other work until then),
 * and reads what the stat service stand-in received (uploaded first).
 */
public class TestEvents {

    public static List<String> values(String key) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        SharedPreferences sp = app.getSharedPreferences("dx_stat_service", Context.MODE_PRIVATE);
        List<String> out = new ArrayList<>();
        try {
            for (String name : new String[] {"uploaded", "events"}) {
                JSONArray events = new JSONArray(sp.getString(name, "[]"));
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    if (key.equals(event.getString("key"))) {
                        out.add(event.getString("value"));
                    }
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return out;
    }
}
