/* Stand-in for the object the ad SDK's AdMob/Adx wrappers hand out: it holds either the app-install ad or the
   content ad of the mobile ads SDK's native formats. */
package com.google.android.gms.ads.formats;

public class NativeAdHolder {
    public NativeAppInstallAd mNativeAppInstallAd;
    public NativeContentAd mNativeContentAd;

    /** admobType 1 makes an app-install ad, anything else a content ad. */
    public NativeAdHolder(int admobType) {
        if (admobType == 1) {
            mNativeAppInstallAd = new NativeAppInstallAd();
        } else {
            mNativeContentAd = new NativeContentAd();
        }
    }
}
