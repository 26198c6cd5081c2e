/* Stand-in for the mobile ads SDK's native content ad view. */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeContentAdView extends NativeAdView {
    private View logoView;
    private NativeContentAd nativeAd;

    public NativeContentAdView(Context context) {
        this(context, null);
    }

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLogoView(View view) {
        logoView = view;
    }

    /**
     * Only stores the ad; the SDK's version also tracks clicks and impressions.
     */
    public void setNativeAd(NativeContentAd ad) {
        nativeAd = ad;
    }
}
