/* Stand-in for the Facebook audience network's AdChoices badge: a small plain label. */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class AdChoicesView extends TextView {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        setText("AdChoices");
        setTextSize(10);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(0xDDFFFFFF);
        setPadding(4, 0, 4, 0);
    }
}
