/*
 * Builds the entry-page card for a native ad whose format comes from getAdmobAdType: 1 inflates an
 * app-install layout, 0 a content layout, and any other value leaves the card empty. The
 * constructor calls bindData, which first runs initViews to inflate the layout and register its
 * headline, icon or logo, body, media and call-to-action views with the matching Google ad view.
 * bindData then fills in the text and icon, sets the media visibility, and finally attaches the
 * underlying Google native ad object from either wrapper type to that ad view.
 */
package com.daldato.flashlight.ad.enter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldato.flashlight.ad.innerfullscreen.BaseCardView;
import com.daldato.flashlight.util.Logger;
import com.duapps.ad.admob.NativeAdAMWrapper;
import com.duapps.ad.adx.NativeAdAdxWrapper;
import com.duapps.ad.entity.strategy.NativeAd;
import com.flashlight.power.shin.R;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 入口页面的Admob的组件
 */
public class EnterAMAdView extends BaseCardView {
    /**
     * Only the ad view for the current format is assigned; the other stays null, and bindData's
     * null checks depend on that.
     */
    private NativeContentAdView contentAdView;
    private NativeAppInstallAdView installAdView;

    private View inflatedView;
    private MediaView mediaView;
    /**
     * Set when the format is neither 0 nor 1, so bindData returns before it touches any inherited
     * view field, which stays null in that case.
     */
    private boolean unknownAdType = false;

    /**
     * bindData runs here, so the card is fully bound as soon as it is constructed; it uses the ad
     * and context that the super constructor stored.
     */
    public EnterAMAdView(Context context, NativeAd ad) {
        super(context, ad);
        bindData();
    }

