/*
 * Common base for native-ad card views. The constructor stores the ad, prepares placeholder image
 * options and subscribes to the ad's callbacks, acting only on clicks. Subclasses fill the shared
 * view fields in bindData and the hooks, and registering the card with the ad makes it clickable.
 * Every path that shows or registers the card leads to reportImpression, which logs at most once
 * per card. A click stores the click time, runs the onAdClick hook and then notifies the listener,
 * and destroy unsubscribes.
 */
package com.daldato.flashlight.ad.innerfullscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldato.flashlight.util.AdPrefs;
import com.daldato.flashlight.util.Analytics;
import com.duapps.ad.AdError;
import com.duapps.ad.DuAdDataCallBack;
import com.duapps.ad.entity.strategy.NativeAd;
import com.flashlight.power.shin.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

/**
 * Base of the ad cards: holds the ad, the views and image options the cards fill, reports the
 * impression once and passes the ad's clicks on to the AdClickListener.
 */
public abstract class BaseCardView extends FrameLayout {
    protected Context context;
    /** ad and nativeAd are the same ad, named as each card family reads it. */
    protected NativeAd ad;
    protected NativeAd nativeAd;
    /**
     * ImageLoader must already be initialised, which FlashlightApp does at launch, before
     * subclasses display images through it.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    protected DisplayImageOptions displayOptions;
    protected DisplayImageOptions iconOptions;
    protected DisplayImageOptions coverDisplayOptions;
    protected DisplayImageOptions coverOptions;
    protected DisplayImageOptions imageOptions;

    protected TextView titleView;
    protected TextView descView;
    protected TextView bodyView;
    protected TextView actionView;
    protected TextView ctaView;
    protected ImageView iconView;
    protected ImageView coverView;
    protected ImageView imageView;

    protected boolean initialized;
    protected int layoutType = -1;
    protected int adViewType = -1;

    private AdClickListener clickListener;
    private boolean shown;

    public BaseCardView(Context context, NativeAd ad) {
        super(context);
        this.context = context;
        this.ad = ad;
        this.nativeAd = ad;
        // Chained assignment makes these three fields refer to one options object with the small
        // default icon. The two cover fields below share a second object with the fullscreen
        // placeholder.
        displayOptions = iconOptions = imageOptions = options(R.drawable.v2_default_icon);
        coverDisplayOptions = coverOptions = options(R.drawable.defualt_icon_fullscreen);
        // A null ad is accepted here and in reportImpression. registerClickableViews and
        // registerAdView, however, call methods on ad and need a non-null one.
        if (ad != null) {
            ad.setMobulaAdListener(new DuAdDataCallBack() {
                @Override
                public void onAdLoaded(NativeAd adInfo) {
                }

                @Override
                public void onAdError(AdError adError) {
                }

                // Only the click callback is passed on; load, error and dismiss events are ignored
                // by the card.
                @Override
                public void onAdClick() {
                    handleAdClick();
                }

                @Override
                public void onAdDismissed() {
                }
            });
        }
    }

    public BaseCardView(Context context, NativeAd ad, boolean listApp) {
        this(context, ad);
    }

    /**
     * The same placeholder is used while loading, for an empty URI and on failure. RGB_565 stores
     * 2 bytes per pixel instead of 4, and images are cached on disk but not in memory.
     */
    private static DisplayImageOptions options(int placeholder) {
        return new DisplayImageOptions.Builder().showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder).showImageOnFail(placeholder)
                .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(false).cacheOnDisk(true).build();
    }

    protected abstract void bindData();

    protected void initViews() {
    }

    protected void initView() {
    }

    protected void onAdClick(View view) {
    }

    protected void handleView(View visibleView) {
    }

    protected void onContentView(View view) {
    }

    /**
     * A subclass that overrides this without calling super stops registerAdView from logging the
     * impression.
     */
    protected void onViewRegistered() {
        reportImpression();
    }

    /** Makes the whole card clickable and counts the impression. */
    public void registerClickableViews() {
        ad.registerViewForInteraction(this);
        reportImpression();
    }

    public void registerAdView() {
        ad.registerViewForInteraction(this);
        onViewRegistered();
    }

    public void onShow() {
        markShown();
    }

    protected void markShown() {
        reportImpression();
    }

    public void show() {
        setVisibility(VISIBLE);
        reportImpression();
    }

    /** Logs "ad_imp" with the ad's channel, once per card. */
    protected void reportImpression() {
        // shown is set before logging. So registerAdView followed by show logs one impression, and
        // a log call that throws is not retried. A null ad leaves shown false.
        if (shown || ad == null) {
            return;
        }
        shown = true;
        try {
            JSONObject obj = new JSONObject();
            obj.put("channel", getSourceType());
            Analytics.getInstance(context).logEvent("ad_imp", obj);
        } catch (Exception e) {
        }
    }

    public String getSourceType() {
        return ad == null ? null : ad.getSourceType();
    }

    public void setDXClickListener(AdClickListener listener) {
        clickListener = listener;
    }

    private void handleAdClick() {
        // The click time is stored before the hook and the listener run, so both already see the
        // new value through AdPrefs.getLastClickTime.
        AdPrefs.setLastClickTime(context, System.currentTimeMillis());
        onAdClick(this);
        if (clickListener != null) {
            clickListener.onAdClick();
        }
    }

    /** Stops passing on the ad's clicks. */
    public void destroy() {
        clickListener = null;
        if (ad != null) {
            ad.setMobulaAdListener(null);
        }
    }

    public void release() {
        destroy();
    }
}
