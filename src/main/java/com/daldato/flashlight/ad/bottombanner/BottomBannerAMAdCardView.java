/*
 * Builds a bottom banner card for ads that carry Google native ad objects. The constructor calls
 * bindData, which calls initView. initView inflates the banner layout and wraps it in an
 * app-install view for ad type 1 or a content view for ad type 0; any other type leaves
 * initialized false, and bindData stops. bindData registers the card, fills the text and icon,
 * then attaches the underlying native ad to the matching wrapper. Shows and clicks are logged as
 * "bba_s" with the ad's source type.
 */
package com.daldato.flashlight.ad.bottombanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldato.flashlight.ad.innerfullscreen.AdClickListener;
import com.daldato.flashlight.ad.innerfullscreen.BaseCardView;
import com.daldato.flashlight.util.Analytics;
import com.duapps.ad.admob.NativeAdAMWrapper;
import com.duapps.ad.adx.NativeAdAdxWrapper;
import com.duapps.ad.entity.strategy.NativeAd;
import com.flashlight.power.shin.R;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import org.json.JSONObject;

public class BottomBannerAMAdCardView extends BaseCardView {
    /**
     * Set only for ad type 0; stays null otherwise.
     */
    private NativeContentAdView contentAdView;
    /**
     * Set only for ad type 1; stays null otherwise.
     */
    private NativeAppInstallAdView appInstallAdView;

    private FrameLayout container;

    public BottomBannerAMAdCardView(Context context, NativeAd nativeAd) {
        super(context, nativeAd);
        bindData();
    }

    @Override
    protected void initView() {
        // Guards against rebuilding; with an unsupported type initialized stays false, so a later
        // call runs the whole setup again.
        if (initialized) return;

        // The same placeholder shows while loading, for an empty URL and on failure; RGB_565 uses
        // 2 bytes per pixel instead of 4, and images are cached on disk only.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.defualt_notification_icon)
                .showImageForEmptyUri(R.drawable.defualt_notification_icon)
                .showImageOnFail(R.drawable.defualt_notification_icon)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .decodingOptions(new BitmapFactory.Options())
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .build();

        container = this;
        // Full width, with the height taken from the bottom-banner dimension.
        FrameLayout.LayoutParams containerLParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            getResources().getDimensionPixelOffset(R.dimen.fl_bottom_banner_ad_height));
        container.setLayoutParams(containerLParam);

        // Inflated without a parent so it can be added to whichever wrapper view the ad type
        // needs.
        View adRootView = inflate(context, R.layout.fl_bottom_banner_ad_layout, null);
        titleView = (TextView) adRootView.findViewById(R.id.ad_title);
        descView = (TextView) adRootView.findViewById(R.id.ad_desc);
        iconView = (ImageView) adRootView.findViewById(R.id.ad_icon);
        actionView = (TextView) adRootView.findViewById(com.duapps.scene.R.id.ad_dl);

