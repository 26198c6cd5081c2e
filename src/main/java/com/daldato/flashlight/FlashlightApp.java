/*
 * Application subclass that stores itself in a static field at process start. It then initialises
 * the image loader and starts the ad lifecycle monitor, remote config, the config and ad refresh
 * schedules, and the deeplink tag saves, in that order.
 */
package com.daldato.flashlight;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.daldato.flashlight.ad.AdTransManager;
import com.daldato.flashlight.util.ConfigManager;
import com.daldato.flashlight.util.DeeplinkTagSaver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class FlashlightApp extends Application {
    private static FlashlightApp instance;

    /**
     * Returns null until onCreate has run. Helpers such as AdPrefs and AdRefreshTask reach the
     * application through it.
     */
    public static FlashlightApp getInstance() {
        return instance;
    }

    public static void postOnMainThreadDelayed(Runnable runnable, long delayMs) {
        // Runs the runnable on the main thread after delayMs, whichever thread calls this.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: the managers started below read the application through getInstance().
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        AdTransManager.getInstance().startLifecycleMonitor();
        ConfigManager.init();
        AdRefreshScheduler.scheduleConfigRefresh();
        AdRefreshScheduler.scheduleAdRefresh();
        DeeplinkTagSaver.saveSignatureTag(this);
        DeeplinkTagSaver.saveLcService(this);
    }
}
