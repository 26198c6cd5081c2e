/*
 * Shows a five-star rating prompt in which a hand sweeps across the stars as a hint. Depending on
 * the star tapped, the prompt sends the user to the Play Store listing or to the feedback screen.
 * The constructor lays out the dialog, the stars and the hand and builds the store intent. onStart
 * starts the hint after layout, and onStop or a star tap cancels it. Either route dismisses the
 * dialog and marks the rate guide done.
 */
package com.daldato.flashlight.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.daldato.flashlight.FeedbackActivity;
import com.daldato.flashlight.FlashlightApp;
import com.daldato.flashlight.util.AdPrefs;
import com.daldato.flashlight.util.Analytics;
import com.daldato.flashlight.util.DeviceUtils;
import com.daldato.flashlight.util.DisplayUtils;
import com.daldato.lazyswipe.utils.PermissionUtils;
import com.duapps.util.PackageUtils;
import com.flashlight.power.shin.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评分引导窗口。用来引导用户评分、提供反馈等。
 */
public class RateDialog extends Dialog implements View.OnClickListener {
    private static final int[] STAR_IDS = new int[] {
            R.id.star_1, R.id.star_2, R.id.star_3, R.id.star_4, R.id.star_5
    };

    /**
     * Used for right-to-left layouts, so stars[0] is star_5 there and star_1 otherwise.
     */
    private static final int[] STAR_IDS_REVERSED = new int[] {
            R.id.star_5, R.id.star_4, R.id.star_3, R.id.star_2, R.id.star_1
    };

    private ImageView[] stars; //五个星星。

    private ImageView hand;

    private Activity activity; //用来启动Activity并获取Context。

    private ValueAnimator hintAnimator;

    private boolean reversed;

    private Intent marketIntent;

    public RateDialog(Context context) {
        this(context, R.style.Dialog_Translucent_NoTitle);
    }

    public RateDialog(Context context, int themeResId) {
        super(context, themeResId);
        setupViews(context);
    }

    private void setupViews(Context context) {
        reversed = DeviceUtils.isRtlLayout();
        // The context must be an Activity or this cast throws ClassCastException; it is used to
        // start the feedback and store screens.
        activity = (Activity) context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fl_rate_dialog_layout);
        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The dialog is 90% of the screen width, e.g. 972 px on a 1080 px wide screen.
        lp.width = (int) (DisplayUtils.getScreenWidth(context) * 0.9f);
        getWindow().setAttributes(lp);

        findViewById(R.id.fl_rate_dialog_close).setOnClickListener(this);
        findViewById(R.id.fl_rate_dialog_btn).setOnClickListener(this);
        findViewById(R.id.fl_rate_dialog_feedback).setOnClickListener(this);

