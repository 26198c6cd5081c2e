/* Stand-in for the Facebook audience network's native ad: a plain ad object for one placement. */
package com.facebook.ads;

import android.content.Context;

public class NativeAd {
    public NativeAd(Context context, String placementId) {
    }
}
