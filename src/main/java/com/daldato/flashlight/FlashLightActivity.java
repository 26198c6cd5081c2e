/*
 * Runs the flashlight home screen as an Activity. Nothing is built until the privacy prompt is
 * accepted; after that, initFlashlight detects flash hardware, picks a torch path and applies the
 * saved default mode through switchMode. There are two torch paths: a TorchController on some
 * models, or Camera flash-mode parameters with a hidden 1x1 SurfaceView as the preview display.
 * switchMode is the central dispatcher: it toggles the torch, starts or stops the SOS blink loop
 * driven by handler runnables, or replaces the fragment container with the screen, warning or
 * emergency mode. The mTorched and mStarted flags are shared by the switch, the back key, the
 * home-key receiver and onDestroy. Ads are filled in loadAds and shown from onResume, and mode
 * durations are logged to Analytics.
 */
package com.daldato.flashlight;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daldato.flashlight.ad.bottombanner.BottomBannerAdLoader;
import com.daldato.flashlight.ad.enter.EnterAdActivity;
import com.daldato.flashlight.ad.enter.NativeAdManager;
import com.daldato.flashlight.ad.innerfullscreen.BaseCardView;
import com.daldato.flashlight.ad.innerfullscreen.InnerFullScreenAdController;
import com.daldato.flashlight.fragment.EmergencyFragment;
import com.daldato.flashlight.fragment.ScreenFragment;
import com.daldato.flashlight.fragment.WarningFragment;
import com.daldato.flashlight.setting.SettingsActivity;
import com.daldato.flashlight.util.AdPrefs;
import com.daldato.flashlight.util.Analytics;
import com.daldato.flashlight.util.DeviceUtils;
import com.daldato.flashlight.util.Logger;
import com.daldato.flashlight.util.TorchController;
import com.daldato.flashlight.view.CustomToast;
import com.daldato.flashlight.view.FLSwitchLayout;
import com.daldato.flashlight.view.FlFloatingAnimView;
import com.daldato.flashlight.view.PermissionDialog;
import com.daldato.flashlight.view.RateDialog;
import com.daldato.flashlight.view.RateRecommendWindow;
import com.duapps.ad.AdError;
import com.duapps.ad.DuAdListener;
import com.duapps.ad.DuNativeAd;
import com.duapps.ad.entity.strategy.NativeAd;
import com.flashlight.power.shin.R;
import com.privacy.checker.PrivacyChecker;
import pic.com.updateguidelib.UpdateGuideManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler field is an anonymous Handler subclass holding a reference to the activity, so the
 * lint warning for that pattern is suppressed for the whole class.
 */
@SuppressLint("HandlerLeak")
public class FlashLightActivity extends BaseStatActivity implements View.OnClickListener, FLSwitchLayout.SwitchStateListener {

