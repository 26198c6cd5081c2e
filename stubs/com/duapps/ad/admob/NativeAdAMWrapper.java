/* Stand-in for the DU ad SDK's wrapper of an AdMob native ad (channel 4): an install or a content ad. */
package com.duapps.ad.admob;

import com.duapps.ad.entity.strategy.NativeAd;
import com.google.android.gms.ads.formats.NativeAdHolder;

public class NativeAdAMWrapper extends NativeAd {
    private final NativeAdHolder holder;

    public NativeAdAMWrapper(int pid, int channelType, String sourceType, NativeAdHolder holder) {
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

    public NativeAdHolder getAdmobNativeAd() {
        return holder;
    }
}
