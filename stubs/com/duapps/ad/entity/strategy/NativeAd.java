/* Stand-in for the DU ad SDK's loaded native ad: texts, image urls, channel, the channel's own ad object,
   and click handling for the views registered with it. */
package com.duapps.ad.entity.strategy;

import android.view.View;

import com.duapps.ad.DuAdDataCallBack;

import java.util.List;

public class NativeAd {
    private final int pid;
    private final int channelType;
    private final String sourceType;
    private final Object realData;
    private DuAdDataCallBack callBack;

    public NativeAd(int pid, int channelType, String sourceType, Object realData) {
        this.pid = pid;
        this.channelType = channelType;
        this.sourceType = sourceType;
        this.realData = realData;
    }

    public String getAdTitle() {
        return "Ad " + pid;
    }

    public String getAdBody() {
        return "A plain " + sourceType + " ad for placement " + pid;
    }

    public String getAdCallToAction() {
        return "Open";
    }

    /** The stand-in serves no images: the cards show their placeholders. */
    public String getAdIconUrl() {
        return null;
    }

    public String getAdCoverImageUrl() {
        return null;
    }

    public int getAdChannelType() {
        return channelType;
    }

    public String getSourceType() {
        return sourceType;
    }

    /** The channel's own ad object (a Facebook ad, a widget view, ...), or null for a plain card. */
    public Object getRealData() {
        return realData;
    }

    /** 1 for an app-install ad, 0 for a content ad; only the AdMob/Adx wrappers have one. */
    public int getAdmobAdType() {
        return -1;
    }

    public void setMobulaAdListener(DuAdDataCallBack callBack) {
        this.callBack = callBack;
    }

    /** Makes the view clickable; a null view registers nothing. */
    public void registerViewForInteraction(View view) {
        if (view != null) {
            view.setOnClickListener(clickListener);
        }
    }

    /** Makes only the listed views clickable. */
    public void registerViewForInteraction(View view, List<View> clickViews) {
        for (View v : clickViews) {
            registerViewForInteraction(v);
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callBack != null) {
                callBack.onAdClick();
            }
        }
    };
}