    /**
     * Public and static, so it is shared by every instance and can be changed from outside. When
     * an enter ad loads while this is false, onAdLoaded skips the ad and sets this back to true,
     * so a single false suppresses exactly one ad.
     */
    public static boolean adEnabled = true;
    private static final String TAG = "FlashLightActivity";
    /**
     * Target delay in ms between loadAds and the enter ad; onResume subtracts the time already
     * elapsed since mAdLoadStartTimeMs.
     */
    private static int adDelayMs = 3000;
    /**
     * Sentinel stored in mCurrentModeStartTime when no mode is timing; reportModeUsage returns
     * without logging when it sees it.
     */
    private static int unsetTime = -1;
    private static final int MSG_SOS = 1;
    private static final int MSG_TORCH_ON = 2;
    private static final int MSG_TORCH_OFF = 3;
    private static final int MSG_START_CAMERA_PREVIEW = 0;
    private static final int MSG_RELEASE_CAMERA = 5;
    private static final int MSG_NO_BROWSER = 8;
    /**
     * Mode ids are kept in selectedFlashMode and mCurrentMode, and are logged as the "mode" value
     * by reportModeUsage.
     */
    private static final int FLASH_MODE_TORCH = 0;
    private static final int FLASH_MODE_SCREEN = 1;
    private static final int FLASH_MODE_SOS = 2;
    private static final int FLASH_MODE_WARNING = 3;
    private static final int FLASH_MODE_EMERGENCY = 4;
    /**
     * Request code for SettingsActivity; onActivityResult checks the two result codes below
     * against it.
     */
    private static final int REQUEST_CODE_SETTINGS = 101;
    /**
     * Shared by the runtime permission request and the permission settings page, so both
     * onRequestPermissionsResult and onActivityResult handle it.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 1;
    private static final int SETTINGS_RESULT_HOME = 1;
    private static final int SETTINGS_RESULT_EXIT = 2;
    /**
     * Read with a default of true, so the light follows the saved default unless onActivityResult
     * restarts the activity with this set to false.
     */
    private static final String EXTRA_LIGHT_ON_FLASHLIGHT = "extra_light_on_flashlight";
    /**
     * The on and off runnables take alternate entries and the length (18) is even, so on-times
     * always use even indexes and off-times odd ones. One cycle is on 125/125/125, on 250/250/250,
     * on 125/125/125, with off-gaps of 125 ms, then 250 ms, then 125 ms, and a 1000 ms pause at
     * index 17. That is 3875 ms in all.
     */
    private static final int[] blinkPattern = {125, 125, 125, 125, 125, 250, 250, 250, 250, 250, 250, 125, 125, 125, 125, 125, 125, 1000};
    /**
     * Static position in blinkPattern. It is shared across instances and reset to 0 by startSos.
     */
    private static int index = 0;
    private BroadcastReceiver mNetworkReceiver;
    private BroadcastReceiver mCloseDialogsReceiver;
    /**
     * Kept current by mNetworkReceiver and read by reportNetworkStats to choose between the fl_net
     * and fl_no_net events.
     */
    private boolean networkConnected;
    private boolean adSwitchOn;
    private ImageView ivWarning;
    private ImageView ivEmergency;
    private ImageView ivScreen;
    private ImageView ivSos;
    /**
     * True after loadAds fills the banner; loadBottomBanner clears it, so onResume loads the
     * banner only once per loadAds call.
     */
    private boolean needBottomAd = true;
    private View areaWarning;
    private View areaScreen;
    private View areaEmergency;
    private View areaSos;
    private FLSwitchLayout flSwitchLayout;
    private ImageView flLight;
    private TextView tvTitle;
    private ImageView ivFlBodyTopBar;
    private FlFloatingAnimView floatingAnimView;
    private View switchGuideView;
    private View switchGuideText;
    private ValueAnimator animator;
    private View noCameraTip;
    /**
     * Latches to true once the system reports that the rationale should not be shown after a
     * denial; it is never reset, so the check in onRequestPermissionsResult runs at most until
     * then.
     */
    private boolean cameraPermissionNeverAsk;
    private Animation sosAnimation;
    /**
     * Set in onStart and onResume and cleared in onPause; showEnterAd opens the enter ad only
     * while this is true.
     */
    private boolean activityVisible = false;
    /**
     * Set when the enter ad activity is launched and cleared by loadAds; while true, onResume does
     * not schedule enterAdRunnable.
     */
    private boolean adInit;
    private FrameLayout bottomAdContainer;
    private FrameLayout bottomAdContainerNoTrans;
    private View flModeContainer;
    private View hpContainer;
    /**
     * Set by a mode-area tap in onClick and cleared inside loadAndShowInnerAd, so each tap
     * triggers one inner ad request.
     */
    private boolean modeAreaTapped;
    private RateDialog rateDialog;
    /**
     * Wall-clock start of the current timed mode, or unsetTime. reportModeUsage subtracts it from
     * the current time.
     */
    private long mCurrentModeStartTime;
    /**
     * The mode last passed to switchMode, used only to detect leaving a lit torch;
     * selectedFlashMode is the mode the UI and back key act on.
     */
    private int mCurrentMode;
    private PermissionDialog permissionDialog;
    /**
     * Read once from AdPrefs in initFlashlight. When true, checkCameraPermission can block torch
     * and SOS, and onResume opens the camera only after permissionGrant was set.
     */
    private boolean permissionCheckRequired;
    private boolean permissionGrant;
    /**
     * Time of the last "no camera" toast; switchMode shows another only when more than 3000 ms
     * have passed.
     */
    private long lastRequestFlashlightPermissionToastTime;
    /**
     * Set as the first step of initFlashlight. Every lifecycle override returns early while it is
     * false, because the views and receivers do not exist yet.
     */
    private boolean flashlightInited;
    /**
     * Created during construction on the main thread, so messages and posted runnables run on the
     * main looper next to the view code.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SOS:
                    // Drops any further queued MSG_SOS, so two switchMode calls within the 500 ms
                    // delay start only one blink loop.
                    handler.removeMessages(MSG_SOS);
                    FlashLightActivity.this.startSos();
                    break;
                case MSG_TORCH_ON:
                    FlashLightActivity.this.turnOnTorch();
                    break;
                // The UI is reset before the hardware call, so the switch shows off even if
                // turnOffTorch is slow or fails silently.
                case MSG_TORCH_OFF:
                    updateTorchUi(false);
                    FlashLightActivity.this.turnOffTorch();
                    break;
                case MSG_RELEASE_CAMERA:
                    releaseCamera();
                    break;
                case MSG_START_CAMERA_PREVIEW:
                    if (camera != null) {
                        try {
                            camera.startPreview();
                        } catch (Exception e) {
                            Logger.e(TAG, "Failed to startPreview", e);
                        }
                    }
                    break;
                case MSG_NO_BROWSER:
                    Toast.makeText(FlashLightActivity.this, R.string.toolbox_no_browser_play, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    private int tapSoundId;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private ImageView btnSetting;
    /**
     * The mode the screen is in. The back key, the switch listener and permission results read it;
     * startMainFlow and a permission grant replay it through switchMode.
     */
    private int selectedFlashMode;
    private boolean hasFlash;
    private boolean isFirstLightOn;
    private boolean previewDisabled = false;
    /**
     * True while the steady torch is lit. switchMode reads it to decide whether a torch call means
     * on or off.
     */
    private boolean mTorched = false;
    private boolean mTorchedOnWhenPause;
    /**
     * Set by the home-key receiver. The next SOS off-step after a resume clears it and reopens the
     * camera torch instead of only changing the flash mode.
     */
    private boolean mMovedToHome;
    /**
     * Records whether the SOS loop was running when the home or recents key stopped it;
     * startMainFlow reads it to restart SOS.
     */
    private boolean mStrobeOnWhenPause;
    /**
     * True while the SOS loop should run. Every blink runnable checks it first, so setting it
     * false ends the loop at the next step without removing callbacks.
     */
    private boolean mStarted = false;
    /**
     * Chosen in initFlashDevice. When true, all torch calls go to torchController instead of
     * Camera parameters.
     */
    private boolean useFlashController = false;
    /**
     * Added at index 0 of rootLayout by initPreview; its holder is set as the camera preview
     * display in openCameraTorch.
     */
    private SurfaceView preview;
    private TorchController torchController;
    private Camera camera;
    private ConstraintLayout rootLayout;
    /**
     * Scheduled from onResume and removed in onPause, so the enter ad is only requested while the
     * activity is in front.
     */
    private Runnable enterAdRunnable = new Runnable() {
        @Override
        public void run() {
            FlashLightActivity.this.showEnterAd();
        }
    };
    private SoundPool soundPool;
    private final Runnable flashLightOnRunnable = new Runnable() {
        public void run() {
            if (mStarted) {
                if (useFlashController) {
                    enableFlashDevice();
                } else {
                    setTorchOn();
                }
                handler.postDelayed(flashLightOffRunnable, flickerTimeInMs);
            }
        }
    };
    private final Runnable flashLightOffRunnable = new Runnable() {
        public void run() {
            if (mStarted) {
                if (useFlashController) {
                    disableFlashDevice();
                } else {
                    setTorchOff();
                }
                handler.postDelayed(flashLightOnRunnable, flickerTimeInMs);
            }
        }
    };
    /**
     * One SOS on-step: light the flash, then schedule the off-step after blinkPattern[index] ms.
     * Reading the entry before advancing index makes on-steps use even entries, as traced at
     * blinkPattern.
     */
    private final Runnable sosOnRunnable = new Runnable() {
        public void run() {
            if (mStarted) {
                if (useFlashController) {
                    enableFlashDevice();
                } else {
                    setTorchOn();
                }
                handler.postDelayed(sosOffRunnable, blinkPattern[index]);
                index = (index + 1) % blinkPattern.length;

            }
        }
    };
    private final Runnable sosOffRunnable = new Runnable() {
        public void run() {
            if (mStarted) {
                if (useFlashController) {
                    disableFlashDevice();
                } else {
                    // After a return from the home key, the camera may have been released by the
                    // receiver's turnOffTorch. A full off and on cycle reopens it, while
                    // setTorchOff alone would act on a null camera and do nothing.
                    if (mMovedToHome && hasResumed) {
                        mMovedToHome = false;
                        turnOffTorch();
                        turnOnTorch();
                    } else {
                        setTorchOff();
                    }
                }
                // The off-step uses the next, odd-indexed entry as the dark time before the next
                // on-step.
                handler.postDelayed(sosOnRunnable, blinkPattern[index]);
                index = (index + 1) % blinkPattern.length;

            }
        }

    };
    /**
     * Set in onResume and cleared in onPause; sosOffRunnable reads it together with mMovedToHome.
     */
    private boolean hasResumed;
    private int flickerTimeInMs = 100;
    /**
     * Posted through preview by switchMode, so the tap sound and the torch start on a later
     * main-loop pass, after the UI has already switched to lit.
     */
    private Runnable soundAndTorchOnRunnable = new Runnable() {
        @Override
        public void run() {
            if (FlashlightConfig.isSoundOn(FlashLightActivity.this)) {
                soundPool.play(tapSoundId, 1, 1, 1, 0, 1);
            }
            FlashLightActivity.this.turnOnTorch();
        }
    };

    /**
     * Runs from MSG_SOS 500 ms after switchMode set mStarted. The torch is lit right away and the
     * first on-step comes after blinkPattern[0] = 125 ms, so the first flash lasts about 250 ms.
     * If mStarted was cleared in the meantime, the posted runnable exits at once.
     */
    private void startSos() {
        index = 0;
        if (mStarted) {
            turnOnTorch();
            startSosAnimation();
            flSwitchLayout.setSwitch(true);
            ivFlBodyTopBar.setEnabled(false);
        }
        handler.postDelayed(sosOnRunnable, blinkPattern[index]);
    }

    /**
     * Keeps networkConnected current from connectivity broadcasts. It is registered in bindViews
     * and unregistered in onDestroy.
     */
    private void registerNetworkReceiver() {
        IntentFilter networkIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkReceiver = new BroadcastReceiver() {
            public void onReceive(final Context context, Intent intent) {
                if (DeviceUtils.isNetworkAvailable(context)) {
                    networkConnected = true;
                } else {
                    networkConnected = false;
                }
            }
        };
        registerReceiver(mNetworkReceiver, networkIntentFilter);
    }

