/* Stand-in for the DU ad SDK's network setup: the trans config says which channel serves each placement.
   Format: {"<pid>": channelType, "<pid>_admob": 1 install (default) or 0 content}; unnamed placements get 0. */
package com.duapps.ad.base;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class DuAdNetwork {
    private static JSONObject config;

    public static void loadConfigs(Context context, String json) {
        try {
            config = new JSONObject(json);
        } catch (JSONException e) {
            // A malformed config keeps the previous one.
        }
    }

    public static int getChannelType(int pid) {
        return config == null ? 0 : config.optInt(String.valueOf(pid), 0);
    }

    public static int getAdmobAdType(int pid) {
        return config == null ? 1 : config.optInt(pid + "_admob", 1);
    }
}
