/*
 * Shows a full-screen overlay that the user can neither touch nor focus, playing a rating hint: a
 * star animation, a fading bottom card, and a hand that tilts and then slides up with a triangle
 * tip. A lazily built singleton does all view work through a main-looper handler. Message 1
 * builds, attaches and animates the view and schedules message 2 four seconds later; message 2
 * detaches it. The showing flag guards attach and detach, and hidden only gates hide(). A home-key
 * receiver, registered while shown, calls hide().
 */
package com.daldato.flashlight.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldato.flashlight.FlashlightApp;
import com.daldato.flashlight.util.Analytics;
import com.daldato.flashlight.util.DisplayUtils;
import com.daldato.flashlight.util.FeatureUtils;
import com.daldato.lazyswipe.utils.PermissionUtils;
import com.flashlight.power.shin.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.IntEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import org.json.JSONException;
import org.json.JSONObject;

public class RateRecommendWindow {

    private View view;

    private ImageView handImage;

    private TextView tipText;

    private ImageView triangleImage;

    private LinearLayout bottomCard;

    private boolean showing = false;

    private boolean hidden = true;

    /**
     * Reset on each show and set after the hand's first replay, so the hand sequence runs twice
     * per show.
     */
    private boolean cardShown = false;

    private WindowManager windowManager;

    private WindowManager.LayoutParams windowParams;

    private LayoutInflater inflater;

    private Context appContext;

    private static RateRecommendWindow instance;

    private final String extraReasonKey = "reason";

    private final String homeKeyValue = "homekey";

    IntentFilter closeDialogsFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

