/*
 * Decides whether the inner full-screen ad may show, loads it and opens InnerFullScreenAdActivity
 * once it arrives. canShowAd checks, in order, the config switch, the protection hours since the
 * last ad, a persisted interval counter and the network, and logs each refusal as "ifa_f" with an
 * ifa_fr reason code; a load error is logged the same way with code 3. loadAndShowAfter installs
 * the load listener and then loads. The success callback posts the activity start to the main
 * thread after whatever remains of the requested delay. One process-wide instance owns the
 * DuNativeAd that the activity later reads through getNativeAd.
 */
package com.daldato.flashlight.ad.innerfullscreen;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.daldato.flashlight.FlashlightApp;
import com.daldato.flashlight.util.AdPrefs;
import com.daldato.flashlight.util.Analytics;
import com.daldato.flashlight.util.ConfigManager;
import com.daldato.flashlight.util.DeviceUtils;
import com.daldato.flashlight.util.Logger;
import com.duapps.ad.AdError;
import com.duapps.ad.DuAdListener;
import com.duapps.ad.DuNativeAd;

import org.json.JSONException;
import org.json.JSONObject;

public class InnerFullScreenAdController {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static InnerFullScreenAdController instance;
    /**
     * Holds the source passed to the most recent loadAndShowAfter call.
     */
    private String sourceType;
    private Context appContext;
    private Handler mainHandler;
    private DuNativeAd nativeAd;

    private InnerFullScreenAdController(Context context) {
        // Keeps the application context, so the long-lived singleton never holds on to an Activity
        // that a caller passed in.
        appContext = context.getApplicationContext();
        // Bound to the main looper, so SDK callbacks start the activity and log on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        createNativeAd();
    }

    /**
     * Only the context from the first call is used; contexts passed later are ignored.
     */
    public static InnerFullScreenAdController getInstance(Context context) {
        if (instance == null) {
            synchronized (InnerFullScreenAdController.class) {
                if (instance == null) {
                    instance = new InnerFullScreenAdController(context);
                }
            }
        }
        return instance;
    }

    public void createNativeAd() {
        // The new instance has no listener until loadAndShowAfter sets one.
        nativeAd = new DuNativeAd(appContext, 163854);
    }

    public void loadAd() {
        // Passing false keeps a refused call from advancing the interval counter, so only
        // loadAndShowAfter moves it.
        if (!canShowAd(false)) {
            return;
        }
        nativeAd.fill();
    }

    public void loadAndShowAfter(String source, final long delayMs) {
        // Stored before the checks, so a refused call still records its source.
        sourceType = source;
        final long start = System.currentTimeMillis();

        if (!canShowAd(true)) {
            return;
        }

        // Installed before load() on every call, replacing the listener of any earlier call.
        nativeAd.setMobulaAdListener(new DuAdListener() {
            @Override
            public void onAdLoaded(DuNativeAd nativeAd) {
                // Example: with delayMs 3000 and a load that takes 1200 ms, t is 1200 and the
                // activity starts 1800 ms later. A load slower than the delay gives a negative
                // delay, and the handler then runs without waiting.
                final long t = System.currentTimeMillis() - start;

                // Wait out whatever is left of the requested delay
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Resets the interval counter as the ad opens, so the next ad waits a full
                        // interval again.
                        AdPrefs.setIfaCount(0);
                        Intent intent = new Intent(appContext, InnerFullScreenAdActivity.class);
                        // NEW_TASK is required because the activity is started from the
                        // application context, not from an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(intent);
                    }
                }, delayMs - t);
            }

            @Override
            public void onClick(DuNativeAd nativeAd) {

            }

            @Override
            public void onError(DuNativeAd nativeAd,AdError adError) {
                // Moved to the main thread and logged with ifa_fr 3, which marks a load failure as
                // opposed to the refusal codes in canShowAd.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Logger.enabled)
                            Logger.log("InnerFullScreenAdController", "ad: no ad");
                        JSONObject logFailed = new JSONObject();
                        try {
                            logFailed.put("ifa_fr", 3);
                        } catch (JSONException e) {
                        }
                        Analytics.getInstance(FlashlightApp.getInstance()).logEvent("ifa_f", logFailed);
                    }
                });
            }


        });
        nativeAd.load();
    }

    public void loadAndShow(String source) {
        // A zero delay opens the activity as soon as the ad loads.
        loadAndShowAfter(source, 0);
    }

    public void release() {
        // Clears the listener before destroying the ad, so a pending load can no longer open the
        // activity.
        if (nativeAd != null) {
            nativeAd.setMobulaAdListener(null);
            nativeAd.destroy();
        }
    }

    public DuNativeAd getNativeAd() {
        return nativeAd;
    }

    /**
     * Returns false at the first failed check, after logging it; the reason codes are 0 for the
     * switch, 4 for protection time, 1 for the interval and 2 for the network.
     */
    private boolean canShowAd(boolean report) {
        // 1、enable开关
        if (!ConfigManager.isIfaEnabled()) {
            if (Logger.enabled)
                Logger.log("InnerFullScreenAdController", "ad: switch is off");
            JSONObject logFailed = new JSONObject();
            try {
                logFailed.put("ifa_fr", 0);
            } catch (JSONException e) {
            }
            Analytics.getInstance(FlashlightApp.getInstance()).logEvent("ifa_f", logFailed);
            return false;
        }

        //2、保护时间
        long protectTime = ConfigManager.getIfaProtectHours() * DateUtils.HOUR_IN_MILLIS;
        long lastAdTime = AdPrefs.getLastIfaTime(FlashlightApp.getInstance());
        if (System.currentTimeMillis() - lastAdTime < protectTime) {
            if (Logger.enabled)
                Logger.log("InnerFullScreenAdController", "ad: in protect time: " + ConfigManager.getIfaProtectHours() + " hour");
            JSONObject logFailed = new JSONObject();
            try {
                logFailed.put("ifa_fr", 4);
            } catch (JSONException e) {
            }
            Analytics.getInstance(FlashlightApp.getInstance()).logEvent("ifa_f", logFailed);
            return false;
        }

        // 3、间隔app数量
        int count = AdPrefs.getIfaCount();
        // A count of -1 skips this check. Otherwise ads stay blocked until the count reaches
        // getIfaInterval.
        if (count != -1 && count < ConfigManager.getIfaInterval()) {
            if (Logger.enabled)
                Logger.log("InnerFullScreenAdController", "ad: in internal");
            if (report)
                AdPrefs.setIfaCount(count + 1);
            JSONObject logFailed = new JSONObject();
            try {
                logFailed.put("ifa_fr", 1);
            } catch (JSONException e) {
            }
            Analytics.getInstance(FlashlightApp.getInstance()).logEvent("ifa_f", logFailed);
            return false;
        }

        // 4、请求时网络是否连接
        if (!DeviceUtils.isNetworkAvailable(appContext)) {
            if (Logger.enabled)
                Logger.log("InnerFullScreenAdController", "ad: no network");
            JSONObject logFailed = new JSONObject();
            try {
                logFailed.put("ifa_fr", 2);
            } catch (JSONException e) {
            }
            Analytics.getInstance(FlashlightApp.getInstance()).logEvent("ifa_f", logFailed);
            return false;
        }

        return true;
    }
}
