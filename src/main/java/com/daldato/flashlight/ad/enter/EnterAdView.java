/*
 * Renders a generic native ad card with title, body, icon, call-to-action and a wide image sized
 * from the screen width at a 1.9:1 ratio. The constructor stores the ad and calls bindData, which
 * runs initViews, registers the clickable views (which also reports an impression), then sets the
 * text and loads the cover and icon images. For channel types 2 and 10, the real data is used as a
 * Facebook NativeAd: an AdChoices view is added, and the DuMediaView, with autoplay on, replaces
 * the static cover.
 */
package com.daldato.flashlight.ad.enter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldato.flashlight.ad.innerfullscreen.BaseCardView;
import com.daldato.flashlight.util.Logger;
import com.duapps.ad.DuMediaView;
import com.duapps.ad.entity.strategy.NativeAd;
import com.facebook.ads.AdChoicesView;
import com.flashlight.power.shin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 入口页面的Adview的组件
 */
public class EnterAdView extends BaseCardView {
    private View cardView;
    private DuMediaView mediaView;
    /**
     * Holds the same ad as the inherited field; bindData reads all text and image URLs from it.
     */
    private NativeAd nativeAd;

    private int imageWidth;
    private int imageHeight;

    public EnterAdView(Context context, NativeAd data) {
        super(context, data);

        // Must be assigned before bindData, which reads it.
        this.nativeAd = data;

        bindData();
    }

    @Override
    protected void initViews() {
        if (initialized) {
            return;
        }

        // The screen width minus margin and padding on both sides. For example, 1080 px with a 24
        // px margin and 16 px padding gives 1080 - 48 - 32 = 1000, and the height is (int)(1000 /
        // 1.9) = 526.
        imageWidth = context.getResources().getDisplayMetrics().widthPixels - context.getResources().getDimensionPixelSize(R.dimen.exit_card_magin_boundry) * 2 - context.getResources().getDimensionPixelSize(R.dimen.exit_card_padding) * 2;
        imageHeight = (int) (imageWidth / 1.9);

        cardView = inflate(context, R.layout.ad_enter_card_layout, this);
        titleView = (TextView) cardView.findViewById(R.id.ad_title);
        descView = (TextView) findViewById(R.id.ad_desc);
        iconView = (ImageView) cardView.findViewById(R.id.ad_icon);
        actionView = (TextView) cardView.findViewById(R.id.tv_install);
        coverView = (ImageView) cardView.findViewById(R.id.ad_image);
        mediaView = (DuMediaView) cardView.findViewById(R.id.du_media_view);

        // The cover and the media view get the same size, so whichever one is visible fills the
        // same slot.
        ViewGroup.LayoutParams lp = coverView.getLayoutParams();
        lp.width = imageWidth;
        lp.height = imageHeight;


        ViewGroup.LayoutParams lp2 = mediaView.getLayoutParams();
        lp2.width = imageWidth;
        lp2.height = imageHeight;
        mediaView.setLayoutParams(lp2);
        initialized = true;

        if (ad != null &&
                ad.getAdChannelType() == 2
                || ad.getAdChannelType() == 10) {

            // For these channels getRealData is cast to a Facebook NativeAd, which backs the
            // AdChoices view and the media view.
            com.facebook.ads.NativeAd real = (com.facebook.ads.NativeAd) ad.getRealData();
            AdChoicesView adChoicesView = new AdChoicesView(context, real, true);
            LinearLayout choices =  (LinearLayout) cardView.findViewById( R.id.fb_adchoices_view);
            choices.addView(adChoicesView);
            coverView.setVisibility(GONE);
            mediaView.setVisibility(VISIBLE);
            mediaView.setDuAdData(ad);
            mediaView.setAutoplay(true);

        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Requests a redraw after any size change; postInvalidate can be called from any thread.
        postInvalidate();
    }

    @Override
    public void registerClickableViews() {
        // Only the cover, media, icon and action views are registered, so taps on the title or
        // body do not reach the ad. reportImpression runs every time the views are registered.
        List<View> views = new ArrayList<View>();
        views.add(coverView);
        views.add(mediaView);
        views.add(iconView);
        views.add(actionView);
        ad.registerViewForInteraction(this, views);
        reportImpression();
    }

    @Override
    protected void bindData() {
        Logger.log("EnterAdView", "initADCardView");
        initViews();
        registerClickableViews();
        titleView.setText(nativeAd.getAdTitle());
        actionView.setText(nativeAd.getAdCallToAction());
        descView.setText(nativeAd.getAdBody());
        // The cover uses coverDisplayOptions and the icon uses displayOptions; both are inherited
        // rather than built here.
        imageLoader.displayImage(nativeAd.getAdCoverImageUrl(), coverView, coverDisplayOptions);
        imageLoader.displayImage(nativeAd.getAdIconUrl(), iconView, displayOptions);
    }

    @Override
    protected void onAdClick(View view) {

    }
}
