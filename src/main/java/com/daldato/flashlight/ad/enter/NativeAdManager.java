/*
 * Lazily created singleton that owns one DuNativeAd, built from the application context and a
 * fixed numeric ID. loadAd and fillAd first check that ConfigManager enables the feature and that
 * the network is up; when a check fails, they log an ida_f event with reason 0 or 1. loadAd then
 * sets the listener and starts a load. EnterAdActivity reads the result through getNativeAd and
 * calls destroy when it closes.
 */
package com.daldato.flashlight.ad.enter;

import android.content.Context;

import com.daldato.flashlight.FlashlightApp;
import com.daldato.flashlight.util.Analytics;
import com.daldato.flashlight.util.ConfigManager;
import com.daldato.flashlight.util.DeviceUtils;
import com.duapps.ad.DuAdListener;
import com.duapps.ad.DuNativeAd;
import com.duapps.ad.entity.strategy.NativeAd;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 返回数据的ADManager
 *
 */
public class NativeAdManager {
    private final Context context;
    private static NativeAdManager instance;
    private DuNativeAd duNativeAd;
    private NativeAdManager() {
        // Uses the application context, so the long-lived singleton holds no Activity.
        context = FlashlightApp.getInstance();
        duNativeAd = new DuNativeAd(context, 163853);
    }

    public static NativeAdManager getInstance() {
        // The outer check skips locking once the instance exists; the inner one stops two threads
        // that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (NativeAdManager.class) {
                if (instance == null) {
                    instance = new NativeAdManager();
                }
            }
        }
        return instance;
    }

    /**
     * A null listener throws IllegalArgumentException. The method returns false without loading
     * when a check fails, and true once a load has started; the result itself arrives through the
     * listener.
     */
    public boolean loadAd(DuAdListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        if (!checkAdAvailable()) {
            return false;
        }

        duNativeAd.setMobulaAdListener(listener);
        duNativeAd.load();
        return true;
    }

    /**
     * Fill the ad data.
     */
    public void fillAd() {
        // Unlike loadAd, this sets no listener and reports failure only through analytics.
        if (!checkAdAvailable()) {
            return;
        }
        duNativeAd.fill();
    }

    /**
     * 广告可用则返回true, 否则返回false 并上报错误信息
     */
    private boolean checkAdAvailable() {
        // The checks run in order, so a disabled feature reports reason 0 even when the device is
        // also offline.
        if (!ConfigManager.isIdaEnabled()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("ida_fr", 0);
            } catch (JSONException e) {
            }
            Analytics.getInstance(context).logEvent("ida_f", obj);
            return false;
        }
        if (!DeviceUtils.isNetworkAvailable(context)) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("ida_fr", 1);
            } catch (JSONException e) {
            }
            Analytics.getInstance(context).logEvent("ida_f", obj);
            return false;
        }
        return true;
    }

    public NativeAd getNativeAd() {
        // May be null when nothing has loaded; EnterAdActivity finishes in that case.
        return duNativeAd.getDuAdData();
    }

    public void destroy() {
        if (duNativeAd != null) {
            // The listener is cleared before destroying, so no callback reaches the old listener
            // afterwards.
            duNativeAd.setMobulaAdListener(null);
            duNativeAd.destroy();
        }
    }

}
