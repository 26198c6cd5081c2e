/* Stand-in for the DU ad SDK's placement listener: load result and click of a DuNativeAd. */
package com.duapps.ad;

public interface DuAdListener {
    void onAdLoaded(DuNativeAd nativeAd);

    void onError(DuNativeAd nativeAd, AdError adError);

    void onClick(DuNativeAd nativeAd);
}
