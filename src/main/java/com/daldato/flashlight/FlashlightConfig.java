/*
 * Reads and writes flashlight settings in one private preferences file, each under its own string
 * key with a default for when nothing is stored. All accessors share a preferences handle cached
 * on first use, and every setter writes through PrefsUtil.apply.
 */
package com.daldato.flashlight;

import android.content.Context;
import android.content.SharedPreferences;

import com.daldato.flashlight.util.PrefsUtil;

/**
 * 配置项常量及接口
 */
public class FlashlightConfig {

    /**
     * Static, so the handle outlives any single Context; only the first caller's Context is used
     * to open the file.
     */
    private static SharedPreferences sPrefs;

    /**
     * Lazily opens the file; once sPrefs is set, the context argument is ignored.
     */
    private static SharedPreferences getPrefs(Context context) {
        if (sPrefs == null) {
            sPrefs = context.getSharedPreferences("flashlight_new_config", Context.MODE_PRIVATE);
        }
        return sPrefs;
    }

    private static final String DEFAULT_MODE = "default_mode";
    private static final String LIGHT_DEFAULT_ON = "light_default_on";
    private static final String SOUND_ON = "sound_on";
    private static final String SWIPE_ON = "swipe_on";
    private static final String BACKGROUND_FLASHLIGHT = "background_flashlight";
    private static final String THEME_CLICK = "theme_click";
    private static final String UNSUPPORT_LED_REPORTED = "unsupport_led_reported";
    private static final String HL_FL_SW_GUIDE = "hl_fl_sw_guide";
    private static final String HAS_EFFECTIVE_AD = "hasEffectiveAD";
    private static final String AD_SWITCH_ON = "adSwitch";
    private static final String HL_FL_CAMERA_PER = "hl_fl_camera_per";

    /**
     * Returns 0 when no mode has been stored.
     */
    public static int getDefaultMode(Context context) {
        return getPrefs(context).getInt(DEFAULT_MODE, 0);
    }

    public static void setDefaultMode(Context context, int mode) {
        PrefsUtil.apply(getPrefs(context).edit().putInt(DEFAULT_MODE, mode));
    }

    /**
     * Defaults to true, so sound is on until false is stored.
     */
    public static boolean isSoundOn(Context context) {
        return getPrefs(context).getBoolean(SOUND_ON, true);
    }

    public static void setSoundOn(Context context, boolean isOn) {
        PrefsUtil.apply(getPrefs(context).edit().putBoolean(SOUND_ON, isOn));
    }

    /**
     * Defaults to false, unlike the sound setting.
     */
    public static boolean isSwipeOn(Context context) {
        return getPrefs(context).getBoolean(SWIPE_ON, false);
    }

    public static void setSwipeOn(Context context, boolean isOn) {
        PrefsUtil.apply(getPrefs(context).edit().putBoolean(SWIPE_ON, isOn));
    }

    /**
     * Defaults to true when nothing is stored.
     */
    public static boolean isLightDefaultOn(Context context) {
        return getPrefs(context).getBoolean(LIGHT_DEFAULT_ON, true);
    }

    public static void setLightDefaultOn(Context context, boolean on) {
        PrefsUtil.apply(getPrefs(context).edit().putBoolean(LIGHT_DEFAULT_ON, on));
    }

    /**
     * Reads false until setLockscreenSwitchOn(true) has been stored.
     */
    private static final String LOCKSCREEN_SWITCH_ON = "lockscreen_switch_on";

    public static void setLockscreenSwitchOn(Context context, boolean on) {
        PrefsUtil.apply(getPrefs(context).edit().putBoolean(LOCKSCREEN_SWITCH_ON, on));
    }

    public static boolean isLockscreenSwitchOn(Context context) {
        return getPrefs(context).getBoolean(LOCKSCREEN_SWITCH_ON, false);
    }

    /**
     * Reads false until a true value has been stored.
     */
    public static boolean isUnsupportLedReported(Context context) {
        return getPrefs(context).getBoolean(UNSUPPORT_LED_REPORTED, false);
    }

    public static void setUnsupportLedReported(Context context, boolean reported) {
        PrefsUtil.apply(getPrefs(context).edit().putBoolean(UNSUPPORT_LED_REPORTED, reported));
    }

    public static void setHasEffectiveAd(Context context, boolean has) {
        PrefsUtil.apply(getPrefs(context).edit().putBoolean(HAS_EFFECTIVE_AD, has));
    }

    /**
     * Defaults to true when the key is absent.
     */
    public static boolean isAdSwitchOn(Context context) {
        return getPrefs(context).getBoolean(AD_SWITCH_ON, true);
    }

    public static void setBackgroundFlashlight(Context context, boolean on) {
        PrefsUtil.apply(getPrefs(context).edit().putBoolean(BACKGROUND_FLASHLIGHT, on));
    }

    public static boolean isBackgroundFlashlight(Context context) {
        // Defaults to true when nothing is stored.
        return getPrefs(context).getBoolean(BACKGROUND_FLASHLIGHT, true);
    }

    /**
     * Defaults to false when nothing is stored.
     */
    public static boolean isThemeClick(Context context) {
        return getPrefs(context).getBoolean(THEME_CLICK, false);
    }

    /**
     * Defaults to true, so the guide reads as pending until false is stored.
     */
    public static boolean isHlFlSwGuide(Context context) {
        return getPrefs(context).getBoolean(HL_FL_SW_GUIDE, true);
    }

    public static void setHlFlSwGuide(Context context, boolean show) {
        PrefsUtil.apply(getPrefs(context).edit().putBoolean(HL_FL_SW_GUIDE, show));
    }

    /**
     * Defaults to false when nothing is stored.
     */
    public static boolean isHlFlCameraPer(Context context) {
        return getPrefs(context).getBoolean(HL_FL_CAMERA_PER, false);
    }

    public static void setHlFlCameraPer(Context context, boolean camera) {
        PrefsUtil.apply(getPrefs(context).edit().putBoolean(HL_FL_CAMERA_PER, camera));
    }

}
