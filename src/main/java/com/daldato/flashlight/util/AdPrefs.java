/*
 * Wraps the application's "ad_prefs" preferences. It offers simple getters and setters for click
 * time, ad counters and the rate guide, setters that store swipe and search config fields under
 * fixed keys, and a lazily parsed JSON other config with defaulted switches and intervals.
 * prepareConfigs copies the stored fields into three static JSON objects, which the getters then
 * wrap for the SDKs. Every access goes through FlashlightApp.getInstance(), so it works only after
 * the application's onCreate has set the instance.
 */
package com.daldato.flashlight.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.daldato.flashlight.FlashlightApp;
import com.daldato.lazyswipe.a_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad and remote-config state kept in the app's prefs, and the configs handed to the swipe,
 * search and screen-saver SDKs.
 */
public class AdPrefs {
    private static final String PREFS_NAME = "ad_prefs";

    // The other config as refreshConfig parsed it; null until then.
    private static JSONObject otherConfig;

    // Built by prepareConfigs.
    private static JSONObject currentConfig;
    private static JSONObject swipeConfig;
    private static JSONObject searchConfig;

    /**
     * Looked up on each call through the application, so the prefs file is not tied to any
     * activity.
     */
    private static SharedPreferences prefs() {
        return FlashlightApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Organic until something stores otherwise. */
    public static boolean isOrganic() {
        return prefs().getBoolean("organic", true);
    }

    /** The package's first install time. */
    public static long getInstallTime(Context context) {
        try {
            // firstInstallTime stays the same across updates. If the package cannot be found, 0 is
            // returned, which callers see as the epoch.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0L;
        }
    }

    public static long getLastClickTime(Context context) {
        return prefs().getLong("last_click_time", 0L);
    }

    public static void setLastClickTime(Context context, long time) {
        // BaseCardView writes this on every ad click, before its click hook and listener run.
        PrefsUtil.apply(prefs().edit().putLong("last_click_time", time));
    }

    /** The install time while no ad time is stored, so a new install gets the protect hours. */
    public static long getLastIfaTime(Context context) {
        return prefs().getLong("last_ifa_time", getInstallTime(context));
    }

    public static int getIfaCount() {
        return prefs().getInt("ifa_count", 0);
    }

    public static void setIfaCount(int count) {
        PrefsUtil.apply(prefs().edit().putInt("ifa_count", count));
    }

    public static boolean isRateGuideDone() {
        return prefs().getBoolean("rate_guide_done", false);
    }

    public static void setRateGuideDone(boolean done) {
        PrefsUtil.apply(prefs().edit().putBoolean("rate_guide_done", done));
    }

    // Swipe config, stored under its field names.

    public static void setSwitch(String name, boolean organic, boolean isNew, boolean on) {
        // For example, setSwitch("swipe", true, true, on) writes "swipe_organ_switch_new", and
        // setSwitch("swipe", false, false, on) writes "swipe_not_organ_switch". These are exactly
        // the keys prepareConfigs reads for the swipe config.
        String key = (organic ? "organ_switch" : "not_organ_switch") + (isNew ? "_new" : "");
        PrefsUtil.apply(prefs().edit().putBoolean(name + "_" + key, on));
    }

    public static void setTimestamp(String name, long timestamp) {
        // With name "swipe" the key is "swipe_timestamp", which prepareConfigs reads.
        PrefsUtil.apply(prefs().edit().putLong(name + "_timestamp", timestamp));
    }

    public static void setOpenProTime(int hours) {
        // This key has no name prefix; prepareConfigs reads "open_pro_time" with a default of 6
        // hours.
        PrefsUtil.apply(prefs().edit().putInt("open_pro_time", hours));
    }

    public static void setItemOrg(boolean on) {
        PrefsUtil.apply(prefs().edit().putBoolean("item_org", on));
    }

    public static void setItemNotOrg(boolean on) {
        PrefsUtil.apply(prefs().edit().putBoolean("item_not_org", on));
    }

    public static void setOldOrg(boolean on) {
        PrefsUtil.apply(prefs().edit().putBoolean("f_old_org", on));
    }

    public static void setOldNotOrg(boolean on) {
        PrefsUtil.apply(prefs().edit().putBoolean("f_old_norg", on));
    }

    public static void setStamp(long stamp) {
        PrefsUtil.apply(prefs().edit().putLong("f_stamp", stamp));
    }

    public static void setProTime(int hours) {
        PrefsUtil.apply(prefs().edit().putInt("f_pro_time", hours));
    }

    public static void setAdShowCount(long count) {
        PrefsUtil.apply(prefs().edit().putLong("f_ad_s_count", count));
    }

    public static void setNewOrg(boolean on) {
        PrefsUtil.apply(prefs().edit().putBoolean("f_new_org", on));
    }

    public static void setNewNotOrg(boolean on) {
        PrefsUtil.apply(prefs().edit().putBoolean("f_new_norg", on));
    }

    // Other config.

    public static void setOtherConfig(String json) {
        // Only stores the string and leaves the cached parse in otherConfig as it is. Call
        // refreshConfig afterwards, or the getters below keep returning the old values.
        PrefsUtil.apply(prefs().edit().putString("other_config", json));
    }

    /** Parses the stored other config; malformed JSON gives the defaults. */
    public static void refreshConfig() {
        try {
            // With nothing stored, "{}" is parsed, so every getter falls back to its default. That
            // means swipe entry, screen saver and permission check off, consent on, a 6-hour
            // config interval and a 2-hour ad interval.
            otherConfig = new JSONObject(prefs().getString("other_config", "{}"));
        } catch (JSONException e) {
            otherConfig = new JSONObject();
        }
    }

    private static JSONObject other() {
        // Parses on first use; after that the cached object is reused until refreshConfig replaces
        // it.
        if (otherConfig == null) {
            refreshConfig();
        }
        return otherConfig;
    }

    public static boolean isSwipeEntryEnabled() {
        return other().optBoolean("swipe_entry", false);
    }

    public static boolean isScreenSaverEnabled() {
        return other().optBoolean("screen_saver", false);
    }

    public static boolean isPermissionCheckRequired() {
        return other().optBoolean("permission_check", false);
    }

    /** On by default: the app asks for privacy consent. */
    public static boolean isConsentRequired() {
        return other().optBoolean("consent", true);
    }

    public static long getConfigIntervalHours() {
        // optLong also accepts numeric strings; a missing or non-numeric value gives 6.
        return other().optLong("config_interval_h", 6);
    }

    public static long getAdIntervalHours() {
        return other().optLong("ad_interval_h", 2);
    }

    // Configs for the SDKs.

    /** Builds the current (this install), swipe and search configs from the stored values. */
    public static void prepareConfigs() {
        // Takes a snapshot, so setters that run later are not reflected until this is called
        // again.
        SharedPreferences sp = prefs();
        try {
            currentConfig = new JSONObject()
                    .put("organic", isOrganic())
                    .put("install_time", getInstallTime(FlashlightApp.getInstance()));
            swipeConfig = new JSONObject()
                    .put("organ_switch", sp.getBoolean("swipe_organ_switch", false))
                    .put("not_organ_switch", sp.getBoolean("swipe_not_organ_switch", false))
                    .put("organ_switch_new", sp.getBoolean("swipe_organ_switch_new", false))
                    .put("not_organ_switch_new", sp.getBoolean("swipe_not_organ_switch_new", false))
                    .put("timestamp", sp.getLong("swipe_timestamp", 0))
                    .put("open_pro_time", sp.getInt("open_pro_time", 6));
            searchConfig = new JSONObject()
                    .put("item_org", sp.getBoolean("item_org", false))
                    .put("item_not_org", sp.getBoolean("item_not_org", true))
                    .put("f_old_org", sp.getBoolean("f_old_org", true))
                    .put("f_old_norg", sp.getBoolean("f_old_norg", true))
                    .put("f_new_org", sp.getBoolean("f_new_org", false))
                    .put("f_new_norg", sp.getBoolean("f_new_norg", false))
                    .put("f_stamp", sp.getLong("f_stamp", -58664419543000L))
                    .put("f_pro_time", sp.getInt("f_pro_time", 24))
                    .put("f_ad_s_count", sp.getLong("f_ad_s_count", 0L));
        } catch (JSONException e) {
            // put never fails for these values
        }
    }

    public static JSONObject getCurrentConfig() {
        // Returns null until prepareConfigs has run. getSwipeConfig and getSearchConfig likewise
        // pass on whatever prepareConfigs last built, so it must run before any of the three.
        return currentConfig;
    }

    /** Turns the current config into the install the swipe SDK applies its configs to. */
    public static a_2.Install applyConfig(JSONObject current) {
        // current must be non-null. A missing "organic" counts as organic and a missing
        // "install_time" as 0, the same defaults isOrganic and getInstallTime's failure path use.
        return new a_2.Install(current.optBoolean("organic", true), current.optLong("install_time"));
    }

    public static a_2.Swipe getSwipeConfig() {
        return new a_2.Swipe(swipeConfig);
    }

    public static a_2.Search getSearchConfig() {
        return new a_2.Search(searchConfig);
    }

    /** The screen-saver SDK's config: the remote screen-saver switch and the install's kind. */
    public static JSONObject getSweetCandyConfig() {
        // Built fresh on each call from the cached other config and the stored organic flag,
        // unlike the snapshot configs above.
        JSONObject config = new JSONObject();
        try {
            config.put("enabled", isScreenSaverEnabled()).put("organic", isOrganic());
        } catch (JSONException e) {
            // put never fails for these values
        }
        return config;
    }
}
