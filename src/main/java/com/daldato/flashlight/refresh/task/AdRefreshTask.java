package com.daldato.flashlight.refresh.task;

import com.daldato.flashlight.FlashlightApp;
import com.daldato.flashlight.ad.bottombanner.BottomBannerAdLoader;
import com.daldato.flashlight.ad.enter.NativeAdManager;
import com.daldato.flashlight.ad.innerfullscreen.InnerFullScreenAdController;

/**
 * Prefetches the app's ads; each loader checks its own switch and the network.
 */
public class AdRefreshTask {

    public static void start() {
        FlashlightApp app = FlashlightApp.getInstance();
        NativeAdManager.getInstance().fillAd();
        InnerFullScreenAdController.getInstance(app).loadAd();
        BottomBannerAdLoader.getInstance(app).fillAd();
    }
}