    @Override
    protected void initViews() {
        // Makes initViews repeatable: bindData calls it on every bind, and without this guard a
        // second layout would be inflated. The default branch does not set initialized, so an
        // unknown format is tried again on the next call.
        if (initialized) {
            return;
        }

        // Icons show the default drawable while loading, for an empty URL and on failure; RGB_565
        // uses two bytes per pixel, and images are cached on disk only.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.v2_default_icon) // 加载过程中显示的图片
                .showImageForEmptyUri(R.drawable.v2_default_icon) // 无资源时显示的图片
                .showImageOnFail(R.drawable.v2_default_icon) // bitmap加载失败时显示的图片
                .bitmapConfig(Bitmap.Config.RGB_565).decodingOptions(new BitmapFactory.Options())
                .cacheInMemory(false) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .build();

        switch (ad.getAdmobAdType()) {
            case 1:
                inflatedView = inflate(context, R.layout.admob_install_new_layout, this);
                installAdView = (NativeAppInstallAdView) inflatedView.findViewById(R.id.google_ad);
                titleView = (TextView) inflatedView.findViewById(R.id.toolbox_normal_listitem_name);
                iconView = (ImageView) inflatedView.findViewById(R.id.toolbox_normal_listitem_icon);
                descView = (TextView) inflatedView.findViewById(R.id.toolbox_normal_listitem_des);
                actionView = (TextView) inflatedView.findViewById(R.id.toolbox_normal_listitem_free_btn);
                mediaView = (MediaView) inflatedView.findViewById(R.id.toolbox_normal_list_item_image);

                // Registering the child views lets the Google ad view treat them as the ad's
                // assets; the install format uses an icon slot.
                installAdView.setHeadlineView(titleView);
                installAdView.setIconView(iconView);
                installAdView.setBodyView(descView);
                installAdView.setMediaView(mediaView);
                installAdView.setCallToActionView(actionView);
                initialized = true;
                layoutType = 1;
                break;
            case 0:
                inflatedView = inflate(context, R.layout.admob_content_new_layout, this);
                contentAdView = (NativeContentAdView) inflatedView.findViewById(R.id.google_ad);
                titleView = (TextView) inflatedView.findViewById(R.id.toolbox_normal_listitem_name);
                iconView = (ImageView) inflatedView.findViewById(R.id.toolbox_normal_listitem_icon);
                descView = (TextView) inflatedView.findViewById(R.id.toolbox_normal_listitem_des);
                actionView = (TextView) inflatedView.findViewById(R.id.toolbox_normal_listitem_free_btn);
                mediaView = (MediaView) inflatedView.findViewById(R.id.toolbox_normal_list_item_image);

                contentAdView.setHeadlineView(titleView);
                // Content ads have a logo slot instead of an app icon, so the same ImageView is
                // registered as the logo.
                contentAdView.setLogoView(iconView);
                contentAdView.setBodyView(descView);
                contentAdView.setCallToActionView(actionView);
                contentAdView.setMediaView(mediaView);
                initialized = true;
                layoutType = 0;
                break;
            default:
                unknownAdType = true;
                break;
        }

        // 让MediaView中的图片按CENTER_CROP铺满
        if (mediaView != null) {
            // Only the first ImageView child found inside the MediaView is changed, and only once
            // the view is attached; it is stretched to MATCH_PARENT and cropped to fill.
            mediaView.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                @Override
                public void onViewDetachedFromWindow(View v) {
                }

                @Override
                public void onViewAttachedToWindow(View v) {
                    if (v instanceof MediaView) {
                        // This cast works because MediaView is a FrameLayout subclass.
                        FrameLayout temp = (FrameLayout) v;
                        for (int i = 0; i < temp.getChildCount(); i++) {
                            if (temp.getChildAt(i) instanceof ImageView) {
                                ImageView iv = (ImageView) temp.getChildAt(i);
                                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
                                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                iv.setLayoutParams(layoutParams);
                                break;
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void bindData() {
        initViews();

        if (unknownAdType) {
            return;
        }

        // registerClickableViews is inherited and runs before the text is set.
        registerClickableViews();

        titleView.setText(ad.getAdTitle());
        descView.setText(ad.getAdBody());
        actionView.setText(ad.getAdCallToAction());

        // The icon loads asynchronously with the options built in initViews.
        imageLoader.displayImage(ad.getAdIconUrl(), iconView, displayOptions);

        String imageUrl = ad.getAdCoverImageUrl();

        Logger.log("imageUrl==",imageUrl);
        Logger.log("getIconUrl==",ad.getAdIconUrl());


        int adType = ad.getAdmobAdType();
        // Content ads (type 0) decide media visibility by the icon URL, install ads by the cover
        // URL. For example, an install ad with a null cover but an icon URL gives url == null, so
        // the media view is hidden.
        String url = adType == 0 ? ad.getAdIconUrl() : imageUrl;
        if (url != null && mediaView != null) {
            mediaView.setVisibility(VISIBLE);
        } else if (ad.getAdCoverImageUrl() == null) {
            mediaView.setVisibility(GONE);
        }
        if (ad == null) {
            return;
        }
        // 进行数据绑定/绘制
        NativeAdAMWrapper amAdWrapper = null;
        NativeAdAdxWrapper adxWrapper = null;
        // Only these two wrapper types carry a Google native ad object; for any other NativeAd the
        // text stays bound, but no ad object is attached.
        if (ad instanceof NativeAdAMWrapper) {
            amAdWrapper = (NativeAdAMWrapper) ad;
        } else if (ad instanceof NativeAdAdxWrapper) {
            adxWrapper = (NativeAdAdxWrapper) ad;
        } else {
            return;
        }
        if (amAdWrapper == null && adxWrapper == null) {
            return;
        }
        // The wrapper's isInstallAd/isContentAd must agree with getAdmobAdType before its ad
        // object is attached; if they disagree, the ad view gets no native ad.
        if (amAdWrapper != null && ad.getAdmobAdType() == 1) {
            if (installAdView != null && amAdWrapper.isInstallAd()) {
                installAdView.setNativeAd(amAdWrapper.getAdmobNativeAd().mNativeAppInstallAd);
            }
        } else if (amAdWrapper != null && ad.getAdmobAdType() == 0) {
            if (contentAdView != null && amAdWrapper.isContentAd()) {
                contentAdView.setNativeAd(amAdWrapper.getAdmobNativeAd().mNativeContentAd);
            }
        } else if (adxWrapper != null && ad.getAdmobAdType() == 1) {
            if (installAdView != null && adxWrapper.isInstallAd()) {
                installAdView.setNativeAd(adxWrapper.getAdxNativeAd().mNativeAppInstallAd);
            }
        } else if (adxWrapper != null && ad.getAdmobAdType() == 0) {
            if (contentAdView != null && adxWrapper.isContentAd()) {
                contentAdView.setNativeAd(adxWrapper.getAdxNativeAd().mNativeContentAd);
            }
        }
    }

    /**
     * Left empty; clicks go through the views registered with the ad.
     */
    @Override
    protected void onAdClick(View view) {

    }
}
