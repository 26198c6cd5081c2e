/* Stand-in for the DU ad SDK's placement loader: fill() prefetches, load() answers the listener on the main
   thread with a plain ad of the placement's channel (DuAdNetwork config) after a short round trip while the
   network is up, else at once with an error. */
package com.duapps.ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.duapps.ad.admob.NativeAdAMWrapper;
import com.duapps.ad.adx.NativeAdAdxWrapper;
import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.entity.strategy.NativeAd;
import com.google.android.gms.ads.formats.NativeAdHolder;

public class DuNativeAd {
    private static final long ROUND_TRIP_MS = 300;
    private final Context context;
    private final int pid;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DuAdListener listener;
    private NativeAd adData;

    public DuNativeAd(Context context, int pid) {
        this.context = context.getApplicationContext();
        this.pid = pid;
    }

    public void setMobulaAdListener(DuAdListener listener) {
        this.listener = listener;
    }

    /** Prefetches an ad while the network is up; nobody is told. */
    public void fill() {
        if (!isNetworkUp()) {
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adData == null) {
                    adData = createAd();
                }
            }
        }, ROUND_TRIP_MS);
    }

    /** Answers the listener with the prefetched or a new ad, or with a network error. */
    public void load() {
        final boolean networkUp = isNetworkUp();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (networkUp && adData == null) {
                    adData = createAd();
                }
                if (listener == null) {
                    return;
                }
                if (networkUp) {
                    listener.onAdLoaded(DuNativeAd.this);
                } else {
                    listener.onError(DuNativeAd.this, new AdError(AdError.NETWORK_ERROR_CODE, "network unavailable"));
                }
            }
        }, networkUp ? ROUND_TRIP_MS : 0);
    }

    public NativeAd getDuAdData() {
        return adData;
    }

    /** Drops the ad and any answer still on its way. */
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        adData = null;
    }

    private boolean isNetworkUp() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private NativeAd createAd() {
        int channel = DuAdNetwork.getChannelType(pid);
        switch (channel) {
            case 2:
                return new NativeAd(pid, channel, "facebook", new com.facebook.ads.NativeAd(context, String.valueOf(pid)));
            case 10:
                return new NativeAd(pid, channel, "facebook1", new com.facebook.ads.NativeAd(context, String.valueOf(pid)));
            case 4:
                return new NativeAdAMWrapper(pid, channel, "admob", new NativeAdHolder(DuAdNetwork.getAdmobAdType(pid)));
            case 13:
                return new NativeAdAdxWrapper(pid, channel, "adx", new NativeAdHolder(DuAdNetwork.getAdmobAdType(pid)));
            case 18:
                TextView widget = new TextView(context);
                widget.setText("Ad " + pid + " (taboola)");
                return new NativeAd(pid, channel, "taboola", widget);
            case 0:
                return new NativeAd(pid, channel, "dl", null);
            default:
                return new NativeAd(pid, channel, "channel" + channel, null);
        }
    }
}
