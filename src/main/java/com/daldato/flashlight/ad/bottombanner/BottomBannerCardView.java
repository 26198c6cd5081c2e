/*
 * Renders a native ad as a bottom banner by inflating the layout straight into this view. For
 * channel types 2 and 10 it swaps the triangle label for the rectangle label and adds a Facebook
 * AdChoicesView pinned to the top-right corner. bindData, called from the constructor, builds the
 * view and registers the title, body, icon and action views for interaction. It then logs "show",
 * fills the text and icon, and installs the click logger.
 */
package com.daldato.flashlight.ad.bottombanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldato.flashlight.ad.innerfullscreen.AdClickListener;
import com.daldato.flashlight.ad.innerfullscreen.BaseCardView;
import com.daldato.flashlight.util.Analytics;
import com.duapps.ad.entity.strategy.NativeAd;
import com.facebook.ads.AdChoicesView;
import com.flashlight.power.shin.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BottomBannerCardView extends BaseCardView {
    private View rootView;
    public BottomBannerCardView(Context context, NativeAd nativeAd) {
        super(context, nativeAd);
        bindData();
    }

    @Override
    protected void initView() {
        if (initialized) return;

        imageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.defualt_notification_icon)
            .showImageForEmptyUri(R.drawable.defualt_notification_icon)
            .showImageOnFail(R.drawable.defualt_notification_icon)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .decodingOptions(new BitmapFactory.Options())
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .build();

        // With this as root, the layout is attached and this view is returned, which is why
        // descView can be found on the card directly.
        rootView = inflate(context, R.layout.fl_bottom_banner_ad_layout, this);
        titleView = (TextView) rootView.findViewById(R.id.ad_title);
        descView = (TextView) findViewById(R.id.ad_desc);
        iconView = (ImageView) rootView.findViewById(R.id.ad_icon);
        actionView = (TextView) rootView.findViewById(com.duapps.scene.R.id.ad_dl);

        // Facebook 广告加上 AdChoicesView
        if(nativeAd != null && ( nativeAd.getAdChannelType() == 2 || nativeAd.getAdChannelType() == 10)) {
            rootView.findViewById(com.duapps.scene.R.id.ad_label_triangle).setVisibility(GONE);
            rootView.findViewById(com.duapps.scene.R.id.ad_label_rect).setVisibility(VISIBLE);

            // getRealData is cast to Facebook's NativeAd; the cast succeeds only when these
            // channel types carry that object.
            AdChoicesView adChoicesView = new AdChoicesView(context, (com.facebook.ads.NativeAd)nativeAd.getRealData(), true);
            ConstraintLayout.LayoutParams fbLayoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            // 0 is ConstraintLayout's parent id, so the box is pinned to the parent's right and
            // top edges.
            fbLayoutParams.rightToRight = 0;
            fbLayoutParams.topToTop = 0;
            // Only a top margin, read from a dimension resource.
            fbLayoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.facebook_ad_choice_margin_top), 0, 0);
            FrameLayout adChoicesViewContainer = new FrameLayout(context);
            adChoicesViewContainer.setLayoutParams(fbLayoutParams);
            adChoicesViewContainer.addView(adChoicesView);
            ConstraintLayout rootLayout = (ConstraintLayout)rootView.findViewById(com.duapps.scene.R.id.ad_container);
            rootLayout.addView(adChoicesViewContainer);
        }
        // Set after either branch, so later calls skip the rebuild.
        initialized = true;
    }

    @Override
    protected void bindData() {
        initView();

        // Runs before the text is set; it needs only the views found in initView.
        onShow();

        titleView.setText(nativeAd.getAdTitle());
        actionView.setText(nativeAd.getAdCallToAction());
        descView.setText(nativeAd.getAdBody());
        imageLoader.displayImage(nativeAd.getAdIconUrl(), iconView, imageOptions);

        // Set after the show is logged, so only later clicks are reported.
        setDXClickListener(clickListener);
    }

    @Override
    protected void onContentView(View view) {
    }

    @Override
    public void onShow() {
        // Only these four child views are passed as clickable; the card itself is passed as the
        // container.
        List<View> clickableViews = new ArrayList<View>();
        clickableViews.add(titleView);
        clickableViews.add(descView);
        clickableViews.add(iconView);
        clickableViews.add(actionView);
        nativeAd.registerViewForInteraction(this, clickableViews);
        markShown();

        reportEvent("show");
    }

    @Override
    public void release() {
        super.release();

    }

    /**
     * Assigned after the superclass constructor returns and before this class's constructor calls
     * bindData.
     */
    private AdClickListener clickListener = new AdClickListener() {
        @Override
        public void onAdClick() {
            reportEvent("click");
        }
    };

    /**
     * Logs "bba_s" with the source type and the action; any exception is swallowed.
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
