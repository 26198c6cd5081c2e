/*
 * Application used by the tests. Before the normal startup runs, it points FlashlightApp's static
 * instance at itself and sets every static field listed in SINGLETONS to null, so each test starts
 * without objects built for an earlier application. It also swaps ConfigManager's preferences,
 * turns ads on for FlashLightActivity and destroys an ImageLoader an earlier test left
 * initialised. All of this happens before super.onCreate, so the real startup rebuilds these from
 * fresh state.
 */
package com.daldato.flashlight;

import com.daldato.flashlight.util.ConfigManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app as each test gets it: Robolectric keeps static fields from one test to the next, so the
 * singletons that hold a former test's application or state are cleared before the real onCreate.
 */
public class TestFlashlightApp extends FlashlightApp {
    /**
     * Each entry has the form "fully.qualified.Class#staticField". onCreate splits it on '#' and
     * nulls that field; a class name that cannot be loaded stops startup with an
     * IllegalStateException instead of being skipped.
     */
    private static final String[] SINGLETONS = {
            "com.daldato.flashlight.FlashlightConfig#sPrefs",
            "com.daldato.flashlight.AdRefreshScheduler#configTask",
            "com.daldato.flashlight.AdRefreshScheduler#adTask",
            "com.daldato.flashlight.ad.AdTransManager#instance",
            "com.daldato.flashlight.ad.AdTransManager#transPrefs",
            "com.daldato.flashlight.ad.enter.NativeAdManager#instance",
            "com.daldato.flashlight.ad.bottombanner.BottomBannerAdLoader#instance",
            "com.daldato.flashlight.ad.innerfullscreen.InnerFullScreenAdController#instance",
            "com.daldato.flashlight.util.FontProvider#instance",
            "com.daldato.flashlight.view.RateRecommendWindow#instance",
            "com.daldato.flashlight.util.Analytics#instance",
            "com.daldato.flashlight.util.AdPrefs#otherConfig",
            "com.daldato.flashlight.util.AdPrefs#currentConfig",
            "com.daldato.flashlight.util.AdPrefs#swipeConfig",
            "com.daldato.flashlight.util.AdPrefs#searchConfig",
            "com.duapps.configdistributestrategy.ConfigDistributor#listeners",
            "com.a.a.b_2#instance",
            "com.daldato.lazyswipe.a_2#instance",
            "com.daldato.lazyswipe.SwipeManager#instance",
            "com.lemon.sweetcandy.SweetCandyManager#instance",
            "com.lemon.sweetcandy.f#instance",
            "com.ftes.emergency.UpdateManager#sInstance",
            "com.duapps.search.SearchConfig#current",
            "com.duapps.ad.base.DuAdNetwork#config",
            "com.duapps.search.internal.config.SwipeConfigManager#instance",
    };

    @Override
    public void onCreate() {
        // Replaces an instance left by a former test's application with this one.
        ReflectionHelpers.setStaticField(FlashlightApp.class, "instance", this);
        for (String singleton : SINGLETONS) {
            String[] parts = singleton.split("#");
            try {
                ReflectionHelpers.setStaticField(Class.forName(parts[0]), parts[1], null);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        ConfigManager.prefs = getSharedPreferences("power_flashlight_data_callback", 0);
        FlashLightActivity.adEnabled = true;
        // The loader is destroyed only if an earlier test initialised it, so super.onCreate always
        // starts with an uninitialised loader.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // Runs last, so the real startup sees only the reset singletons and preferences set above.
        super.onCreate();
    }
}
