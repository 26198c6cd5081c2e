/*
 * Hosts an ad whose real data is itself an Android View: initViews inflates a layout with a
 * container, and bindData adds getRealData(), cast to View, into that container. The two-argument
 * constructor delegates with listApp set to false.
 */
package com.daldato.flashlight.ad.enter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.daldato.flashlight.ad.innerfullscreen.BaseCardView;
import com.duapps.ad.entity.strategy.NativeAd;
import com.flashlight.power.shin.R;

/**
 * 入口页面的Taboola的组件
 *
 */
public class EnterTBAdView extends BaseCardView {
    private View inflatedView;
    private ViewGroup container;

    public EnterTBAdView(Context context, NativeAd ad) {
        this(context, ad, false);
    }

    public EnterTBAdView(Context context, NativeAd ad, boolean listApp) {
        super(context, ad, listApp);
        // Assigns context again after super, before bindData, which inflates with it.
        this.context = context;
        bindData();
    }

    @Override
    protected void initViews() {
        if (initialized) {
            return;
        }

        inflatedView = inflate(context, R.layout.taboola_install_new_layout, this);
        container = (ViewGroup) findViewById(R.id.tbw_container);
        initialized = true;
    }

    @Override
    protected void bindData() {
        initViews();
        registerClickableViews();
        // A View can have only one parent, so the same real-data view cannot be added to two cards
        // at once.
        container.addView((View) ad.getRealData());
    }

    @Override
    protected void onAdClick(View view) {

    }
}
