/* Stand-in for the mobile ads SDK's native content ad: a plain ad object. */
package com.google.android.gms.ads.formats;

public class NativeContentAd {
}
