/*
 * Holds ad transfer settings in its own preferences file and counts resumed activities, so it can
 * end the app's process once the app is in the background. startLifecycleMonitor must run before
 * its callbacks fire, because it creates the counter they adjust. After each activity stop, a
 * check 3 seconds later kills the process only if no activity is resumed and the stored terminator
 * flag is true; the flag is cleared first. updateTransConfig stores the JSON string and passes it
 * to DuAdNetwork.loadConfigs only when it is non-empty.
 */
package com.daldato.flashlight.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.daldato.flashlight.FlashlightApp;
import com.daldato.flashlight.ad.innerfullscreen.ActivityLifecycleAdapter;
import com.duapps.ad.base.DuAdNetwork;
import com.lemon.sweetcandy.f;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AdTransManager  {

    /**
     * A raw HashMap filled once in the static block, with each listed key mapped to the string
     * "0".
     */
    private static final Map<Integer, String> adUnitStatus = new HashMap();
    
    /**
     * Null until startLifecycleMonitor runs, and the lifecycle callbacks rely on it.
     */
    private AtomicInteger resumedActivityCount;
    private static AdTransManager instance;
    private static SharedPreferences transPrefs;

    static {
        adUnitStatus.put(10001, "0");
        adUnitStatus.put(163857, "0");
        adUnitStatus.put(163835, "0");
        adUnitStatus.put(163834, "0");
        adUnitStatus.put(163837, "0");
        adUnitStatus.put(163836, "0");
        adUnitStatus.put(163849, "0");
        adUnitStatus.put(163833, "0");
        adUnitStatus.put(163845, "0");
        adUnitStatus.put(163846, "0");
        adUnitStatus.put(163839, "0");
        adUnitStatus.put(163840, "0");
        adUnitStatus.put(163842, "0");
        adUnitStatus.put(163843, "0");
    }

    private AdTransManager() {

    }

    /**
     * Synchronized, so concurrent first calls create a single instance.
     */
    public static synchronized AdTransManager getInstance() {
        if (instance == null) {
            instance = new AdTransManager();
        }
        return instance;
    }

    public void startLifecycleMonitor() {
        // A fresh counter starting at 0 that counts resumed activities: it rises on resume and
        // falls on pause.
        resumedActivityCount = new AtomicInteger(0);
        FlashlightApp.getInstance().registerActivityLifecycleCallbacks(
                new ActivityLifecycleAdapter() {

                    @Override
                    public void onActivityResumed(Activity activity) {
                        resumedActivityCount.incrementAndGet();
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        resumedActivityCount.decrementAndGet();
                    }
                    
                    @Override
                    public void onActivityStopped(Activity activity) {
                        // Waits 3000 ms after the stop; if any activity resumes in that window,
                        // the count is above 0 and the process is left running.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (resumedActivityCount.get() <= 0) {
                                    if (AdTransManager.getInstance().isTerminator()) {

                                        AdTransManager.getInstance().logEvent("Suicide Performed! ");

                                        // Cleared first, and setTerminator uses commit, which
                                        // writes synchronously, so the stored false survives the
                                        // kill.
                                        AdTransManager.getInstance().setTerminator(false);

                                        // Ends this app's own process by its pid.
                                        Process.killProcess(Process.myPid());
                                    }
                                }
                            }
                        }, 3000l);
                    }
                });
    }

    public void updateTransConfig(String transConfig) {
        // Saved even when empty, so an empty string replaces any stored JSON, while only a
        // non-empty one is passed to loadConfigs.
        saveTransJson(transConfig);
        if (!TextUtils.isEmpty(transConfig)) {
            DuAdNetwork.loadConfigs(FlashlightApp.getInstance(), transConfig);
        }
    }

    private void saveTransJson(String config) {
        // apply writes asynchronously, unlike the commit calls in the flag setters.
        getTransPrefs().edit().putString("trans_target_json", config).apply();
    }

    public String getTransJson() {
        return getTransPrefs().getString("trans_target_json", "");
    }

    /**
     * Opened lazily from the application instance and cached in a static field.
     */
    private static SharedPreferences getTransPrefs() {
        if (transPrefs == null) {
            transPrefs = FlashlightApp.getInstance().getSharedPreferences("ad_trans_sp", Context.MODE_PRIVATE);
        }
        return transPrefs;
    }

    public f.b_2 getScreenStrategy() {
        // 4 is used when nothing is stored.
        int strategy = getTransPrefs().getInt("screen_strategy", 4);
        return f.b_2.findAdStrategy(strategy);
    }

    public void setTerminator(boolean terminator) {
        getTransPrefs().edit().putBoolean("terminator", terminator).commit();
    }

    public boolean isTerminator() {
        return getTransPrefs().getBoolean("terminator", false);
    }

    public void setConfigChange(boolean configChange) {
        getTransPrefs().edit().putBoolean("config_change", configChange).commit();
    }

    public void logEvent(String event) {
    }

}
