/*
 * Receives remote configuration strings keyed by fixed ids and turns each into local settings.
 * init registers one listener per id with ConfigDistributor, then posts a task to TaskRunner that
 * feeds each id's cached value through the same handlers, so stored settings are applied at
 * startup even before a new push arrives. Most handlers parse the string as JSON and write its
 * fields into prefs or hand them to AdPrefs or another manager, dropping empty input and
 * unparsable JSON without error. The is...Enabled getters read the stored flags back, picking the
 * organic or non-organic key from AdPrefs.isOrganic.
 */
package com.daldato.flashlight.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.daldato.flashlight.AdRefreshScheduler;
import com.daldato.flashlight.FlashlightApp;
import com.daldato.flashlight.ad.AdTransManager;
import com.daldato.flashlight.core.log.LogConfig;
import com.daldato.library.notify.config.ConfigChangeListener;
import com.duapps.configdistributestrategy.ConfigDistributor;
import com.ftes.emergency.utils.TaskRunner;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {

    /**
     * Shared by every handler and getter here. It is built when the class is first loaded, so
     * FlashlightApp.getInstance() must already return the application by then; mode 0 is
     * Context.MODE_PRIVATE.
     */
    public static SharedPreferences prefs = FlashlightApp.getInstance().getSharedPreferences("power_flashlight_data_callback", 0);

    /**
     * Passes the raw string to LogConfig.update with no empty check, unlike the apply methods
     * below; the key argument is ignored by this and every other listener.
     */
    private static ConfigChangeListener logListener = new ConfigChangeListener() {
        @Override
        public void onConfigChanged(String key, String cacheValue) {
            LogConfig.update(cacheValue);
        }
    };

    /**
     * Only this live path sets the terminator flag before passing the value. The startup replay
     * calls updateTransConfig without setting it.
     */
    private static ConfigChangeListener adSwitchListener = new ConfigChangeListener() {
        @Override
        public void onConfigChanged(String key, String cacheValue) {
            AdTransManager.getInstance().setTerminator(true);
            AdTransManager.getInstance().updateTransConfig(cacheValue);
        }
    };

    /**
     * Each listener from here on forwards the pushed value to the same method that
     * deliverCachedConfigs calls for that id, so a live push and a startup replay store identical
     * settings.
     */
    private static ConfigChangeListener noSwitchListener = new ConfigChangeListener() {
        @Override
        public void onConfigChanged(String key, String cacheValue) {
            applyNoConfig(cacheValue);
        }
    };

    private static ConfigChangeListener organSwipeListener = new ConfigChangeListener() {
        @Override
        public void onConfigChanged(String key, String cacheValue) {
            applySwipeConfig(cacheValue);
        }
    };

    private static ConfigChangeListener searchListener = new ConfigChangeListener() {
        @Override
        public void onConfigChanged(String key, String cacheValue) {
            applySearchConfig(cacheValue);
        }
    };

    private static ConfigChangeListener otherConfigListener = new ConfigChangeListener() {
        @Override
        public void onConfigChanged(String key, String cacheValue) {
            applyOtherConfig(cacheValue);
        }
    };

    private static ConfigChangeListener noOpListener = new ConfigChangeListener() {
        @Override
        public void onConfigChanged(String key, String cacheValue) {
            ignoreConfig(cacheValue);
        }
    };

    private static ConfigChangeListener notificationListener = new ConfigChangeListener() {
        @Override
        public void onConfigChanged(String key, String cacheValue) {
            applyNotificationConfig(cacheValue);
        }
    };

    private static ConfigChangeListener sweetCandyListener = new ConfigChangeListener() {
        @Override
        public void onConfigChanged(String key, String cacheValue) {
            applySweetCandyConfig(cacheValue);
        }
    };

    private static ConfigChangeListener bbaListener = new ConfigChangeListener() {
        @Override
        public void onConfigChanged(String key, String cacheValue) {
            applyBbaConfig(cacheValue);
        }
    };

    private static ConfigChangeListener idaListener = new ConfigChangeListener() {
        @Override
        public void onConfigChanged(String key, String cacheValue) {
            applyIdaConfig(cacheValue);
        }
    };

    private static ConfigChangeListener ifaListener = new ConfigChangeListener() {
        @Override
        public void onConfigChanged(String key, String cacheValue) {
            applyIfaConfig(cacheValue);
        }
    };

    private static ConfigChangeListener msListener = new ConfigChangeListener() {
        @Override
        public void onConfigChanged(String key, String cacheValue) {
            applyMsConfig(cacheValue);
        }
    };

    /**
     * Listeners are registered before the cached values are replayed; the replay is handed to
     * TaskRunner.post, so its timing relative to live pushes depends on TaskRunner.
     */
    public static void init() {
        registerConfigListeners();
        deliverCachedConfigs();
    }

    // Registers one listener per remote config id.
    private static void registerConfigListeners() {
        // Each id here must match the one read back in deliverCachedConfigs, otherwise the startup
        // replay and live pushes would feed different settings into the same handler.
        ConfigDistributor.register("5c7e36757eaef59b689b09e5", logListener);
        ConfigDistributor.register("5c7e36757eaef59b689b09e6", adSwitchListener);
        ConfigDistributor.register("5c7e36757eaef59b689b09d7", noSwitchListener);
        ConfigDistributor.register("5c7e36757eaef59b689b09e2", organSwipeListener);
        ConfigDistributor.register("5c7e36757eaef59b689b09e0", searchListener);
        ConfigDistributor.register("5c7e36757eaef59b689b09e3", otherConfigListener);
        ConfigDistributor.register("5c7e36757eaef59b689b09e7", noOpListener);
        ConfigDistributor.register("5c7e36757eaef59b689b09e8", notificationListener);
        ConfigDistributor.register("5c7e36757eaef59b689b09df", sweetCandyListener);
        ConfigDistributor.register("5c7e36757eaef59b689b09db", bbaListener);
        ConfigDistributor.register("5c7e36757eaef59b689b09dc", idaListener);
        ConfigDistributor.register("5c7e36757eaef59b689b09dd", ifaListener);
        ConfigDistributor.register("5c7e36757eaef59b689b09de", msListener);
    }

    /**
     * Reads the last cached value for each registered id, in the same order as registration, and
     * runs it through the handler that id's listener uses. The results of getCache go to
     * LogConfig.update and updateTransConfig unchecked; the other handlers skip null or empty
     * values, leaving previously stored prefs as they were.
     */
    private static void deliverCachedConfigs() {
        TaskRunner.post(new Runnable() {

            @Override
            public void run() {
                // Deliver cached configs to listeners
                LogConfig.update(ConfigDistributor.getCache("5c7e36757eaef59b689b09e5"));

                String adSwitchs = ConfigDistributor.getCache("5c7e36757eaef59b689b09e6");
                AdTransManager.getInstance().updateTransConfig(adSwitchs);

                applyNoConfig(ConfigDistributor.getCache("5c7e36757eaef59b689b09d7"));
                applySwipeConfig(ConfigDistributor.getCache("5c7e36757eaef59b689b09e2"));
                applySearchConfig(ConfigDistributor.getCache("5c7e36757eaef59b689b09e0"));
                applyOtherConfig(ConfigDistributor.getCache("5c7e36757eaef59b689b09e3"));
                ignoreConfig(ConfigDistributor.getCache("5c7e36757eaef59b689b09e7"));
                applyNotificationConfig(ConfigDistributor.getCache("5c7e36757eaef59b689b09e8"));
                applySweetCandyConfig(ConfigDistributor.getCache("5c7e36757eaef59b689b09df"));
                applyBbaConfig(ConfigDistributor.getCache("5c7e36757eaef59b689b09db"));
                applyIdaConfig(ConfigDistributor.getCache("5c7e36757eaef59b689b09dc"));
                applyIfaConfig(ConfigDistributor.getCache("5c7e36757eaef59b689b09dd"));
                applyMsConfig(ConfigDistributor.getCache("5c7e36757eaef59b689b09de"));
            }
        });
    }

    /**
     * Stores eleven no_* values through one editor; a field absent from the JSON is written with
     * its default rather than kept, so a partial push resets the missing fields. A parse failure
     * skips the whole write, but buildNoConfigJson still runs because it sits after the catch, for
     * any non-empty input.
     */
    private static void applyNoConfig(String cacheValue) {
        // TextUtils.isEmpty is true for both null and "", so a missing cache entry is a no-op here
        // and in every other apply method with this check.
        if (!TextUtils.isEmpty(cacheValue)) {
            try {
                final JSONObject config = new JSONObject(cacheValue);

                // save values
                prefs.edit()
                        .putBoolean("no_switch", config.optBoolean("no_switch", false))
                        .putInt("no_interval_time", config.optInt("no_interval_time", 6))
                        .putInt("no_show_limit", config.optInt("no_show_limit", 4))
                        .putInt("no_pro_time", config.optInt("no_pro_time", 24))
                        .putBoolean("no_org_switch", config.optBoolean("no_org_switch", false))
                        .putInt("no_org_interval_time", config.optInt("no_org_interval_time", 6))
                        .putInt("no_org_show_limit", config.optInt("no_org_show_limit", 0))
                        .putInt("no_org_pro_time", config.optInt("no_org_pro_time", 24))
                        .putLong("no_stamp", config.optLong("no_stamp", 1497521898000L))
                        .putBoolean("no_switch_new", config.optBoolean("no_switch_new", false))
                        .putBoolean("no_org_switch_new", config.optBoolean("no_org_switch_new", false))
                        .apply();
            } catch (JSONException e) {
                // ignore
            }

            buildNoConfigJson();
        }
    }

    // Builds a config object from the stored values; the result is not used.
    private static void buildNoConfigJson() {
        JSONObject config = new JSONObject();
        try {
            config.put("no_interval_time", prefs.getInt("no_interval_time", 6))
                    .put("no_show_limit", prefs.getInt("no_show_limit", 4))
                    .put("no_pro_time", prefs.getInt("no_pro_time", 24))
                    .put("no_org_interval_time", prefs.getInt("no_org_interval_time", 6))
                    .put("no_org_show_limit", prefs.getInt("no_org_show_limit", 0))
                    .put("no_org_pro_time", prefs.getInt("no_org_pro_time", 24));

            // Installs older than the stored no_stamp read the plain switch keys, later or equal
            // ones the *_new keys: with install time 100 and stamp 200 the object gets no_switch,
            // with install time 200 it gets no_switch_new. The defaults used here match those
            // written in applyNoConfig.
            if(AdPrefs.getInstallTime(FlashlightApp.getInstance()) < prefs.getLong("no_stamp", 1497521898000L)) {
                config.put("no_switch", prefs.getBoolean("no_switch", false))
                        .put("no_org_switch", prefs.getBoolean("no_org_switch", false));
            } else {
                config.put("no_switch", prefs.getBoolean("no_switch_new", false))
                        .put("no_org_switch", prefs.getBoolean("no_org_switch_new", false));
            }
        } catch (JSONException e) {
            // ignore
        }
    }

    /**
     * Only the JSONObject constructor can throw here, since the opt calls return defaults instead,
     * so a string that parses writes every swipe setting and then schedules a refresh, while an
     * unparsable one sets nothing and schedules nothing.
     */
    private static void applySwipeConfig(String cacheValue) {
        if (!TextUtils.isEmpty(cacheValue)) {
            try {
                final JSONObject config = new JSONObject(cacheValue);

                // The second argument is true for the organ_* fields and false for not_organ_*,
                // and the third is true for the *_new variants, giving four separate switches
                // under the same "swipe" name.
                AdPrefs.setSwitch("swipe", true, false, config.optBoolean("organ_switch", false));
                AdPrefs.setSwitch("swipe", false, false, config.optBoolean("not_organ_switch", false));

                AdPrefs.setSwitch("swipe", true, true, config.optBoolean("organ_switch_new", false));
                AdPrefs.setSwitch("swipe", false, true, config.optBoolean("not_organ_switch_new", false));

                AdPrefs.setTimestamp("swipe", config.optLong("timestamp", 0));

                AdPrefs.setOpenProTime(config.optInt("open_pro_time", 6));

                AdPrefs.setItemOrg(config.optBoolean("item_org", false));
                AdPrefs.setItemNotOrg(config.optBoolean("item_not_org", true));

                AdPrefs.setOldOrg(config.optBoolean("f_old_org", true));
                AdPrefs.setOldNotOrg(config.optBoolean("f_old_norg", true));

                AdPrefs.setStamp(config.optLong("f_stamp", -58664419543000L));

                AdPrefs.setProTime(config.optInt("f_pro_time", 24));
                AdPrefs.setAdShowCount(config.optLong("f_ad_s_count", 0L));

                AdPrefs.setNewOrg(config.optBoolean("f_new_org", false));
                AdPrefs.setNewNotOrg(config.optBoolean("f_new_norg", false));

                // Placed after every setter, so the refresh is requested only once all swipe
                // settings from this push are in place.
                AdRefreshScheduler.scheduleConfigRefresh();
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    /**
     * No parsing happens here: the raw string is applied first and then persisted, both through
     * SearchConfig with the application context.
     */
    private static void applySearchConfig(String cacheValue) {
        if (!TextUtils.isEmpty(cacheValue)) {
            com.duapps.search.SearchConfig.updateConfig(FlashlightApp.getInstance(), cacheValue);
            com.duapps.search.SearchConfig.saveConfig(FlashlightApp.getInstance(), cacheValue);
        }
    }

    /**
     * Keeps the raw string in AdPrefs without checking it as JSON, then calls refreshConfig.
     */
    private static void applyOtherConfig(String cacheValue) {
        if (!TextUtils.isEmpty(cacheValue)) {
            AdPrefs.setOtherConfig(cacheValue);

            AdPrefs.refreshConfig();
        }
    }

    private static void ignoreConfig(String cacheValue) {
        if (!TextUtils.isEmpty(cacheValue)) {
        }
    }

    /**
     * Handles four optional sections, noti, saver, float and clean, each mapped to og_<section>_*
     * keys. A section that is missing or not a JSON object leaves its stored keys untouched, while
     * a present one writes all five of its keys, filling absent fields with defaults. All puts
     * share one editor, so nothing is saved if the outer string fails to parse.
     */
    private static void applyNotificationConfig(String cacheValue) {
        if (!TextUtils.isEmpty(cacheValue)) {
            try {
                final JSONObject config = new JSONObject(cacheValue);

                // save values
                SharedPreferences.Editor editor = prefs.edit();

                // 通知栏
                JSONObject notification = config.optJSONObject("noti");
                if (notification != null) {
                    editor.putLong("og_noti_time", notification.optLong("time", -30610252800000L));
                    editor.putBoolean("og_noti_sw", notification.optBoolean("sw", false));
                    editor.putBoolean("og_noti_sw_org", notification.optBoolean("sw_org", false));
                    editor.putBoolean("og_noti_sw_new", notification.optBoolean("sw_new", false));
                    editor.putBoolean("og_noti_sw_org_new", notification.optBoolean("sw_org_new", false));
                }

                // 省电
                JSONObject saver = config.optJSONObject("saver");
                if (saver != null) {
                    editor.putLong("og_saver_time", saver.optLong("time", -30610252800000L));
                    editor.putBoolean("og_saver_sw", saver.optBoolean("sw", false));
                    editor.putBoolean("og_saver_sw_org", saver.optBoolean("sw_org", false));
                    editor.putBoolean("og_saver_sw_new", saver.optBoolean("sw_new", false));
                    editor.putBoolean("og_saver_sw_org_new", saver.optBoolean("sw_org_new", false));
                }

                // 浮标
                JSONObject floatView = config.optJSONObject("float");
                if (floatView != null) {
                    editor.putLong("og_float_time", floatView.optLong("time", -30610252800000L));
                    editor.putBoolean("og_float_sw", floatView.optBoolean("sw", false));
                    editor.putBoolean("og_float_sw_org", floatView.optBoolean("sw_org", false));
                    editor.putBoolean("og_float_sw_new", floatView.optBoolean("sw_new", false));
                    editor.putBoolean("og_float_sw_org_new", floatView.optBoolean("sw_org_new", false));
                }

                // 清理
                JSONObject clean = config.optJSONObject("clean");
                if (clean != null) {
                    editor.putLong("og_clean_time", clean.optLong("time", -30610252800000L));
                    editor.putBoolean("og_clean_sw", clean.optBoolean("sw", false));
                    editor.putBoolean("og_clean_sw_org", clean.optBoolean("sw_org", false));
                    editor.putBoolean("og_clean_sw_new", clean.optBoolean("sw_new", false));
                    editor.putBoolean("og_clean_sw_org_new", clean.optBoolean("sw_org_new", false));
                }

                // commit values
                editor.apply();
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    /**
     * Parses only to confirm the string is a JSON object, then passes the parsed object to
     * SweetCandyManager; on a parse failure updateConfig is not called.
     */
    private static void applySweetCandyConfig(String cacheValue) {
        if (!TextUtils.isEmpty(cacheValue)) {
            try {
                final JSONObject config = new JSONObject(cacheValue);

                com.lemon.sweetcandy.SweetCandyManager.getInstance(FlashlightApp.getInstance()).updateConfig(config);
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    /**
     * The default for n_org_sw is true, matching isBbaEnabled's fallback for non-organic users, so
     * those users stay on until a push turns them off.
     */
    private static void applyBbaConfig(String cacheValue) {
        if (!TextUtils.isEmpty(cacheValue)) {
            try {
                final JSONObject config = new JSONObject(cacheValue);

                // save values
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("bba_org_sw", config.optBoolean("org_sw", false));
                editor.putBoolean("bba_not_org_sw", config.optBoolean("n_org_sw", true));
                // apply updates the in-memory values at once and writes to disk asynchronously, so
                // the getters below see the change immediately.
                editor.apply();
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    /**
     * The default is the negation of isOrg: with nothing stored, an organic user reads bba_org_sw
     * and gets false, and a non-organic user reads bba_not_org_sw and gets true.
     */
    public static boolean isBbaEnabled() {
        boolean isOrg = AdPrefs.isOrganic();

        String key = isOrg ? "bba_org_sw" : "bba_not_org_sw";
        boolean defValue = !isOrg;

        return prefs.getBoolean(key, defValue);
    }

    /**
     * Both switches default to false, the same as isIdaEnabled's fallback, so a push without these
     * fields turns the feature off for both groups.
     */
    private static void applyIdaConfig(String cacheValue) {
        if (!TextUtils.isEmpty(cacheValue)) {
            try {
                final JSONObject config = new JSONObject(cacheValue);

                // save values
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("ida_org_sw", config.optBoolean("org_sw", false));
                editor.putBoolean("ida_not_org_sw", config.optBoolean("n_org_sw", false));
                editor.apply();
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    /**
     * Picks the group's key by AdPrefs.isOrganic and returns false when nothing has been stored
     * for it.
     */
    public static boolean isIdaEnabled() {
        boolean isOrg = AdPrefs.isOrganic();

        String key = isOrg ? "ida_org_sw" : "ida_not_org_sw";

        return prefs.getBoolean(key, false);
    }

    /**
     * The JSON field internal is stored as ifa_internal and pro as ifa_pro, the keys read by
     * getIfaInterval and getIfaProtectHours.
     */
    private static void applyIfaConfig(String cacheValue) {
        if (!TextUtils.isEmpty(cacheValue)) {
            try {
                final JSONObject config = new JSONObject(cacheValue);

                // save values
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("ifa_org_sw", config.optBoolean("org_sw", false));
                editor.putBoolean("ifa_not_org_sw", config.optBoolean("n_org_sw", false));

                // The defaults 1 and 24 match those in getIfaInterval and getIfaProtectHours, so
                // unset and freshly parsed values agree.
                editor.putInt("ifa_internal", config.optInt("internal", 1));
                editor.putInt("ifa_pro", config.optInt("pro", 24));

                editor.apply();
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    /**
     * Uses the same key choice as isIdaEnabled, falling back to false for both groups.
     */
    public static boolean isIfaEnabled() {
        boolean isOrg = AdPrefs.isOrganic();

        String key = isOrg ? "ifa_org_sw" : "ifa_not_org_sw";

        return prefs.getBoolean(key, false);
    }

    public static int getIfaInterval() {
        return prefs.getInt("ifa_internal", 1);
    }

    public static int getIfaProtectHours() {
        return prefs.getInt("ifa_pro", 24);
    }

    /**
     * Writes the three ms_* ints with one apply; absent fields store 3, 24 and 4, replacing any
     * earlier pushed value.
     */
    private static void applyMsConfig(String cacheValue) {
        if (!TextUtils.isEmpty(cacheValue)) {
            try {
                final JSONObject config = new JSONObject(cacheValue);

                // save values
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("ms_stay_time_s", config.optInt("stay_time_s", 3));
                editor.putInt("ms_iner_h", config.optInt("iner_h", 24));
                editor.putInt("ms_limits", config.optInt("limits", 4));
                editor.apply();
            } catch (JSONException e) {
                // ignore
            }
        }
    }
}
