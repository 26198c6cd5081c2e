/*
 * Shows one already-loaded entry-page ad as a full page. It reads the ad from the NativeAdManager
 * singleton, picks a card class by the ad's channel type, adds the card to the layout, and logs
 * "show" and "click" events tagged with the card's source type. If no ad is loaded, it logs ida_f
 * with reason 2 and finishes. Tapping the close button or the container finishes the page, and
 * onDestroy destroys the manager's native ad.
 */
package com.daldato.flashlight.ad.enter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.daldato.flashlight.ad.innerfullscreen.AdClickListener;
import com.daldato.flashlight.ad.innerfullscreen.BaseCardView;
import com.daldato.flashlight.util.Analytics;
import com.duapps.ad.entity.strategy.NativeAd;
import com.flashlight.power.shin.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进入页面的Activity
 *
 */
public class EnterAdActivity extends Activity implements View.OnClickListener {
    private LinearLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NativeAdManager manager = NativeAdManager.getInstance();
        // getNativeAd returns whatever the manager's native ad holds, so an ad only appears if a
        // load completed before this Activity started.
        NativeAd ad = manager.getNativeAd();
        //如果没有广告数据，那么结束当前页面,并上报原因
        if (ad == null) {
            JSONObject obj = new JSONObject();
            try {
                // Reason 2 shares the ida_f event with reasons 0 and 1, which come from
                // NativeAdManager.checkAdAvailable.
                obj.put("ida_fr", 2);
            } catch (JSONException e) {
            }
            Analytics.getInstance(getApplicationContext()).logEvent("ida_f", obj);
            finish();
            return;
        }

        final BaseCardView cardView;
        //根据广告类型，创建不同的卡片
        if (ad.getAdChannelType() == 4 || ad.getAdChannelType() == 13) {
            cardView = new EnterAMAdView(getApplicationContext(), ad);
        } else if (ad.getAdChannelType() == 18) {
            cardView = new EnterTBAdView(getApplicationContext(), ad);
        } else {
            cardView = new EnterAdView(getApplicationContext(), ad);
        }

        setContentView(R.layout.collage_ad_enter_activity);
        container = (LinearLayout) findViewById(R.id.fragment);
        container.findViewById(R.id.close_button).setOnClickListener(this);
        container.addView(cardView);
        // A tap that lands on the container itself, rather than on a clickable child, also closes
        // the page.
        container.setOnClickListener(this);
        trackEvent("show", cardView.getSourceType());
        // Click analytics arrive through this callback, tagged with the same source type as the
        // show event.
        cardView.setDXClickListener(new AdClickListener() {
            @Override
            public void onAdClick() {
                trackEvent("click", cardView.getSourceType());
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_button) {
            onBackPressed();
        } else if (v.getId() == R.id.fragment) {
            onBackPressed();
        }

    }

    @Override
    public void onBackPressed() {
        // Both click targets route through here, so closing the page always just finishes it.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //销毁NativeAdManager
        if (NativeAdManager.getInstance() != null) {
            // Releases the loaded ad after one display; the singleton instance stays alive,
            // holding the destroyed native ad.
            NativeAdManager.getInstance().destroy();
        }
    }

    /**
     * Any exception is swallowed, so an analytics failure cannot break showing or closing the ad.
     */
    public void trackEvent(String action, String sourceType) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("channel", sourceType);
            obj.put("action", action);
            Analytics.getInstance(getApplicationContext()).logEvent("ida_s", obj);
        } catch (Exception e) {

        }
    }
}