    /**
     * Watches the system close-dialogs broadcast. A "reason" extra of homekey or recentapps means
     * the user is leaving the screen.
     */
    private void registerDialogReceiver() {
        IntentFilter closeDialogsFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mCloseDialogsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentAction = intent.getAction();
                if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intentAction)) {
                    String reason = intent.getStringExtra("reason");
                    if (reason != null && (reason.equals("homekey") || reason.equals("recentapps"))) {
                        mMovedToHome = true;
                        // Unless the background-flashlight setting is on, the torch and SOS loop
                        // stop when the user leaves, and the SOS state is saved first so
                        // startMainFlow can restart it.
                        if (!FlashlightConfig.isBackgroundFlashlight(FlashLightActivity.this)) {
                            mTorchedOnWhenPause = mTorched;
                            mStrobeOnWhenPause = mStarted;
                            mStarted = false;
                            mTorched = false;
                            updateTorchUi(false);
                            turnOffTorch();
                        }
                    }
                }
            }
        };
        registerReceiver(mCloseDialogsReceiver, closeDialogsFilter);
    }

    /**
     * Opens the camera ahead of time from onResume. On devices that fail hasCameraAndAutofocus,
     * camera stays null and openCameraTorch opens it later when needed. Any open failure is
     * swallowed and camera keeps its old value.
     */
    private void openCamera() {
        if (!DeviceUtils.hasCameraAndAutofocus()) {
            camera = null;
            return;
        }
        try {
            if (camera == null) {
                camera = Camera.open();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops the preview, releases the camera and clears the field, so a later openCameraTorch
     * opens a fresh one. If stopPreview throws, camera is not cleared.
     */
    private void releaseCamera() {
        try {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            Logger.w(TAG, e.getMessage());
        }

    }

    /**
     * A new launch of the running activity first repeats the privacy gate when consent is
     * required, then either builds the screen for the first time or reruns startMainFlow on the
     * existing one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (AdPrefs.isConsentRequired() && !PrivacyChecker.isPrivacyAccepted(this)) {
            PrivacyChecker.create(this).setAgreeRequired(true)
                    .setContentUrl("file:///android_asset/sc_privacy_content.html")
                    .show(new PrivacyChecker.PrivacyCallback() {
                        @Override
                        public void onResult(boolean agree) {
                            if (agree) {
                                // flashlightInited is set only by initFlashlight, so it tells
                                // whether the screen was already built.
                                if (flashlightInited) {
                                    startMainFlow();
                                } else {
                                    initFlashlight();
                                }
                            } else {
                                finish();
                            }
                        }
                    });
            return;
        }
        if (flashlightInited) {
            startMainFlow();
        } else {
            initFlashlight();
        }
    }

    /**
     * Refills ads, resets timing and replays the mode. switchMode(FLASH_MODE_TORCH) toggles, so an
     * intent arriving while the torch is lit turns it off, and one arriving while it is dark turns
     * it on.
     */
    private void startMainFlow() {
        loadAds();
        mCurrentModeStartTime = unsetTime;
        isFirstLightOn = FlashlightConfig.isLightDefaultOn(this);
        if (selectedFlashMode == FLASH_MODE_TORCH) {
            switchMode(FLASH_MODE_TORCH);
        } else if (!FlashlightConfig.isBackgroundFlashlight(getApplication())
                && selectedFlashMode == FLASH_MODE_SOS && mStrobeOnWhenPause) {
            mStrobeOnWhenPause = false;
            switchMode(FLASH_MODE_SOS);
        }
        reportNetworkStats();
    }

    /**
     * In the declined case the activity finishes without ever building its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is built before the privacy prompt is accepted. Lifecycle methods check
        // flashlightInited and return early until then.
        if (PrivacyChecker.isPrivacyAccepted(this)) {
            initFlashlight();
        } else {
            PrivacyChecker.create(this).setAgreeRequired(true)
                    .setContentUrl("file:///android_asset/sc_privacy_content.html")
                    .show(new PrivacyChecker.PrivacyCallback() {
                        @Override
                        public void onResult(boolean agree) {
                            if (agree) {
                                initFlashlight();
                            } else {
                                finish();
                            }
                        }
                    });
        }
    }

    /**
     * The order matters. The layout must be set before bindViews and initPreview use its views,
     * and initFlashDevice must run before switchMode picks the torch path. initFlashDevice also
     * re-reads isFirstLightOn, which the intent extra can then override.
     */
    private void initFlashlight() {
        flashlightInited = true;
        mCurrentModeStartTime = unsetTime;
        // hasFlash comes from hasFlashlight. Without it, torch mode is replaced by screen mode as
        // the saved default, and the lockscreen switch is turned off.
        hasFlash = DeviceUtils.hasFlashlight(this);
        selectedFlashMode = FlashlightConfig.getDefaultMode(this);
        fragmentManager = getSupportFragmentManager();
        keepScreenOn();
        permissionCheckRequired = AdPrefs.isPermissionCheckRequired();
        if (!hasFlash && selectedFlashMode == FLASH_MODE_TORCH) {
            FlashlightConfig.setDefaultMode(FlashLightActivity.this, FLASH_MODE_SCREEN);
            FlashlightConfig.setLockscreenSwitchOn(this, false);
            selectedFlashMode = FLASH_MODE_SCREEN;
        }
        // The ad flag is cleared on every build of the screen, before any ad has been loaded.
        FlashlightConfig.setHasEffectiveAd(getApplicationContext(), false);
        networkConnected = DeviceUtils.isNetworkAvailable(this);
        adSwitchOn = FlashlightConfig.isAdSwitchOn(this);
        // The root is inflated as a ConstraintLayout and kept, so initPreview can insert the
        // preview surface as its first child.
        rootLayout = (ConstraintLayout) getLayoutInflater().inflate(R.layout.activity_flashlight, null);
        setContentView(rootLayout);
        bindViews();
        initFlashDevice();
        initPreview();
        initSound();

        boolean lightOnExtra = getIntent().getBooleanExtra(EXTRA_LIGHT_ON_FLASHLIGHT, true);
        if (!lightOnExtra) {
            isFirstLightOn = false;
        }
        if (isFirstLightOn) {
            // For one manufacturer string the first mode switch waits 2000 ms on the preview's
            // queue; every other device switches at once.
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer != null && manufacturer.equals("vivo")) {
                preview.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FlashLightActivity.this.switchMode(selectedFlashMode);
                    }
                },2000);
            } else {
                switchMode(selectedFlashMode);
            }
        } else {
            updateTorchUi(false);
        }
        // Reports the current local time, formatted by getCurrentTimeString and passed through
        // Analytics.encode, then flushes and uploads the queued events.
        Analytics.getInstance(this).logEvent("flashlight_device", Analytics.encode(getCurrentTimeString(), "alt"));
        Analytics.getInstance(this).flush();
        Analytics.getInstance(this).upload();
        loadAds();
        reportNetworkStats();

    }

    /**
     * Both receivers are registered here, after flashlightInited is set, which matches onDestroy
     * unregistering them only when that flag is true.
     */
    private void bindViews() {
        btnSetting = (ImageView) findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(this);
        ivWarning = (ImageView) findViewById(R.id.mode_warning);
        ivScreen = (ImageView) findViewById(R.id.mode_screen);
        ivSos = (ImageView) findViewById(R.id.mode_sos);
        ivEmergency = (ImageView) findViewById(R.id.mode_emergency);
        flLight = (ImageView) findViewById(R.id.fl_light);
        tvTitle = (TextView) findViewById(R.id.hp_title);
        ivFlBodyTopBar = (ImageView) findViewById(R.id.hp_fl_body_top_bar);
        floatingAnimView = (FlFloatingAnimView) findViewById(R.id.floating_anim_view);
        flSwitchLayout = (FLSwitchLayout) findViewById(R.id.hp_fl_sw_layout);
        flSwitchLayout.setOnSwitchStateListener(this);
        areaWarning = findViewById(R.id.area_warning);
        areaScreen = findViewById(R.id.area_screen);
        areaEmergency = findViewById(R.id.area_emergency);
        areaSos = findViewById(R.id.area_sos);
        areaWarning.setOnClickListener(this);
        areaScreen.setOnClickListener(this);
        areaEmergency.setOnClickListener(this);
        areaSos.setOnClickListener(this);

        registerNetworkReceiver();
        registerDialogReceiver();
        bottomAdContainer = (FrameLayout) findViewById(R.id.bottom_ad_container);
        bottomAdContainerNoTrans = (FrameLayout) findViewById(R.id.bottom_ad_container_no_need_trans);
        flModeContainer = findViewById(R.id.fl_mode_container);
        hpContainer = findViewById(R.id.hp_container);
    }

    /**
     * Inflating with a parent attaches the guide to container. The ids are then looked up across
     * the whole window, so the fields stay null if the layout lacks them, and the callers check
     * for that.
     */
    private void showSwitchGuide(ViewGroup container) {
        getLayoutInflater().inflate(
                R.layout.hp_fl_switch_guide,
                container);
        switchGuideView = findViewById(R.id.hp_fl_switch_guide);
        switchGuideText = findViewById(R.id.hp_fl_switch_guide_text);
    }

    /**
     * Handles the Settings result and the return from the permission settings page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SETTINGS) {
            if (resultCode == SETTINGS_RESULT_HOME) {
                // Finishes this instance and starts a fresh one with the light-on extra set to
                // false. CLEAR_TOP clears activities above any existing instance of this class.
                finish();
                // restart this activity with the light off
                Intent intent = new Intent(this, FlashLightActivity.class);
                intent.putExtra(EXTRA_LIGHT_ON_FLASHLIGHT, false);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            } else if (resultCode == SETTINGS_RESULT_EXIT) {
                finish();
            }
        } else if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            // Runtime permissions exist only from API 23, so the return from the settings page is
            // checked only there. A grant hides the tip and, unless the permission check is
            // active, replays the selected mode.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    hideNoCameraTip();
                    // With the permission check active, the mode is not reapplied
                    // automatically.
                    if (!permissionCheckRequired) {
                        switchMode(selectedFlashMode);
                    }
                }
            }
        }
    }

    private void hideNoCameraTip() {
        if (noCameraTip != null) {
            noCameraTip.setVisibility(View.GONE);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private String getCurrentTimeString() {
        Date date = new Date();
        // A new formatter is built on each call, and the default locale and time zone are used.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * The back key unwinds in stages. A running SOS is stopped first; otherwise an open mode
     * fragment is reported and popped; otherwise the rate dialog is shown once; only then does the
     * activity close.
     */
    @Override
    public void onBackPressed() {
        if (!flashlightInited) {
            super.onBackPressed();
            return;
        }
        // mStarted means the SOS loop is running. Clearing it ends the loop, and MSG_TORCH_OFF 500
        // ms later turns the hardware off after the last step has run.
        if (mStarted) {
            ivSos.setBackgroundResource(R.drawable.mode_sos1_bg);
            updateTorchUi(false);
            if (selectedFlashMode == FLASH_MODE_SOS) {
                stopSosAnimation();
            }
            mStarted = false;
            reportModeUsage(selectedFlashMode, mCurrentModeStartTime);
            selectedFlashMode = FLASH_MODE_TORCH;
            handler.sendEmptyMessageDelayed(MSG_TORCH_OFF, 500);
        } else {
            // A fragment in the container means a mode screen is open. Its usage is logged and the
            // fall-through to super.onBackPressed pops it, since every mode fragment was added to
            // the back stack.
            Fragment prefragment = fragmentManager.findFragmentById(R.id.flashlight_activity_container);
            if (prefragment != null) {
                reportModeUsage(selectedFlashMode, mCurrentModeStartTime);
                selectedFlashMode = FLASH_MODE_TORCH;
                reportNetworkStats();
                onStateChanged(!FlashlightConfig.isThemeClick(this));
            } else if (rateDialog == null && !AdPrefs.isRateGuideDone()) {
                // Leaving the home screen shows the rate dialog instead, once per activity.
                rateDialog = new RateDialog(this);
                rateDialog.show();
                return;
            } else if (selectedFlashMode == FLASH_MODE_TORCH && mTorched) {
                reportModeUsage(selectedFlashMode, mCurrentModeStartTime);
            }
            cancelGuideAnimation();
            super.onBackPressed();
        }
    }

    /**
     * Chooses the torch path by device model. If the TorchController constructor throws, hasFlash
     * is cleared, so torch and SOS then show the no-camera toast instead of trying hardware.
     */
    public void initFlashDevice() {
        isFirstLightOn = FlashlightConfig.isLightDefaultOn(this);
        useFlashController = DeviceUtils.isInLegacyModels();
        // On blocked models, openCameraTorch and closeCameraTorch skip startPreview and
        // stopPreview and change only the flash parameter.
        previewDisabled = DeviceUtils.isInBlockedModels();
        if (useFlashController) {
            try {
                torchController = new TorchController();
            } catch (Exception e) {
                hasFlash = false;
            }
        }
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Allows up to 10 streams on the system stream. The tap sound loads asynchronously, and its id
     * is what both play calls use.
     */
    private void initSound() {
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        tapSoundId = soundPool.load(this, R.raw.tap, 1);
    }

    /**
     * The camera is opened early only when the light is idle, because the torch paths open it
     * themselves when lit.
     */
    @Override
    protected void onResume() {
        if (!flashlightInited) {
            super.onResume();
            return;
        }
        activityVisible = true;
        hasResumed = true;
        Logger.d(TAG, "onResume");
        // The camera is opened ahead of time only while the light is idle. With the permission
        // check, it is opened only after permission was seen granted.
        if (!mTorched && !mStarted) {
            if (!permissionCheckRequired || permissionGrant) {
                openCamera();
            }
        }
        super.onResume();
        if (!adInit) {
            // The delay counts from the last loadAds. For example, if loadAds ran 1200 ms ago the
            // delay is 3000 − 1200 = 1800 ms; after more than 3000 ms it is zero or negative, and
            // the runnable runs on the next loop pass.
            handler.postDelayed(enterAdRunnable, adDelayMs - Math.abs(System.currentTimeMillis() - mAdLoadStartTimeMs));
        }

        // Loads the banner once per loadAds; later resumes reuse whatever banner is already shown.
        if (needBottomAd) {
            loadBottomBanner();
        }
        RateRecommendWindow.getInstance().hide();
        UpdateGuideManager.getInstance().show(this);
        // Below API 23 no permission dialog appears, so the switch guide starts here; from 23 on,
        // onRequestPermissionsResult starts it instead. The null check keeps the guide from being
        // inflated twice.
        if (Build.VERSION_CODES.M > android.os.Build.VERSION.SDK_INT && switchGuideView == null) {
            if (FlashlightConfig.isHlFlSwGuide(getApplication())) {
                showSwitchGuide((ViewGroup) findViewById(R.id.hp_container));
            }
            if (switchGuideView != null) {
                // Posting waits until the guide has been laid out, because startGuideAnimation
                // reads its position and height.
                switchGuideView.post(new Runnable() {
                    @Override
                    public void run() {
                        startGuideAnimation();
                    }
                });
            }
        }
    }

    /**
     * Removing enterAdRunnable keeps the enter ad from being requested while the screen is hidden;
     * onResume reschedules it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!flashlightInited) {
            return;
        }
        activityVisible = false;
        hasResumed = false;
        handler.removeCallbacks(enterAdRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!flashlightInited) {
            return;
        }
    }

    /**
     * Tears down in order: dialogs, receivers, then the light, then the camera, ads, the rate
     * dialog, the animation and the sound pool. The camera release goes through the handler, so it
     * runs after the synchronous turnOffTorch above.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!flashlightInited) {
            return;
        }
        if (permissionDialog != null) {
            if (permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
            permissionDialog = null;
        }
        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
        }
        if (mCloseDialogsReceiver != null) {
            unregisterReceiver(mCloseDialogsReceiver);
        }
        if (mStarted || mTorched) {
            mTorched = false;
            mStarted = false;
            updateTorchUi(false);
            turnOffTorch();
        }
        handler.sendEmptyMessage(MSG_RELEASE_CAMERA);
        if (NativeAdManager.getInstance() != null) {
            NativeAdManager.getInstance().destroy();
        }
        if (InnerFullScreenAdController.getInstance(getApplicationContext()) != null) {
            InnerFullScreenAdController.getInstance(getApplicationContext()).release();
        }
        if (BottomBannerAdLoader.getInstance(getApplicationContext()) != null) {
            BottomBannerAdLoader.getInstance(getApplicationContext()).destroyAd();
        }
        if (rateDialog != null && rateDialog.isShowing()) {
            rateDialog.dismiss();
        }
        rateDialog = null;
        floatingAnimView.stopAnimation();
        soundPool.release();
    }

    /**
     * A 1x1 surface behind the other views. It gives the camera a preview display in
     * openCameraTorch without showing anything visible.
     */
    private void initPreview() {
        preview = new SurfaceView(this);
        preview.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
        preview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        rootLayout.addView(preview, 0);
    }

    /**
     * Routes to the TorchController or to the Camera flash-mode path, depending on
     * useFlashController.
     */
    private void turnOnTorch() {
        if (useFlashController) {
            enableFlashDevice();
        } else {
            openCameraTorch();
        }
    }

    /**
     * From API 21 this also releases the camera. On the controller path, that frees a camera that
     * onResume may have opened with openCamera.
     */
    private void turnOffTorch() {
        if (useFlashController) {
            disableFlashDevice();
        } else {
            closeCameraTorch();
        }
        if (Build.VERSION.SDK_INT >= 21) {
            releaseCamera();
        }
    }

    /**
     * Works in three guarded stages. First it opens the camera and starts the preview; if that
     * throws, it closes everything through turnOffTorch and retries once. Next it attaches the
     * preview surface and sets FLASH_MODE_TORCH. Finally it reopens and restarts the preview if
     * needed. Every failure is swallowed, so the only sign of a failed call is that the light
     * stays off.
     */
    private void openCameraTorch() {
        try {
            if (camera == null) {
                camera = Camera.open();
            }
            if (!previewDisabled && camera != null) {
                camera.startPreview();
            }
        } catch (Exception e) {
            try {
                turnOffTorch();
                if (camera == null) {
                    camera = Camera.open();
                }
                if (!previewDisabled && camera != null) {
                    camera.startPreview();
                }
            } catch (Exception ignored) {
            }
        }
        try {
            if (camera != null) {
                camera.setPreviewDisplay(preview.getHolder());
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
            }
        } catch (Exception ignored) {
        }
        try {
            if (camera == null) {
                camera = Camera.open();
            }
            if (!previewDisabled && camera != null) {
                camera.startPreview();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns the flash mode off before stopping the preview and releasing the camera. A parameter
     * failure is ignored so the release still happens, and camera is cleared so the next
     * openCameraTorch opens it again.
     */
    private void closeCameraTorch() {
        try {
            if (camera != null) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                } catch (Exception ignored) {
                }
                if (!previewDisabled) {
                    camera.stopPreview();
                }
                camera.release();
                camera = null;
            }
        } catch (Exception ignored) {
        }
    }

    private void enableFlashDevice() {
        if (torchController != null) {
            torchController.setTorch(true);
        }
    }

    private void disableFlashDevice() {
        if (torchController != null) {
            torchController.setTorch(false);
        }
    }

    /**
     * Changes only the flash mode on an already open camera; it never opens one. The SOS loop
     * relies on the camera that startSos's turnOnTorch opened, and if camera is null the call does
     * nothing.
     */
    private void setTorchOn() {
        try {
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Failed to turnOnStorbelight", e);
        }
    }

    private void setTorchOff() {
        try {
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Failed to turnOffStorbelight", e);
        }
    }

    /**
     * The settings button opens SettingsActivity for a result; each mode area clicks its icon,
     * switches mode and then requests the inner full-screen ad.
     */
    @Override
    public void onClick(View view) {


        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_scale_fade_in, android.R.anim.fade_out);

        if (view == btnSetting) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("isFromFlashActivity", true);
            startActivityForResult(intent, REQUEST_CODE_SETTINGS);
            Analytics.getInstance(getApplicationContext()).logEvent("flashlight", "sett", 1);
            Logger.d(TAG, "KEY_HOME_SETTING");
        } else if (view == areaWarning) {
            // performClick runs the icon's own click handling, so it shows the same pressed
            // feedback as a direct tap.
            ivWarning.performClick();
            switchMode(FLASH_MODE_WARNING);
            modeAreaTapped = true;
        } else if (view == areaScreen) {
            ivScreen.performClick();
            switchMode(FLASH_MODE_SCREEN);
            modeAreaTapped = true;
        } else if (view == areaEmergency) {
            ivEmergency.performClick();
            switchMode(FLASH_MODE_EMERGENCY);
            modeAreaTapped = true;
        } else if (view == areaSos) {
            ivSos.performClick();
            switchMode(FLASH_MODE_SOS);
            modeAreaTapped = true;
        }
        // Every mode-area tap ends here, and loadAndShowInnerAd also asks the inner full-screen
        // ad controller to load and show.
        if (modeAreaTapped) {
            loadAndShowInnerAd();
        }
    }

    /**
     * Report the home page show and the network connection status
     */
    private void reportNetworkStats() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("nhpk", "nhpsh");
            Analytics.getInstance(getApplication()).logEvent("nhpk", obj);
        } catch (JSONException e) {
            // Ignored
        }
        if (networkConnected) {
            Analytics.getInstance(getApplicationContext()).logEvent("flashlight", "fl_net", 1);
        } else {
            Analytics.getInstance(getApplicationContext()).logEvent("flashlight", "fl_no_net", 1);
        }
    }

    private boolean redirectDetected = false;

    @Override
    public FragmentManager getSupportFragmentManager() {
        // Tracks whether the Avocarrot SDK is redirecting the user, judged by the calling frames
        try {
            StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
            // Only three frames near the top of the stack are inspected. If the stack were
            // shorter, the index exception would be caught below and redirectDetected would keep
            // its old value.
            for (int i = 3; i < 6; i++) {
                StackTraceElement elem = stackElements[i];
                if ("com.avocarrot.androidsdk.RedirectFragmentCompat".equals(elem.getClassName())
                        && "closeMe".equals(elem.getMethodName())) {
                    redirectDetected = false;
                    break;
                } else if ("com.avocarrot.androidsdk.Utils".equals(elem.getClassName())
                        && "redirectUser".equals(elem.getMethodName())) {
                    redirectDetected = true;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return super.getSupportFragmentManager();
    }

    /**
     * Every mode change goes through this method. Torch and SOS are toggles guarded by the flash
     * and permission checks. Screen, warning and emergency turn the torch off and replace the
     * container fragment. Every accepted path sets mCurrentModeStartTime for reportModeUsage.
     */
    private void switchMode(int mode) {
        fragmentTransaction = fragmentManager.beginTransaction();
        if (mode != FLASH_MODE_TORCH) {
            cancelGuideAnimation();
        }
        stopSosAnimation();

        // A lit torch is left without turning it off first, so its time is logged here, before
        // mCurrentMode moves on.
        if (mode != mCurrentMode && mCurrentMode == FLASH_MODE_TORCH && mTorched) {
            reportModeUsage(FLASH_MODE_TORCH, mCurrentModeStartTime);
        }
        mCurrentMode = mode;

        switch (mode) {
            case FLASH_MODE_TORCH:
                if (!hasFlash) {
                    // Throttles the toast. A tap 2000 ms after the last toast shows nothing; a tap
                    // 3500 ms after shows it again.
                    if (System.currentTimeMillis() - lastRequestFlashlightPermissionToastTime > 3000) {
                        CustomToast.make(this, getResources().getText(R.string.fl_no_camera_permission_toast),
                                Toast.LENGTH_LONG).show();
                        lastRequestFlashlightPermissionToastTime = System.currentTimeMillis();
                    }
                    mCurrentModeStartTime = unsetTime;
                    return;
                }
                // Without the permission, the request is made and the mode is left unstarted.
                // onRequestPermissionsResult replays selectedFlashMode once access is granted.
                if (!DeviceUtils.hasCameraPermission()) {
                    requestCameraPermission();
                    updateTorchUi(false);
                    mCurrentModeStartTime = unsetTime;
                    return;
                } else {
                    // Clears the stored "don't ask again" flag once the permission is held, so a
                    // later revoke makes requestCameraPermission ask the system again.
                    FlashlightConfig.setHlFlCameraPer(getApplication(), false);
                }
                // A true result means the permission check blocked the mode. The tip
                // and dialog are already shown.
                if (checkCameraPermission()) {
                    return;
                }
                // Clearing mStarted stops any SOS loop. Removing the posted runnable keeps a quick
                // second tap from lighting the torch after it was switched off.
                mStarted = false;
                preview.removeCallbacks(soundAndTorchOnRunnable);
                if (Logger.DEBUG) {
                    Logger.d(TAG, "switchFragment FLASH_MODE_TORCH" + " " + mTorched);
                }
                if (mTorched) {
                    if (FlashlightConfig.isSoundOn(FlashLightActivity.this)) {
                        soundPool.play(tapSoundId, 1, 1, 1, 0, 1);
                    }
                    updateTorchUi(false);
                    turnOffTorch();
                    mTorched = false;
                } else {
                    updateTorchUi(true);
                    // mTorched is set now, although the hardware turns on only when the posted
                    // runnable runs on a later loop pass.
                    preview.post(soundAndTorchOnRunnable);
                    mTorched = true;
                    mCurrentModeStartTime = System.currentTimeMillis();
                }
                Analytics.getInstance(getApplicationContext()).logEvent("flashlight", "ht", 1);
                if (Logger.DEBUG) {
                    Logger.d(TAG, "FLASH_MODE_TORCH");
                }
                break;
            // Warning, screen and emergency share a pattern: the torch goes off, the mode fragment
            // replaces the container on the back stack, and MSG_TORCH_OFF 500 ms later resets the
            // switch UI and hardware after any SOS step in flight has run.
            case FLASH_MODE_WARNING:
                if (mTorched) {
                    turnOffTorch();
                }
                if (mStarted) {
                    ivSos.setBackgroundResource(R.drawable.mode_sos1_bg);
                }
                onStateChanged(false);
                selectedFlashMode = FLASH_MODE_WARNING;
                fragmentTransaction.replace(R.id.flashlight_activity_container, new WarningFragment());
                fragmentTransaction.addToBackStack(null);
                // commitAllowingStateLoss lets the switch run even after state was saved, as from
                // the delayed callback in initFlashlight.
                fragmentTransaction.commitAllowingStateLoss();
                mTorched = false;
                mStarted = false;
                handler.sendEmptyMessageDelayed(MSG_TORCH_OFF, 500);
                mCurrentModeStartTime = System.currentTimeMillis();

                Analytics.getInstance(getApplicationContext()).logEvent("flashlight", "hw", 1);
                Logger.d(TAG, "FLASH_MODE_WARNING");
                break;
            case FLASH_MODE_SCREEN:
                if (mTorched) {
                    turnOffTorch();
                }
                if (mStarted) {
                    ivSos.setBackgroundResource(R.drawable.mode_sos1_bg);
                }
                onStateChanged(false);
                selectedFlashMode = FLASH_MODE_SCREEN;
                mTorched = false;
                fragmentTransaction.replace(R.id.flashlight_activity_container, new ScreenFragment());
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss();
                mStarted = false;
                handler.sendEmptyMessageDelayed(MSG_TORCH_OFF, 500);
                Analytics.getInstance(getApplicationContext()).logEvent("flashlight", "hsc", 1);
                Logger.d(TAG, "FLASH_MODE_SCREEN");
                mCurrentModeStartTime = System.currentTimeMillis();
                break;
            case FLASH_MODE_EMERGENCY:
                if (mTorched) {
                    turnOffTorch();
                }
                onStateChanged(false);
                selectedFlashMode = FLASH_MODE_EMERGENCY;
                fragmentTransaction.replace(R.id.flashlight_activity_container, new EmergencyFragment());
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss();
                mTorched = false;
                if (mStarted) {
                    mStarted = false;
                    ivSos.setBackgroundResource(R.drawable.mode_sos1_bg);
                }
                handler.sendEmptyMessageDelayed(MSG_TORCH_OFF, 500);
                Analytics.getInstance(getApplicationContext()).logEvent("flashlight", "hp", 1);
                Logger.d(TAG, "FLASH_MODE_EMERGENCY");
                mCurrentModeStartTime = System.currentTimeMillis();

                break;
            // selectedFlashMode becomes SOS before the checks, so a permission grant replays SOS
            // rather than the previous mode.
            case FLASH_MODE_SOS:
                if (mTorched) {
                    turnOffTorch();
                    mTorched = false;
                }
                selectedFlashMode = FLASH_MODE_SOS;
                if (!hasFlash) {
                    if (System.currentTimeMillis() - lastRequestFlashlightPermissionToastTime > 3000) {
                        CustomToast.make(this, getResources().getText(R.string.fl_no_camera_permission_toast),
                                Toast.LENGTH_LONG).show();
                        lastRequestFlashlightPermissionToastTime = System.currentTimeMillis();
                    }
                    mCurrentModeStartTime = unsetTime;
                    return;
                }
                if (!DeviceUtils.hasCameraPermission()) {
                    requestCameraPermission();
                    updateTorchUi(false);
                    mCurrentModeStartTime = unsetTime;
                    return;
                } else {
                    FlashlightConfig.setHlFlCameraPer(getApplication(), false);
                }
                if (checkCameraPermission()) {
                    return;
                }
                // A second SOS tap stops the loop and turns the hardware off at once, with no
                // delay, then logs the SOS time.
                if (mStarted) {
                    ivSos.setBackgroundResource(R.drawable.mode_sos1_bg);
                    mStarted = false;
                    selectedFlashMode = FLASH_MODE_TORCH;
                    handler.sendEmptyMessageDelayed(MSG_TORCH_OFF, 0);
                    reportModeUsage(FLASH_MODE_SOS, mCurrentModeStartTime);
                } else {
                    ivSos.setBackgroundResource(R.drawable.mode_sos1_bg);
                    mStarted = true;
                    // Starting SOS sets mStarted first, because the runnables and startSos check
                    // it. MSG_SOS then starts the loop after 500 ms.
                    handler.sendEmptyMessageDelayed(MSG_SOS, 500);
                }
                Analytics.getInstance(getApplicationContext()).logEvent("flashlight", "hst", 1);
                Logger.d(TAG, "FLASH_MODE_SOS");
                mCurrentModeStartTime = System.currentTimeMillis();
                break;
        }
    }

    /**
     * Returns true only when the permission check is active and the permission is missing. In that
     * case the UI is reset, timing is cleared, and the tip and settings dialog are shown.
     */
    private boolean checkCameraPermission() {
        // Applies only when the permission check is active. permissionGrant caches the result for
        // onResume.
        if (permissionCheckRequired) {
            if (!DeviceUtils.isCameraPermissionGranted()) {
                updateTorchUi(false);
                mCurrentModeStartTime = unsetTime;
                showNoCameraTip();
                showPermissionDialog();
                permissionGrant = false;
                return true;
            } else {
                permissionGrant = true;
                hideNoCameraTip();
            }
        }
        return false;
    }

    /**
     * Sets every lit or dark cue in one place: the glow image, the top bar, the switch, the title
     * color and the floating animation.
     */
    private void updateTorchUi(boolean light) {
        flLight.setVisibility(light ? View.VISIBLE : View.INVISIBLE);
        ivFlBodyTopBar.setEnabled(light);
        flSwitchLayout.setSwitch(light);
        tvTitle.setTextColor((light ? getResources().getColor(R.color.hp_title_light_on) : getResources().getColor(R.color.hp_title_light_off)));
        floatingAnimView.setVisibility(light ? View.VISIBLE : View.INVISIBLE);
        if (light) {
            floatingAnimView.startAnimation();
        } else {
            floatingAnimView.stopAnimation();
        }
    }

    /**
     * isOn is not read; the switch acts as a toggle. While SOS runs, mTorched is forced true so
     * that switchMode(FLASH_MODE_TORCH) takes its off branch, which stops the torch instead of
     * lighting it. MSG_TORCH_OFF then resets the UI 500 ms later.
     */
    @Override
    public void onSwitchStateChanged(boolean isOn) {
        // A lit torch is about to change state, so the inner ad is requested and the torch time is
        // logged.
        if (mTorched) {
            loadAndShowInnerAd();
            reportModeUsage(selectedFlashMode, mCurrentModeStartTime);
        }

        if (mStarted) {
            mStarted = false;
            if (selectedFlashMode == FLASH_MODE_SOS) {
                mTorched = true;
                ivSos.setBackgroundResource(R.drawable.mode_sos1_bg);
                switchMode(FLASH_MODE_TORCH);
                reportModeUsage(selectedFlashMode, mCurrentModeStartTime);
            }
            selectedFlashMode = FLASH_MODE_TORCH;
            handler.sendEmptyMessageDelayed(MSG_TORCH_OFF, 500);
        } else {
            switchMode(FLASH_MODE_TORCH);
        }
        if (switchGuideView != null) {
            cancelGuideAnimation();
        }
        loadBottomBanner();

    }

    /**
     * Moves the guide along a path. It first curves from its own top-left corner across to the
     * switch's center x at the same height, with the control point midway across and one fifth of
     * the guide's height lower. It then goes straight down to a quarter of the switch's height
     * above its center. For example, fromX 100 and toX 300 give controlX 200.
     */
    private void startGuideAnimation() {
        if (animator != null) {
            return;
        }

        // The stored flag is cleared as soon as the animation starts, so the guide appears at most
        // once across launches.
        FlashlightConfig.setHlFlSwGuide(getApplication(), false);
        final Path path = new Path();
        final int fromX = switchGuideView.getLeft();
        final int fromY = switchGuideView.getTop();
        final int h = switchGuideView.getHeight();
        int toX = (flSwitchLayout.getLeft() + flSwitchLayout.getRight()) / 2;
        int toY = (flSwitchLayout.getTop() + flSwitchLayout.getBottom()) / 2;
        final int controlX = (toX + fromX) / 2;
        final int controlY = fromY + h / 5;
        path.moveTo(fromX, fromY);
        path.quadTo(controlX, controlY, toX, fromY);
        path.lineTo(toX, toY - flSwitchLayout.getHeight() / 4);

        final PathMeasure measure = new PathMeasure();
        measure.setPath(path, false);
        final float pathLen = measure.getLength();

        animator = ValueAnimator.ofFloat(0, 1);
        final float[] pos = new float[2];
        final float[] tan = new float[2];
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each 1500 ms run moves the guide during the first 85% (1275 ms) and holds for
                // the last 225 ms. The ratio stretches 0 to 0.85 into the whole path length.
                float v = (Float) animation.getAnimatedValue();
                if (v > 0.85f) {
                    return;
                }
                float ratio = v / 0.85f;
                measure.getPosTan(pathLen * ratio, pos, tan);
                switchGuideView.setTranslationX(pos[0] - fromX);
                switchGuideView.setTranslationY(pos[1] - fromY);
            }

        });
        // Repeat count 1 gives two runs. The guide jumps back to its start before the second run
        // and is hidden with its text when the animation ends.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                switchGuideView.setTranslationX(0);
                switchGuideView.setTranslationY(0);
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                super.onAnimationCancel(arg0);
                switchGuideView.setVisibility(View.GONE);
                switchGuideText.setVisibility(View.GONE);
            }

        });
        animator.setDuration(1500);
        animator.setRepeatCount(1);
        animator.start();// 动画开始
    }

    /**
     * Also lets startGuideAnimation build a new animator later, since it returns early while one
     * exists.
     */
    private void cancelGuideAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * A grant hides the tip and replays the selected mode. A denial records "don't ask again" when
     * the system will no longer show a rationale, then shows the tip. Either way, the switch guide
     * is offered afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION && permissions.length > 0) {

            if (permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (Logger.DEBUG) {
                    Logger.d(TAG, "request camera permissions success");
                }
                if (noCameraTip != null) {
                    noCameraTip.setVisibility(View.GONE);
                }
                switchMode(selectedFlashMode);
            } else {
                if (Build.VERSION.SDK_INT >= 23 && !cameraPermissionNeverAsk) {
                    // After a denial, a false rationale result means the user chose not to be
                    // asked again. The result is latched so later denials do not recompute it.
                    cameraPermissionNeverAsk = !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                }
                if (Logger.DEBUG) {
                    Logger.d(TAG, "request camera permissions failed");
                }
                if (cameraPermissionNeverAsk) {
                    // Persisted so that requestCameraPermission shows the tip and the settings
                    // dialog instead of a system request that would fail silently.
                    FlashlightConfig.setHlFlCameraPer(getApplication(), true);
                }
                showNoCameraTip();
            }
            if (switchGuideView == null) {
                if (FlashlightConfig.isHlFlSwGuide(getApplication())) {
                    showSwitchGuide((ViewGroup) findViewById(R.id.hp_container));    //show switch guide
                }
                if (switchGuideView != null) {
                    switchGuideView.post(new Runnable() {    //switch guide anim
                        @Override
                        public void run() {
                            startGuideAnimation();
                        }
                    });
                }
            }
        }
    }

    /**
     * Below API 23 this does nothing, since the permission is granted at install.
     */
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!FlashlightConfig.isHlFlCameraPer(getApplication())) {
                ActivityCompat.requestPermissions(this, new
                        String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
            } else {
                showNoCameraTip();
                showPermissionDialog();
            }
        }
    }

    private void showNoCameraTip() {
        if (noCameraTip == null) {
            // A ViewStub can be inflated only once and leaves the hierarchy after that, so the
            // inflated view is kept and the click listener is attached only the first time.
            noCameraTip = ((ViewStub) findViewById(R.id.hl_fl_no_camera_tip)).inflate();
            findViewById(R.id.hl_fl_no_camera_tip_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPermissionPage(REQUEST_CODE_CAMERA_PERMISSION);
                }
            });
        }
    }

    /**
     * One dialog is reused for the life of the activity. Confirm opens the permission settings
     * page, and onActivityResult handles the return.
     */
    private void showPermissionDialog() {
        if (permissionDialog == null) {
            permissionDialog = new PermissionDialog(this);
            permissionDialog.setPermissionListener(new PermissionDialog.PermissionDialogListener() {
                @Override
                public void onCancel() {
                    permissionDialog.dismiss();
                }

                @Override
                public void onConfirm() {
                    openPermissionPage(REQUEST_CODE_CAMERA_PERMISSION);
                    permissionDialog.dismiss();
                }
            });
        }
        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    private void openPermissionPage(int requested) {
        PermissionSettingsLauncher.openPermissionSettings(this, requested);
    }

    /**
     * Clears the tap flag first, so each tap or torch change produces a single load-and-show
     * request.
     */
    private void loadAndShowInnerAd() {
        modeAreaTapped = false;

        InnerFullScreenAdController.getInstance(getApplicationContext()).loadAndShow("");
    }

    /**
     * Loops the alpha animation on the glow by restarting it from onAnimationEnd. The floating
     * animation stops first so the two do not overlap.
     */
    private void startSosAnimation() {

        floatingAnimView.stopAnimation();
        if (sosAnimation != null) {
            sosAnimation.cancel();
        }
        ivSos.setBackgroundResource(R.drawable.mode_sos_press);

        sosAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hp_fl_sos_alpha_anim);
        sosAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                flLight.startAnimation(sosAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        flLight.startAnimation(sosAnimation);
    }

    /**
     * The listener is removed before cancel because cancelling fires onAnimationEnd, which would
     * otherwise start the animation again.
     */
    private void stopSosAnimation() {
        if (sosAnimation != null) {
            sosAnimation.setAnimationListener(null);
            sosAnimation.cancel();
            flLight.clearAnimation();
            sosAnimation = null;
        }
    }

    /**
     * Requests a native ad and opens EnterAdActivity only if the activity is still alive, visible
     * and allowed to show ads; any of those failing skips the ad and resets adEnabled.
     */
    private boolean showEnterAd() {
        return NativeAdManager.getInstance().loadAd(new DuAdListener() {
            @Override
            public void onAdLoaded(DuNativeAd ad) {
                if (isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())
                        || !activityVisible || !adEnabled) {
                    adEnabled = true;
                    return;
                }
                // Set before launching, so onResume does not schedule another enter ad until
                // loadAds runs again.
                adInit = true;
                Intent intent = new Intent(FlashLightActivity.this, EnterAdActivity.class);
                startActivity(intent);
            }

            @Override
            public void onError(DuNativeAd ad, AdError adError) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("ida_fr", 2);
                } catch (JSONException je) {

                }
            }

            @Override
            public void onClick(DuNativeAd ad) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!flashlightInited) {
            return;
        }
        activityVisible = true;
    }

    /**
     * Set by loadAds; onResume uses it to work out how much of adDelayMs is left.
     */
    private long mAdLoadStartTimeMs;

    /**
     * Fills all three ad slots and resets the enter-ad and banner flags, so the next onResume
     * schedules the enter ad and loads a banner again.
     */
    private void loadAds() {
        NativeAdManager.getInstance().fillAd();
        this.mAdLoadStartTimeMs = System.currentTimeMillis();
        this.adInit = false;
        InnerFullScreenAdController.getInstance(getApplicationContext()).loadAd();
        BottomBannerAdLoader.getInstance(getApplicationContext()).fillAd();
        needBottomAd = true;
    }

    private void loadBottomBanner() {
        // Cleared before the request, so resumes while a load is pending do not start another one.
        needBottomAd = false;
        BottomBannerAdLoader.getInstance(getApplicationContext()).loadAd(new DuAdListener() {
            @Override
            public void onAdLoaded(final DuNativeAd ad) {
                // The view changes are posted to the main-thread handler. Both containers are
                // emptied first, so a new banner replaces any old one instead of stacking.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bottomAdContainer.removeAllViews();
                        bottomAdContainerNoTrans.removeAllViews();
                        NativeAd nativeAd = ad.getDuAdData();
                        if (nativeAd != null) {
                            BaseCardView cardView = BottomBannerAdLoader.createCardView(
                                    FlashLightActivity.this.getApplication(), nativeAd);
                            int adHeight = FlashLightActivity.this.getResources().getDimensionPixelOffset(R.dimen.fl_bottom_banner_ad_height);
                            // The untranslated container is used only when the translated one has
                            // no height and the banner fits the free space below the mode row. For
                            // example, hp bottom 1800 − mode bottom 1500 − margins 40 and 20
                            // leaves 240 px, which holds a 200 px banner.
                            if (FlashLightActivity.this.bottomAdContainer.getHeight() == 0 &&
                                    (adHeight <= (hpContainer.getBottom()
                                            - flModeContainer.getBottom()
                                            - getResources().getDimensionPixelOffset(R.dimen.fl_home_mode_container_margin_bottom)
                                            - getResources().getDimensionPixelOffset(R.dimen.fl_bottom_ad_margin)
                                    )
                                    )
                                    ) {
                                if (bottomAdContainerNoTrans.getVisibility() != View.VISIBLE) {
                                    bottomAdContainerNoTrans.setVisibility(View.VISIBLE);
                                }
                                bottomAdContainerNoTrans.addView(cardView);
                            } else {
                                bottomAdContainer.addView(cardView);
                            }
                            cardView.show();
                        }
                    }
                });

            }

            @Override
            public void onError(DuNativeAd duAd, AdError adError) {
                // On failure, only a debug log and an analytics event with reason code 2 are
                // produced; the containers keep any earlier banner.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Logger.DEBUG) {
                            Logger.d("BottomBannerAdController", "ad: " + "no ad");
                        }
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("bba_fr", 2);
                            Analytics.getInstance(FlashlightApp.getInstance()).logEvent("bba_f", obj);
                        } catch (JSONException e) {
                        }
                    }
                });
            }

            @Override
            public void onClick(DuNativeAd ad) {
            }
        });
    }

    /**
     * Logs how long a mode ran. For example, a start of 10000 ms with the current time at 25000 ms
     * logs time_ms 15000. Starts equal to unsetTime are skipped, so blocked or never-started modes
     * log nothing.
     */
    private void reportModeUsage(int mode, long startTime) {
        if (startTime == unsetTime) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mode", mode);
            jsonObject.put("time_ms", (System.currentTimeMillis() - startTime));
        } catch (JSONException e) {
        }

        Analytics.getInstance(getApplication()).logEvent("flmck", jsonObject);
    }

    private void onStateChanged(boolean tohome) {
    }

    /**
     * Page name and source id given to the BaseStatActivity parent.
     */
    @Override
    protected String getPageName() {
        return "flashlight";
    }

    @Override
    protected int getStatSource() {
        return 1;
    }

}
