/*
 * A lazily created singleton that owns one DuNativeAd for a fixed placement number and lets
 * callers fill, load or destroy it. fillAd and loadAd both call isAdAvailable first. It refuses
 * when the bottom-banner switch is off or there is no network, and logs the reason to analytics.
 * createCardView picks the card class that renders a loaded ad.
 */
package com.daldato.flashlight.ad.bottombanner;

import android.content.Context;

import com.daldato.flashlight.FlashlightApp;
import com.daldato.flashlight.ad.innerfullscreen.BaseCardView;
import com.daldato.flashlight.util.Analytics;
import com.daldato.flashlight.util.ConfigManager;
import com.daldato.flashlight.util.DeviceUtils;
import com.daldato.flashlight.util.Logger;
import com.duapps.ad.DuAdListener;
import com.duapps.ad.DuNativeAd;
import com.duapps.ad.entity.strategy.NativeAd;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 底部 Banner 广告管理类
 */
public class BottomBannerAdLoader {

    private Context context;
    private static BottomBannerAdLoader instance;

    private DuNativeAd nativeAd;

    private boolean loading;

    private BottomBannerAdLoader(Context context) {
        // Holds the application context, so the singleton does not keep an Activity alive.
        this.context = context.getApplicationContext();

        createNativeAd();
    }

    public static BottomBannerAdLoader getInstance(Context context) {
        if (instance == null) {
            // Double-checked: the lock is taken only while instance is still null.
            synchronized (BottomBannerAdLoader.class) {
                if (instance == null) {
                    instance = new BottomBannerAdLoader(context);
                }
            }
        }
        return instance;
    }

    public void createNativeAd(){
        nativeAd = new DuNativeAd(context, 163852);
    }

    public void fillAd() {
        if (!isAdAvailable()) return;

        nativeAd.fill();
    }

    public void loadAd(DuAdListener listener) {
        loading = false;
        if (!isAdAvailable()) return;

        // The listener is set before load so the load's callbacks reach it; each call replaces the
        // previous listener.
        nativeAd.setMobulaAdListener(listener);
        nativeAd.load();
    }

    public void destroyAd() {
        if (nativeAd != null) {
            // The listener is cleared before destroy, so no further callbacks reach it.
            nativeAd.setMobulaAdListener(null);
            nativeAd.destroy();
        }
    }

    /**
     * The switch is checked before the network; the bba_f event carries bba_fr 0 for switch off
     * and 1 for no network, and JSON errors are ignored.
     */
    private boolean isAdAvailable() {
        if (!ConfigManager.isBbaEnabled()) {
            if (Logger.enabled) {
                Logger.log("BottomBannerAdController", "ad: switch is off");
            }
            try {
                JSONObject eventExtra = new JSONObject();
                eventExtra.put("bba_fr", 0);
                Analytics.getInstance(FlashlightApp.getInstance())
                        .logEvent("bba_f", eventExtra);
            } catch (JSONException e) {
            }
            return false;
        }
        if (!DeviceUtils.isNetworkAvailable(context)) {
            if (Logger.enabled) {
                Logger.log("BottomBannerAdController", "ad: no network");
            }
            try {
                JSONObject eventExtra = new JSONObject();
                eventExtra.put("bba_fr", 1);
                Analytics.getInstance(FlashlightApp.getInstance())
                        .logEvent("bba_f", eventExtra);
            } catch (JSONException e) {
            }
            return false;
        }

        return true;
    }

    public static BaseCardView createCardView(Context ctx, NativeAd nativeAd) {
        // Channel types 4 and 13 get the card that binds Google native ad views; every other type
        // gets BottomBannerCardView.
        if (nativeAd.getAdChannelType() == 4
            || nativeAd.getAdChannelType() == 13)
            return new BottomBannerAMAdCardView(ctx, nativeAd);
        return new BottomBannerCardView(ctx, nativeAd);
    }
}
