/* Stand-in for the remote config service's client: keeps the last value per config id in the app's storage and calls that id's listeners when a value arrives. */
package com.duapps.configdistributestrategy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.daldato.flashlight.FlashlightApp;
import com.daldato.library.notify.config.ConfigChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigDistributor {
    private static Map<String, Set<ConfigChangeListener>> listeners;

    private static SharedPreferences store() {
        return FlashlightApp.getInstance().getSharedPreferences("config_distributor", Context.MODE_PRIVATE);
    }

    public static synchronized void register(String id, ConfigChangeListener listener) {
        if (listeners == null) {
            listeners = new HashMap<>();
        }
        Set<ConfigChangeListener> set = listeners.get(id);
        if (set == null) {
            set = new LinkedHashSet<>();
            listeners.put(id, set);
        }
        set.add(listener);
    }

    /** The last value delivered for the id, null when none. */
    public static String getCache(String id) {
        return store().getString(id, null);
    }

    /** The service's delivery of a value: cached, then handed to the id's listeners on the main thread. */
    public static void deliver(final String id, final String value) {
        store().edit().putString(id, value).commit();
        final List<ConfigChangeListener> targets;
        synchronized (ConfigDistributor.class) {
            Set<ConfigChangeListener> set = listeners == null ? null : listeners.get(id);
            targets = set == null ? new ArrayList<ConfigChangeListener>() : new ArrayList<>(set);
        }
        Runnable call = new Runnable() {
            @Override
            public void run() {
                for (ConfigChangeListener listener : targets) {
                    listener.onConfigChanged(id, value);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            new Handler(Looper.getMainLooper()).post(call);
        }
    }
}
