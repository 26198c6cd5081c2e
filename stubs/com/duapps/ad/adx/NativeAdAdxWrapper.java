/* Stand-in for the DU ad SDK's wrapper of an Adx native ad (channel 13): an install or a content ad. */
package com.duapps.ad.adx;

import com.duapps.ad.entity.strategy.NativeAd;
import com.google.android.gms.ads.formats.NativeAdHolder;

public class NativeAdAdxWrapper extends NativeAd {
    private final NativeAdHolder holder;

    public NativeAdAdxWrapper(int pid, int channelType, String sourceType, NativeAdHolder holder) {
        super(pid, channelType, sourceType, holder);
        this.holder = holder;
    }

    @Override
    public int getAdmobAdType() {
        return isInstallAd() ? 1 : 0;
    }

    public boolean isInstallAd() {
        return holder.mNativeAppInstallAd != null;
    }

    public boolean isContentAd() {
        return holder.mNativeContentAd != null;
    }

    public NativeAdHolder getAdxNativeAd() {
        return holder;
    }
}