        int admobAdType = nativeAd.getAdmobAdType();
        // Type 1 gets an app-install wrapper and type 0 a content wrapper.
        if (admobAdType == 1) {

            appInstallAdView = new NativeAppInstallAdView(getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // Blocks focus for the inflated children so the wrapper keeps it.
            appInstallAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            appInstallAdView.setLayoutParams(layoutParams);
            appInstallAdView.addView(adRootView);

            appInstallAdView.setHeadlineView(titleView);
            appInstallAdView.setIconView(iconView);
            appInstallAdView.setBodyView(descView);
            appInstallAdView.setImageView(imageView);
            appInstallAdView.setCallToActionView(actionView);
            container.addView(appInstallAdView);

            initialized = true;
            adViewType = 1;
        } else if (admobAdType == 0) {

            contentAdView = new NativeContentAdView(getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            contentAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            contentAdView.setLayoutParams(layoutParams);
            contentAdView.addView(adRootView);

            contentAdView.setHeadlineView(titleView);
            // Content ads expose a logo rather than an icon, so the same ImageView is registered
            // as the logo here.
            contentAdView.setLogoView(iconView);
            contentAdView.setBodyView(descView);
            contentAdView.setCallToActionView(actionView);
            contentAdView.setImageView(imageView);
            initialized = true;
            adViewType = 0;
            container.addView(contentAdView);
        } else {
            // Any other type leaves the card empty and makes bindData stop early.
            initialized = false;
        }
    }

    @Override
    protected void bindData() {
        initView();

        if (!initialized) return;

        // Registers the card and logs the show before the text is filled.
        onShow();

        titleView.setText(nativeAd.getAdTitle());
        descView.setText(nativeAd.getAdBody());
        actionView.setText(nativeAd.getAdCallToAction());
        imageLoader.displayImage(nativeAd.getAdIconUrl(), iconView, imageOptions);

        if (nativeAd == null) return;
        NativeAdAMWrapper admobAdWrapper = null;
        NativeAdAdxWrapper adxAdWrapper = null;
        // Only these two wrapper types get their native ad attached; any other NativeAd keeps the
        // filled text but returns here.
        if (nativeAd instanceof NativeAdAMWrapper) {
            admobAdWrapper = (NativeAdAMWrapper) nativeAd;
        } else if (nativeAd instanceof NativeAdAdxWrapper) {
            adxAdWrapper = (NativeAdAdxWrapper) nativeAd;
        } else {
            return;
        }

        if (admobAdWrapper == null && adxAdWrapper == null) return;

        // The wrapper and the ad type pick the target view; the isInstallAd and isContentAd checks
        // keep a mismatched underlying ad off the wrong wrapper.
        if (admobAdWrapper != null && nativeAd.getAdmobAdType() == 1) {
            if (appInstallAdView != null && admobAdWrapper.isInstallAd()) {
                appInstallAdView
                    .setNativeAd(admobAdWrapper.getAdmobNativeAd().mNativeAppInstallAd);
            }
        } else if (admobAdWrapper != null && nativeAd.getAdmobAdType() == 0) {
            if (contentAdView != null && admobAdWrapper.isContentAd()) {
                contentAdView.setNativeAd(admobAdWrapper.getAdmobNativeAd().mNativeContentAd);
            }
        } else if (adxAdWrapper != null && nativeAd.getAdmobAdType() == 1) {
            if (appInstallAdView != null && adxAdWrapper.isInstallAd()) {
                appInstallAdView
                    .setNativeAd(adxAdWrapper.getAdxNativeAd().mNativeAppInstallAd);
            }
        } else if (adxAdWrapper != null && nativeAd.getAdmobAdType() == 0) {
            if (contentAdView != null && adxAdWrapper.isContentAd()) {
                contentAdView.setNativeAd(adxAdWrapper.getAdxNativeAd().mNativeContentAd);
            }
        }
    }

    @Override
    protected void onContentView(View view) {
    }

    @Override
    public void onShow() {
        super.onShow();

        // Installs the listener that logs clicks.
        setDXClickListener(clickListener);
        // The whole card is registered, not individual child views.
        nativeAd.registerViewForInteraction(container);

        reportEvent("show");
    }

    @Override
    public void release() {
        super.release();

    }

    /**
     * Assigned after the superclass constructor returns and before this class's constructor calls
     * bindData, so onShow sees it set.
     */
    private AdClickListener clickListener = new AdClickListener() {
        @Override
        public void onAdClick() {
            reportEvent("click");
        }
    };

    /**
     * Logs "bba_s" with the ad's source type and the action; any exception while building or
     * logging is swallowed, so reporting cannot interrupt display.
     */
    private void reportEvent(String action) {
        try {
            JSONObject eventExtra = new JSONObject();
            eventExtra.put("channel", nativeAd.getSourceType());
            eventExtra.put("action", action);
            Analytics.getInstance(context).logEvent("bba_s", eventExtra);
        } catch (Exception e) {
        }
    }
}
