/* Stand-in for the DU ad SDK's media view: a plain frame that shows the ad's media as a block with its title. */
package com.duapps.ad;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duapps.ad.entity.strategy.NativeAd;

public class DuMediaView extends FrameLayout {
    private TextView media;

    public DuMediaView(Context context) {
        this(context, null);
    }

    public DuMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuAdData(NativeAd ad) {
        if (media == null) {
            media = new TextView(getContext());
            media.setGravity(Gravity.CENTER);
            media.setTextColor(Color.WHITE);
            media.setBackgroundColor(Color.DKGRAY);
            addView(media, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        media.setText(ad == null ? null : ad.getAdTitle());
    }

    public void setAutoplay(boolean autoplay) {
        // The stand-in's media is a still block: nothing plays.
    }
}