        marketIntent = new Intent();
        marketIntent.setAction(Intent.ACTION_VIEW);
        marketIntent.setPackage("com.android.vending");
        marketIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));

        final int[] starIds;
        if (reversed) {
            starIds = STAR_IDS_REVERSED;
        } else {
            starIds = STAR_IDS;
        }

        stars = new ImageView[starIds.length];
        for (int i = 0; i < stars.length; i++) {
            stars[i] = (ImageView) findViewById(starIds[i]);
            stars[i].setOnClickListener(this);
        }

        ConstraintLayout container = findViewById(R.id.rate_container);
        hand = new ImageView(context);
        hand.setImageResource(R.drawable.fl_rate_hand);
        ConstraintLayout.LayoutParams lp2 = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // The hand is pinned to the last id in starIds (star_5 left to right, star_1 right to
        // left), top-aligned with a horizontal bias of 0.24 between its edges.
        final int baseId = starIds[starIds.length - 1];
        lp2.leftToLeft = baseId;
        lp2.rightToRight = baseId;
        lp2.horizontalBias = 0.24f;
        lp2.topToTop = baseId;
        container.addView(hand, lp2);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (hand != null) {
            // Posting defers the hint until after layout, because playHintAnimation reads
            // getLeft() of the first star and the hand, which are 0 before layout.
            hand.post(new Runnable() {
                @Override
                public void run() {
                    playHintAnimation();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Logged action codes: 0 close, 3 store button, 2 feedback, and 1 for back in
        // onBackPressed; star taps go through setRating and log nothing.
        switch (view.getId()) {
            case R.id.fl_rate_dialog_close:
                dismiss();
                reportAction(0);
                break;
            case R.id.fl_rate_dialog_btn:
                openMarket();
                reportAction(3);
                break;
            case R.id.star_1:
                setRating(1);
                break;
            case R.id.star_2:
                setRating(2);
                break;
            case R.id.star_3:
                setRating(3);
                break;
            case R.id.star_4:
                setRating(4);
                break;
            case R.id.star_5:
                setRating(5);
                break;
            case R.id.fl_rate_dialog_feedback:
                openFeedback();
                reportAction(2);
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopHintAnimation();
    }

    private void playHintAnimation() {
        if (hintAnimator != null) {
            stopHintAnimation();
        }
        // setAlpha(255) resolves to the ImageView int overload, which sets image alpha, while the
        // animation below changes the view's float alpha.
        for (ImageView image : stars) {
            image.setImageResource(R.drawable.fl_rate_star);
            image.setAlpha(255);
            image.setScaleX(1);
            image.setScaleY(1);
        }
        final int starCount = stars.length;
        final int LAST_IDX = starCount - 1;
        // With five stars, step is 0.2, so progress is split into five equal slices, one per star.
        final float step = 1.0f / starCount;
        // The hand starts shifted by offset, the gap to stars[0], and slides back to its laid-out
        // place as progress goes from 0 to 1.
        final int offset = stars[0].getLeft() - hand.getLeft();
        hintAnimator = ValueAnimator.ofFloat(0, 1.0f);
        hintAnimator.setDuration(1000);
        hintAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float p = (float) animation.getAnimatedValue();
                // The clamp is needed because p reaches 1.0 at the end, where p / step gives 5; cp
                // is the progress within the current slice, from 0 to 1.
                int idx = Math.min((int) (p / step), LAST_IDX);
                float cp = (p - step * idx) / step;
                stars[idx].setAlpha(cp);
                float scale;
                // Scale grows from 1 to 1.5 at mid-slice and returns to 1, e.g. p = 0.5 gives idx
                // 2, cp 0.5 and scale 1.5.
                if (cp < 0.5f) {
                    scale = cp;
                } else {
                    scale = 1.0f - cp;
                }
                scale *= 1.0f;
                scale += 1.0f;
                stars[idx].setScaleX(scale);
                stars[idx].setScaleY(scale);
                hand.setTranslationX(offset * (1.0f - p));
            }
        });
        hintAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                for (View star : stars) {
                    star.setAlpha(0);
                    star.setVisibility(View.VISIBLE);
                }
                hand.setVisibility(View.VISIBLE);
                hand.setTranslationX(offset);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // cancel() also ends the animator, so the hand is hidden after a star tap or
                // onStop as well.
                hand.setVisibility(View.GONE);
            }
        });
        // One repeat plays the sweep twice, two seconds in all; onAnimationStart runs only once,
        // so the stars are not made transparent again before the second pass.
        hintAnimator.setRepeatCount(1);
        hintAnimator.start();
    }

    private void stopHintAnimation() {
        if (hintAnimator != null) {
            hintAnimator.cancel();
            hintAnimator = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        reportAction(1);
    }

    private void reportAction(int action) {
        final JSONObject data = new JSONObject();
        try {
            // put throws only for a null name, so the exception is ignored and the event is still
            // logged.
            data.put("action", action);
        } catch (JSONException ignored) {
        }
        Analytics.getInstance(FlashlightApp.getInstance()).logEvent("rck", data);
    }

    /**
     * 根据选中的星星数量区分是去应用市场评论，还是打开反馈窗口。
     */
    private void setRating(int rating) {
        stopHintAnimation();
        final int checkedCount;
        if (reversed) {
            // The tapped rating is mirrored, e.g. rating 2 gives checkedCount 4 and rating 5 gives
            // 1.
            checkedCount = stars.length - rating + 1;
        } else {
            checkedCount = rating;
        }
        // This fills stars[0] to stars[checkedCount - 1] in array order. In right-to-left layouts
        // that order begins at star_5.
        for (int i = 0, len = stars.length; i < len; i++) {
            if (i < checkedCount) {
                stars[i].setImageResource(R.drawable.fl_rate_star);
            } else {
                stars[i].setImageResource(R.drawable.fl_rate_star_uncheck);
            }
        }
        // A count of 5 comes from rating 5 left to right but from rating 1 right to left.
        if (checkedCount < 5) { //5星以下：打开反馈窗口。
            openFeedback();
        } else { //5星：去应用评论。
            openMarket();
        }
    }

    /**
     * 启动反馈窗口。
     */
    private void openFeedback() {
        Intent intent = new Intent(activity, FeedbackActivity.class);
        activity.startActivity(intent);
        dismiss();
        AdPrefs.setRateGuideDone(true);
    }

    /**
     * 去应用评论。
     */
    private void openMarket() {
        try  {
            // startActivity throws when no activity handles the market intent; the catch then
            // shows a not-found toast and skips the overlay.
            activity.startActivity(marketIntent);

            // 显示评分引导悬浮窗
            if (PackageUtils.isPackageInstalled(activity.getApplicationContext(), "com.android.vending")) {
                // Below API 23, overlays need no runtime grant, so only newer versions check the
                // overlay permission first.
                if (Build.VERSION.SDK_INT < 23 || PermissionUtils.hasOverlayPermission(activity.getApplicationContext())) {
                    RateRecommendWindow.getInstance().show();
                }
            }
        } catch (Exception e) {
            Toast.makeText(activity, R.string.cooler_mark_dialog_market_not_found, Toast.LENGTH_SHORT).show();
        }

        // The dialog closes and the guide is marked done even when the store could not be opened.
        dismiss();
        AdPrefs.setRateGuideDone(true);
    }
}
