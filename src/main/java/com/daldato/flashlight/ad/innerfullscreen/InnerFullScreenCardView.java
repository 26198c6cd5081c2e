/*
 * Full-screen card that lays out one native ad. initViews inflates the layout once and sizes the
 * image area to the screen width at a 1.9 ratio. For channel types 2 and 10 it shows an
 * autoplaying DuMediaView and an AdChoices badge in place of the static cover. bindData fills in
 * the text and loads the cover and icon images through the inherited imageLoader. registerAdView
 * then hands the card to the ad for click tracking and calls onViewRegistered.
 */
package com.daldato.flashlight.ad.innerfullscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duapps.ad.DuMediaView;
import com.duapps.ad.entity.strategy.NativeAd;
import com.facebook.ads.AdChoicesView;
import com.flashlight.power.shin.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class InnerFullScreenCardView extends BaseCardView {
    private DuMediaView mediaView;
    private ImageView closeView;
    private View cardLayout;
    /**
     * Both sizes are set once in initViews from the display metrics.
     */
    private int imageHeight;
    private int screenWidth;

    public InnerFullScreenCardView(Context context, NativeAd ad) {
        super(context, ad);
        // bindData calls initViews first, and the initialized flag keeps a second call from
        // inflating the layout again.
        bindData();
    }

    @Override
    protected void initViews() {
        if (!initialized) {
            // The same placeholder covers loading, an empty URL and a failed load. RGB_565 uses 2
            // bytes per pixel instead of 4, and icons are cached on disk only.
            iconOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.defualt_icon_fullscreen)
                    .showImageForEmptyUri(R.drawable.defualt_icon_fullscreen)
                    .showImageOnFail(R.drawable.defualt_icon_fullscreen).bitmapConfig(Bitmap.Config.RGB_565)
                    .decodingOptions(new BitmapFactory.Options()).cacheInMemory(false)
                    .cacheOnDisk(true).build();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            // Example: a 1080 px wide screen gives 1080 / 1.9 = 568.4, which the int cast cuts to
            // 568.
            imageHeight = (int) (screenWidth / 1.9);

            // With the card as root, the layout is attached to this view and the call returns the
            // card, so lookups on cardLayout and on this find the same views.
            cardLayout = inflate(context, R.layout.ad_popup_card_layout, this);
            titleView = (TextView) cardLayout.findViewById(R.id.ad_title);
            bodyView = (TextView) findViewById(R.id.ad_desc);
            iconView = (ImageView) cardLayout.findViewById(R.id.ad_icon);
            ctaView = (TextView) cardLayout.findViewById(com.duapps.scene.R.id.ad_dl);
            closeView = (ImageView) cardLayout.findViewById(com.duapps.scene.R.id.ad_close);
            mediaView = (DuMediaView) cardLayout.findViewById(R.id.du_media_view);
            coverView = (ImageView) cardLayout.findViewById(R.id.ad_image);

            ViewGroup.LayoutParams lp = coverView.getLayoutParams();
            lp.width = screenWidth;
            lp.height = imageHeight;
            coverView.setLayoutParams(lp);
            // One LayoutParams object is shared by the cover and the media view, so both get the
            // same screen-width size.
            mediaView.setLayoutParams(lp);

            // Channels 2 and 10 use the media view and an AdChoices badge
            if (ad != null && (ad.getAdChannelType() == 2 ||
                    ad.getAdChannelType() == 10)) {
                // The cover is made INVISIBLE rather than GONE, so it keeps its space in the
                // layout.
                coverView.setVisibility(INVISIBLE);
                mediaView.setVisibility(VISIBLE);
                mediaView.setDuAdData(ad);
                mediaView.setAutoplay(true);
                cardLayout.findViewById(com.duapps.scene.R.id.ad_label_triangle).setVisibility(GONE);
                cardLayout.findViewById(com.duapps.scene.R.id.ad_label_rect).setVisibility(VISIBLE);

                // For these channels the ad's real data must be a Facebook NativeAd; any other
                // type makes this cast throw.
                View adChoicesView = new AdChoicesView(context, (com.facebook.ads.NativeAd) ad.getRealData(), true);
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rlp.addRule(RelativeLayout.BELOW, com.duapps.scene.R.id.ad_label_rect);
                rlp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.facebook_ad_choice_margin_top), 0, 0);

                // The badge sits in a FrameLayout that takes the RelativeLayout rules, placing it
                // at the left below the rectangular label with a top margin.
                FrameLayout adChoicesLayout = new FrameLayout(context);
                adChoicesLayout.setLayoutParams(rlp);
                adChoicesLayout.addView(adChoicesView);

                RelativeLayout adContainer = (RelativeLayout) cardLayout.findViewById(com.duapps.scene.R.id.ad_container);
                adContainer.addView(adChoicesLayout);
            }
            initialized = true;
        }
    }

    @Override
    protected void bindData() {
        initViews();

        // Unlike initViews, this does not check ad for null, so the card needs a non-null ad.
        titleView.setText(ad.getAdTitle());
        ctaView.setText(ad.getAdCallToAction());
        bodyView.setText(ad.getAdBody());
        // The cover image loads even when the media view hides it.
        imageLoader.displayImage(ad.getAdCoverImageUrl(), coverView, coverOptions);
        imageLoader.displayImage(ad.getAdIconUrl(), iconView, iconOptions);
    }

    @Override
    public void registerAdView() {
        // TextUtils.equals returns false for a null source type, so such ads take the plain
        // branch.
        if (TextUtils.equals(getSourceType(), "facebook1") ||
                TextUtils.equals(getSourceType(), "facebook")) {
            // Facebook ads only take the media, icon and call-to-action views as clickable
            List<View> clickViews = new ArrayList<View>();
            // Only these three views are clickable for Facebook sources; the media view is in the
            // list even when it is hidden.
            clickViews.add(mediaView);
            clickViews.add(iconView);
            clickViews.add(ctaView);
            ad.registerViewForInteraction(this, clickViews);
        } else {
            // Every other source registers the whole card as the interaction view.
            ad.registerViewForInteraction(this);
        }

        // Runs after either kind of registration.
        onViewRegistered();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    protected void handleView(View visibleView) {

    }

    public void setCloseViewOnClickListener(OnClickListener onClickListener) {
        // closeView is set only in initViews, so a listener given before then is dropped.
        if (closeView != null) {
            closeView.setOnClickListener(onClickListener);
        }
    }
}
