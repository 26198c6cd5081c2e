package com.daldato.flashlight.core.log;

import android.text.TextUtils;

import com.daldato.flashlight.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote log switch, e.g. {"log":true}. A missing field turns logging off.
 */
public class LogConfig {

    /** Null, empty or malformed JSON leaves the current switch. */
    public static void update(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            boolean on = new JSONObject(json).optBoolean("log", false);
            Logger.enabled = on;
            Logger.DEBUG = on;
        } catch (JSONException e) {
            // ignore
        }
    }
}