    /**
     * Registered only while the overlay is attached; a close-system-dialogs broadcast with reason
     * homekey means a home press, which hides the overlay.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(extraReasonKey);
                if (TextUtils.equals(reason, homeKeyValue)) {
                    hide();
                }

            }

        }
    };

    /**
     * Bound to the main looper, so view work from show(), hide() and the receiver runs on the UI
     * thread in message order.
     */
    private Handler handler = new Handler(FlashlightApp.getInstance().getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // showing guards the receiver, the view and addView, so the view is made and
                    // attached and the intro animations started only when nothing is shown.
                    if (!showing) {
                        showing = true;
                        appContext.registerReceiver(homeKeyReceiver, closeDialogsFilter);
                        view = inflater.inflate(R.layout.rate_recommend_window_layout, null);
                        tipText = (TextView) view.findViewById(R.id.rating_dialog_2_go_gp_tip);
                        handImage = (ImageView) view.findViewById(R.id.gp_ratehand);
                        triangleImage = (ImageView) view.findViewById(R.id.gp_ratetritip);
                        bottomCard = (LinearLayout) view.findViewById(R.id.rate_bottom_card);
                        final GplayRatingStar star = (GplayRatingStar) view.findViewById(R.id.star);
                        windowManager.addView(view, windowParams);
                        // The star starts 300 ms after attach, the card fades in at once, and the
                        // hand starts at 400 ms.
                        star.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                star.playAnimation();
                            }
                        }, 300);
                        fadeIn(bottomCard);
                        cardShown = false;
                        handImage.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                animateHand(handImage);
                            }
                        }, 400);
                    }
                    // hidden is cleared on every message 1, so hide() will act; the timeout is
                    // only scheduled when no message 2 is pending, so a repeat show does not
                    // extend it.
                    setHidden(false);
                    if (!handler.hasMessages(2)) { //Hide after 4 seconds.
                        handler.sendEmptyMessageDelayed(2, 4000);
                    }

                    //数据上报
                    JSONObject showObject = new JSONObject();
                    try {
                        showObject.put("show", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Logged for every message 1, including repeats while already showing.
                    Analytics.getInstance(appContext).logEvent("gpg_k", showObject);
                    break;
                case 2:
                    // These checks make an extra message 2, e.g. the timeout after a home-key
                    // hide, only clear animations.
                    if (view != null && showing) {
                        showing = false;
                        // removeView is tried only when the view is attached, and a failure is
                        // swallowed so the receiver is still unregistered.
                        if (view.getParent() != null) {
                            try {
                                windowManager.removeView(view);
                            } catch (Exception e) {
                                //ignored.
                            }
                        }
                        view = null;
                        FlashlightApp.getInstance().unregisterReceiver(homeKeyReceiver);
                    }
                    if (handImage != null) {
                        handImage.clearAnimation();
                    }
                    if (triangleImage != null) {
                        triangleImage.clearAnimation();
                    }
                    break;
            }
        }
    };

    private RateRecommendWindow() {
        appContext = FlashlightApp.getInstance();
        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        windowParams = new WindowManager.LayoutParams();
        // The window type is fixed when the singleton is built: TYPE_TOAST without overlay
        // permission, TYPE_APPLICATION_OVERLAY from API 26 and TYPE_PHONE before; a permission
        // granted later does not change it.
        if (!PermissionUtils.hasOverlayPermission(FlashlightApp.getInstance())) {
            windowParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else if (Build.VERSION.SDK_INT >= 26) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Input passes to the windows below even though the overlay covers the whole screen.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        windowParams.format = PixelFormat.RGBA_8888;

        inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public static RateRecommendWindow getInstance() {
        synchronized (RateRecommendWindow.class) { // 解决多线程下单例问题
            if (instance == null) {
                instance = new RateRecommendWindow();
            }
        }

        return instance;
    }

    public void show() {
        if (PermissionUtils.canShowFloatWindow(appContext)) {
            // Nothing happens when canShowFloatWindow is false; otherwise the overlay appears
            // after 400 ms.
            handler.sendEmptyMessageDelayed(1, 400);
        }
    }

    public void hide() {
        // Repeated calls send at most one message 2. The four-second timeout does not set hidden,
        // so a later hide() still sends message 2, which then finds showing false.
        if (!hidden) {
            handler.sendEmptyMessage(2);
            setHidden(true);
        }
    }

    private void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    private void fadeIn(View target) {
        ObjectAnimator a = ObjectAnimator.ofFloat(target, "alpha",
                new float[] {
                        0, 1
                });

        AnimatorSet set = new AnimatorSet();
        set.playTogether(a);
        set.setDuration(600);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        set.start();
    }

    private void animateHand(View target) {

        target.setVisibility(View.VISIBLE);

        // Over 500 ms the hand moves down 3 px and tilts 10 degrees about both axes; at the end
        // the triangle appears and both views slide up.
        ObjectAnimator translate = ObjectAnimator.ofFloat(target, "translationY",
                new float[] {
                        0, 3
                });

        ObjectAnimator rotate1 = ObjectAnimator.ofFloat(target, "rotationX", new float[] {
                0, 10
        });

        ObjectAnimator rotate2 = ObjectAnimator.ofFloat(target, "rotationY", new float[] {
                0, -10
        });

        AnimatorSet set = new AnimatorSet();
        set.playTogether(translate, rotate1, rotate2);
        set.setDuration(500);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                triangleImage.setVisibility(View.VISIBLE);
                target.clearAnimation();
                // The slide uses the handImage and triangleImage fields, not target.
                slideOutViews(handImage, triangleImage);
            }
        });
        set.start();
    }

    /**
     * 向上滑出三角提示和手动画
     * 
     * @param handView 手
     * @param triangleView 三角提示
     */
    private void slideOutViews(final View handView, final View triangleView) {
        // E.g. a 1920 px display at 3x density gives originY 600 and rowdownY 1320, so the hand
        // rises 1320 px over 600 ms and the triangle 660 px over 300 ms, both fading out.
        int originY = DisplayUtils.dipToPx(FlashlightApp.getInstance(), 200);
        int rowdownY = windowManager.getDefaultDisplay().getHeight() - originY;
        ObjectAnimator handFade = ObjectAnimator.ofFloat(handView, "alpha", new float[] {
                1, 0
        });
        ValueAnimator handUp = ObjectAnimator.ofObject(handView, "translationY", new IntEvaluator(), 0, -rowdownY);

        ValueAnimator triUp = ObjectAnimator.ofObject(triangleView, "translationY", new IntEvaluator(), 0, -rowdownY / 2);
        ObjectAnimator triFade = ObjectAnimator.ofFloat(triangleView, "alpha", new float[] {
                1, 0
        });

        triFade.setDuration(300);
        triUp.setDuration(300);
        handFade.setDuration(600);
        handUp.setDuration(600);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(handFade, handUp, triFade, triUp);
        set.start();

        set.addListener(new AnimatorListenerAdapter() {

            @SuppressLint("NewApi")
            @Override
            public void onAnimationEnd(Animator animation) {

                // Only with animation support does the hand replay. The first end after a show
                // restores the hand's alpha and runs animateHand again. The second end does
                // nothing more because cardShown is true.
                if (FeatureUtils.isAnimationSupported()) {
                    handView.clearAnimation();
                    triangleView.clearAnimation();
                    if (!cardShown) {
                        handView.setAlpha(1);
                        animateHand(handImage);
                        cardShown = true;
                    }

                }

            }
        });
    }
}
