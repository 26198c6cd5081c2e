/*
 * Shows the native ad held by the InnerFullScreenAdController singleton as a full-screen activity,
 * so the controller must have loaded an ad before this starts; with no ad it finishes at once. Ads
 * of channel types 14 and 17 get no layout: the activity registers them without a view, logs a
 * show and finishes straight away. Other ads are drawn in an InnerFullScreenCardView, and the
 * activity stays open until a click, the close button or the user leaving it. Show and click
 * events go through reportEvent as "ifa_s" records carrying the action and the ad's source type.
 */
package com.daldato.flashlight.ad.innerfullscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.daldato.flashlight.util.Analytics;
import com.daldato.flashlight.util.Logger;
import com.duapps.ad.AdError;
import com.duapps.ad.DuAdDataCallBack;
import com.duapps.ad.entity.strategy.NativeAd;

import org.json.JSONObject;

public class InnerFullScreenAdActivity extends Activity {
    private InnerFullScreenCardView cardView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Logger.enabled) {
            Logger.log("InnerFullScreenAdActivity", "InnerFullScreenAdActivity onCreate");

        }
        showAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cardView != null) {
            cardView.destroy();
            cardView = null;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        finish();
    }

    private void showAd() {
        final NativeAd ad = InnerFullScreenAdController.getInstance(InnerFullScreenAdActivity.this).getNativeAd().getDuAdData();
        if (ad == null) {
            if (Logger.enabled) {
                Logger.log("InnerFullScreenAdActivity", "No ad");
            }

            finish();
            return;
        }
        // Channels 14 and 17 skip the card view and are registered without a view
        if (ad.getAdChannelType() == 14 || ad.getAdChannelType() == 17) {
            // The listener matters only for clicks and dismissal; a dismissal releases the
            // controller's ad through the singleton.
            ad.setMobulaAdListener(new DuAdDataCallBack() {
                @Override
                public void onAdLoaded(NativeAd adInfo) {
                }

                @Override
                public void onAdError(AdError adError) {
                }

                @Override
                public void onAdClick() {
                    if (Logger.enabled) {
                        Logger.log("InnerFullScreenAdController", "ad onClick");
                    }
                    reportEvent("click", ad.getSourceType());
                }

                @Override
                public void onAdDismissed() {
                    InnerFullScreenAdController.getInstance(getApplicationContext()).release();
                }
            });
            // Registering with a null view may throw a NullPointerException; it is swallowed so
            // the show event and finish below still run.
            try {
                ad.registerViewForInteraction(null);
            } catch (NullPointerException e) {
            }
            reportEvent("show", ad.getSourceType());
            // Nothing is drawn on this path, so the activity closes right after the ad is
            // registered.
            finish();
        } else {
            cardView = new InnerFullScreenCardView(getApplicationContext(), ad);
            setContentView(cardView);
            // The card is already the content view when the ad is bound to it for interaction.
            cardView.registerAdView();

            cardView.setDXClickListener(new AdClickListener() {
                @Override
                public void onAdClick() {
                    if (Logger.enabled) {
                        Logger.log("InnerFullScreenAdController", "ad onClick");
                    }
                    reportEvent("click", cardView.getSourceType());
                    // A click closes the activity after it is logged, as the close button does.
                    finish();
                }
            });
            cardView.setCloseViewOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            reportEvent("show", cardView.getSourceType());
        }
    }

    /**
     * Builds {"channel": channel, "action": action} and logs it as "ifa_s". Any exception, from
     * JSON or from Analytics, is dropped, so reporting never stops the ad from showing.
     */
    public void reportEvent(String action, String channel) {
        try {
            JSONObject logObj = new JSONObject();
            logObj.put("channel", channel);
            logObj.put("action", action);
            Analytics.getInstance(getApplicationContext()).logEvent("ifa_s", logObj);
        } catch (Exception e) {
        }
    }
}
