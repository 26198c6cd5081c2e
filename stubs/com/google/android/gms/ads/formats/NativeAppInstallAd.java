/* Stand-in for the mobile ads SDK's native app-install ad: a plain ad object. */
package com.google.android.gms.ads.formats;

public class NativeAppInstallAd {
}
