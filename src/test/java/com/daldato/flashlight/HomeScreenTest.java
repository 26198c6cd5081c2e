/*
 * Runs FlashLightActivity under Robolectric and checks its visible behaviour: the privacy prompt,
 * the camera torch, the SOS blinking, the light-screen fragments, the camera permission flow, the
 * switch guide, the home key and the settings button. Each test sets preferences and permissions
 * first and then launches, because the activity reads them while it starts. Time moves only
 * through idle, which advances the main looper one frame at a time, so the timed assertions follow
 * the millisecond counts given. The torch state is read from the activity's private camera field
 * by reflection, and the light state from three views that must agree.
 */
package com.daldato.flashlight;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.daldato.flashlight.fragment.EmergencyFragment;
import com.daldato.flashlight.fragment.ScreenFragment;
import com.daldato.flashlight.fragment.WarningFragment;
import com.daldato.flashlight.setting.SettingsActivity;
import com.daldato.flashlight.view.PermissionDialog;
import com.flashlight.power.shin.R;
import com.privacy.checker.PrivacyChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private Application app;
    private FlashLightActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With the choreographer paused, frame callbacks wait for the looper clock to advance
        // instead of running at once, so animations and posted work move only when idle is called.
        ShadowChoreographer.setPaused(true);
    }

    private FlashLightActivity launch() {
        // setup() takes the activity through create, start and resume, and the extra 100 ms lets
        // work posted during startup run before any assertion.
        ActivityController<FlashLightActivity> controller = Robolectric.buildActivity(FlashLightActivity.class).setup();
        // Each launch overwrites the field, so camera(), view() and assertLit always refer to the
        // newest activity.
        activity = controller.get();
        idle(100);
        return activity;
    }

    private FlashLightActivity launchAccepted(boolean cameraGranted) {
        // Marking the privacy terms accepted before launch skips the prompt; without the grant the
        // camera permission remains denied, since it is not granted.
        PrivacyChecker.setPrivacyAccepted(app, true);
        if (cameraGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        return launch();
    }

    /** Frames come every 16 ms; a view change holds other main-thread work until the next one. */
    private void idle(long ms) {
        // Time advances in 16 ms slices with a shorter final slice, so idle(50) steps 16, 16, 16
        // and 2 ms and gives frame-driven work a chance to run in between.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
        }
    }

    private Camera camera() {
        // The activity's private camera field is read directly; a null value means the activity
        // holds no camera at that moment.
        return ReflectionHelpers.getField(activity, "camera");
    }

    private String flashMode(Camera camera) {
        return camera.getParameters().getFlashMode();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * The switch, the beam view and the floating specks must all agree, so a half-lit screen fails
     * whichever way the torch is expected to be.
     */
    private void assertLit(boolean lit) {
        assertEquals(lit, view(R.id.hp_fl_sw_layout).isActivated());
        assertEquals(lit, view(R.id.fl_light).getVisibility() == View.VISIBLE);
        assertEquals(lit, view(R.id.floating_anim_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void privacyPromptGuardsTheFirstLaunch() {
        launch();
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        WebView content = prompt.findViewById(R.id.privacy_content);
        // The prompt's content must come from the packaged HTML asset, checked through the last
        // URL the WebView loaded.
        assertEquals("file:///android_asset/sc_privacy_content.html", shadowOf(content).getLastLoadedUrl());
        prompt.findViewById(R.id.privacy_decline).performClick();
        // Declining finishes the activity and records nothing, so the next launch shows the prompt
        // again.
        assertTrue(activity.isFinishing());
        assertFalse(PrivacyChecker.isPrivacyAccepted(app));

        launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.privacy_agree).performClick();
        assertNotNull(view(R.id.hp_fl_sw_layout));
        assertTrue(PrivacyChecker.isPrivacyAccepted(app));

        // If the newest dialog is the same object before and after the third launch, no new prompt
        // was shown once the terms were accepted.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        launch();
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertNotNull(view(R.id.hp_fl_sw_layout));
    }

    @Test
    public void torchIsLitAtLaunchAndTheSwitchToggles() {
        launchAccepted(true);
        // Keeping this reference lets the test read the flash mode of the old camera after the
        // activity has let go of it.
        Camera lit = camera();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(lit));
        assertLit(true);
        SoundPool soundPool = ReflectionHelpers.getField(activity, "soundPool");
        // The tap sound must already have played at launch, because the torch comes on by itself
        // with the default settings.
        assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.tap));

        view(R.id.hp_fl_sw_layout).performClick();
        // The 600 ms allows the turn-off to finish: the flash is set to off and then the camera is
        // released, which leaves the field null.
        idle(600);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(lit));
        assertNull(camera());
        assertLit(false);

        view(R.id.hp_fl_sw_layout).performClick();
        idle(50);
        // Turning the torch back on opens a new camera, read again from the field, and 50 ms is
        // enough for it.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(camera()));
        assertLit(true);
    }

    @Test
    public void lightStaysOffAtLaunchWhenNotDefaultOn() {
        FlashlightConfig.setLightDefaultOn(app, false);
        launchAccepted(true);
        assertLit(false);
        Camera camera = camera();
        // Either the activity holds no camera or it holds one that is not in torch mode; both
        // count as off.
        assertTrue(camera == null || !Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode(camera)));
    }

    @Test
    public void sosBlinksThePatternUntilStopped() {
        FlashlightConfig.setLightDefaultOn(app, false);
        // The light is kept off at launch so that the first lit samples come from SOS alone.
        launchAccepted(true);
        view(R.id.area_sos).performClick();
        idle(500);
        Camera camera = camera();
        // Sampled every 25 ms for a second: the start and the first on-step, then 125 ms steps, then a 250 ms one.
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            seen.append(Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode(camera)) ? '1' : '0');
            idle(25);
        }
        // Forty 25 ms samples cover one second: about 250 ms lit, two 125 ms off/on pairs, then
        // about 250 ms dark. The 9 to 11 ranges absorb one sample of phase slip at each end, and
        // the two ends must total 20 samples.
        assertTrue(seen.toString(), seen.toString().matches("1{9,11}0{5}1{5}0{5}1{5}0{9,11}"));
        // The switch shows as on for as long as SOS runs, even during the dark steps.
        assertTrue(view(R.id.hp_fl_sw_layout).isActivated());

        view(R.id.area_sos).performClick();
        // 2000 ms is more than one whole pattern, so a stop that waited for the cycle to end would
        // still have to show off, released and unlit here.
        idle(2000);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(camera));
        assertNull(camera());
        assertLit(false);

        view(R.id.area_sos).performClick();
        idle(700);
        // Back while SOS runs must stop the blinking and keep the activity open, not leave the
        // app.
        activity.onBackPressed();
        idle(2000);
        assertNull(camera());
        assertFalse(activity.isFinishing());
        assertLit(false);

        view(R.id.area_sos).performClick();
        idle(700);
        // A tap on the switch during SOS turns everything off instead of turning the torch on.
        view(R.id.hp_fl_sw_layout).performClick();
        idle(2000);
        assertNull(camera());
        assertLit(false);
    }

    private Fragment shownFragment() {
        // The mode screens are fragments in one container, so a null result means the home screen
        // is showing.
        return activity.getSupportFragmentManager().findFragmentById(R.id.flashlight_activity_container);
    }

    @Test
    public void modeAreasShowTheirLightScreens() {
        launchAccepted(true);
        view(R.id.area_screen).performClick();
        idle(600);
        assertTrue(shownFragment() instanceof ScreenFragment);
        // The screen light sets the window to full brightness and gives up the camera while it is
        // shown.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertNull(camera());
        activity.onBackPressed();
        idle(50);
        assertNull(shownFragment());
        // A negative value is the window's no-override setting, so after back the system
        // brightness applies again.
        assertTrue(activity.getWindow().getAttributes().screenBrightness < 0);

        view(R.id.area_warning).performClick();
        idle(50);
        assertTrue(shownFragment() instanceof WarningFragment);
        View light = view(R.id.warning_light);
        // The visibility is recorded before waiting, so the check only needs it to have changed
        // within 500 ms, whatever the starting state.
        int before = light.getVisibility();
        idle(500);
        assertTrue(before != light.getVisibility());
        activity.onBackPressed();
        idle(50);
        assertNull(shownFragment());

        view(R.id.area_emergency).performClick();
        idle(50);
        assertTrue(shownFragment() instanceof EmergencyFragment);
        View red = view(R.id.police_red);
        View blue = view(R.id.police_blue);
        // Red and blue must always differ; blue is visible after 300 ms and hidden after 600 ms,
        // which checks that they alternate.
        for (int i = 0; i < 2; i++) {
            idle(300);
            assertTrue(red.getVisibility() != blue.getVisibility());
            assertEquals(i == 0, blue.getVisibility() == View.VISIBLE);
        }
        activity.onBackPressed();
        idle(50);
        assertNull(shownFragment());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedCameraLeadsToThePermissionScreen() {
        launchAccepted(false);
        assertLit(false);
        // The permission answer is delivered directly with request code 1 rather than through the
        // system, and a denial must show the no-camera tip.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, view(R.id.hl_fl_no_camera_tip_container).getVisibility());

        view(R.id.hp_fl_sw_layout).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog && dialog.isShowing());
        dialog.findViewById(R.id.permission_dialog_confirm).performClick();
        // Confirming must close the dialog and open the app's own details page in the system
        // settings, addressed with a package URI.
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant is made first and the return from settings is simulated after it, so the
        // activity sees the permission when it checks again and must hide the tip and light the
        // torch.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        idle(50);
        assertEquals(View.GONE, view(R.id.hl_fl_no_camera_tip_container).getVisibility());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(camera()));

        String manufacturer = Build.MANUFACTURER;
        // Build.MANUFACTURER is a static field shared by every test, so it is restored in finally
        // even if the assertion fails.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "OPPO");
        try {
            view(R.id.hl_fl_no_camera_tip_container).performClick();
            // On this manufacturer, the tip sends the user to that package's own permission screen
            // rather than to the standard settings.
            assertEquals("com.color.safecenter",
                    shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        }
    }

    @Test
    public void switchGuideAnimatesOnceAfterTheFirstPermissionAnswer() {
        launchAccepted(true);
        // The guide view is not in the layout until the first permission answer adds it.
        assertNull(view(R.id.hp_fl_switch_guide));
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        View guide = view(R.id.hp_fl_switch_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // After 3300 ms the guide has hidden itself and its flag is cleared, so it does not come
        // back.
        idle(3300);
        assertEquals(View.GONE, guide.getVisibility());
        assertFalse(FlashlightConfig.isHlFlSwGuide(app));

        launch();
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // On a relaunch the cleared flag means the same answer no longer adds the guide.
        assertNull(view(R.id.hp_fl_switch_guide));
    }

    @Test
    public void homeKeyTurnsTheLightOffUnlessItMayStayOnInTheBackground() {
        launchAccepted(true);
        // This broadcast, with the homekey reason, is how the activity learns that the home key
        // was pressed.
        Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
        app.sendBroadcast(home);
        idle(50);
        // By default the light may stay on in the background, so the home key leaves the torch
        // lit.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(camera()));

        FlashlightConfig.setBackgroundFlashlight(app, false);
        Camera lit = camera();
        app.sendBroadcast(home);
        idle(50);
        // With background light disabled, the same broadcast switches off the camera the activity
        // held, and the views show the light off.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(lit));
        assertLit(false);
    }

    @Test
    public void settingsButtonOpensSettings() {
        launchAccepted(true);
        view(R.id.btn_setting).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
