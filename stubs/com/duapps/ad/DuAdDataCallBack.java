/* Stand-in for the DU ad SDK's callback on one loaded ad (entity.strategy.NativeAd). */
package com.duapps.ad;

import com.duapps.ad.entity.strategy.NativeAd;

public interface DuAdDataCallBack {
    void onAdLoaded(NativeAd adInfo);

    void onAdError(AdError adError);

    void onAdClick();

    void onAdDismissed();
}
