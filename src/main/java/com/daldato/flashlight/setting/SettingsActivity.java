/*
 * Main settings screen that routes to the sub-settings screens and holds the sound switch.
 * onCreate records whether the device has a flashlight, builds the views and listeners in
 * initViews, then syncs the switch states. onResume refreshes the default-mode summary and the
 * switch states, so changes made in child screens appear on return. Most rows open another
 * activity, one broadcasts a home-screen shortcut request, and one hands the click to
 * UpdateManager. Only the sound switch is saved here. Some rows are hidden depending on
 * float-search support, swipe availability, AdPrefs flags and whether updates are enabled.
 */
package com.daldato.flashlight.setting;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.daldato.flashlight.AboutActivity;
import com.daldato.flashlight.FlFloatSearchSettingsActivity;
import com.daldato.flashlight.FlashLightActivity;
import com.daldato.flashlight.FlashlightApp;
import com.daldato.flashlight.FlashlightConfig;
import com.daldato.flashlight.LockScreenSettingActivity;
import com.daldato.flashlight.SwipeSettingActivity;
import com.daldato.flashlight.util.AdPrefs;
import com.daldato.flashlight.util.Analytics;
import com.daldato.flashlight.util.DeviceUtils;
import com.daldato.flashlight.util.Logger;
import com.daldato.flashlight.util.TitleBarHelper;
import com.daldato.flashlight.view.Callback;
import com.daldato.flashlight.view.DxPreference;
import com.daldato.lazyswipe.SwipeManager;
import com.duapps.search.internal.util.SearchHelper;
import com.flashlight.power.shin.R;
import com.ftes.emergency.UpdateManager;

/**
 * Ui for settings.
 */
public class SettingsActivity extends Activity implements View.OnClickListener, DxPreference.OnPreferenceChangeListener, Callback {
    private DxPreference prefDefaultMode;
    private DxPreference prefSound;
    private DxPreference prefSwipe;
    private DxPreference prefFloatSearch;
    private LinearLayout torchPanel;
    private LinearLayout desktopPanel;
    private DxPreference addToDesktopPref;
    private DxPreference aboutPref;
    private DxPreference updatePref;
    private DxPreference screenSaverPref;
    /**
     * Set once in initViews, so if swipe is unavailable at that time the swipe switch is never
     * synced from config.
     */
    private boolean swipeEnabled;
    private Intent marketIntent;
    private boolean flashEnabled = true;
    private boolean screenSaverOpen=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fl_settings_activity_layout);
        // flashEnabled starts out true but is replaced here by hasFlashlight(); when false,
        // syncCheckStates hides the torch and desktop panels.
        flashEnabled = DeviceUtils.hasFlashlight(this);
        initViews();
        syncCheckStates();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateModeSummary();
        // The swipe switch may have changed in SwipeSettingActivity.
        syncCheckStates();
    }

    /**
     * Must run before syncCheckStates, which uses the panels and preferences found here.
     */
    private void initViews() {
        TitleBarHelper.setupTitleBar(getWindow().getDecorView(), R.id.titlebar, R.string.action_settings, this);

        prefDefaultMode = (DxPreference)findViewById(R.id.pref_default_mode);
        prefDefaultMode.setOnClickListener(this);
        torchPanel = (LinearLayout)findViewById(R.id.settings_torch_panel);
        desktopPanel = (LinearLayout)findViewById(R.id.add_to_desktop_panel);

        addToDesktopPref = (DxPreference)findViewById(R.id.add_to_desktop);
        addToDesktopPref.hideCheckBox();

        prefSound = (DxPreference)findViewById(R.id.pref_sound);
        prefSound.setOnPrefenceChangeListener(this);

        prefFloatSearch = (DxPreference)findViewById(R.id.pref_float_search);
        prefFloatSearch.setOnClickListener(this);

        // The float-search row and its divider are hidden together when the feature is
        // unsupported.
        if (!SearchHelper.isFloatSearchSupported(this)) {
            prefFloatSearch.setVisibility(View.GONE);
            findViewById(R.id.pref_float_search_div).setVisibility(View.GONE);
        }

        prefSwipe = (DxPreference)findViewById(R.id.pref_swipe);
        prefSwipe.setOnClickListener(this);

        // The swipe area is visible only when SwipeManager reports swipe available and AdPrefs
        // enables the entry, and either false hides it.
        findViewById(R.id.swipe_area).setVisibility(
                SwipeManager.getInstance().isSwipeAvailable() && AdPrefs.isSwipeEntryEnabled()
                        ? View.VISIBLE : View.GONE);

        addToDesktopPref.setOnClickListener(this);

        aboutPref = (DxPreference)findViewById(R.id.about);
        aboutPref.setOnClickListener(this);

        // hide the screen saver item when the screen saver is switched off
        screenSaverPref = (DxPreference)findViewById(R.id.screen_saver_view);
        screenSaverPref.setOnClickListener(this);
        if (AdPrefs.isScreenSaverEnabled()) {
            findViewById(R.id.screen_saver_view_div).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.screen_saver_view_div).setVisibility(View.GONE);
            screenSaverPref.setVisibility(View.GONE);
        }

        // When updates are enabled, the entry counts as shown each time initViews runs, which is
        // once per onCreate.
        updatePref = (DxPreference)findViewById(R.id.update);
        updatePref.setOnClickListener(this);
        if (!UpdateManager.getInstance().isUpdateEnabled()) {
            findViewById(R.id.update_area).setVisibility(View.GONE);
        } else {
            UpdateManager.getInstance().onEntryShown();
        }

        // Captures only availability and not the AdPrefs entry flag, so the swipe check state can
        // still be synced while the area is hidden.
        swipeEnabled = SwipeManager.getInstance().isSwipeAvailable();

        marketIntent = new Intent();
        marketIntent.setAction(Intent.ACTION_VIEW);
        marketIntent.setPackage("com.android.vending");
        marketIntent.setData(Uri.parse("market://details?id=" + getPackageName()));

    }

    /**
     * Without a flashlight, the torch and desktop panels are hidden and the sound switch is left
     * unsynced. Otherwise the sound state is loaded from config.
     */
    private void syncCheckStates() {
        if (!flashEnabled) {
            desktopPanel.setVisibility(View.GONE);
            torchPanel.setVisibility(View.GONE);
        } else {
            prefSound.setChecked(FlashlightConfig.isSoundOn(this));
        }
        if (swipeEnabled) {
            prefSwipe.setChecked(FlashlightConfig.isSwipeOn(this));
        }
        Logger.log("SettingsActivity", "mScreenSaverOpen : " +screenSaverOpen);

    }

    /**
     * Maps stored modes 0 to 4 to their summary strings. Any other value sets nothing and leaves
     * the previous summary in place.
     */
    private void updateModeSummary() {
        int mode = FlashlightConfig.getDefaultMode(this);
        switch (mode) {
        case 0:
            prefDefaultMode.setSummary(R.string.mode_torch);
            break;

        case 1:
            prefDefaultMode.setSummary(R.string.mode_screen);
            break;

        case 2:
            prefDefaultMode.setSummary(R.string.mode_strobe);
            break;

        case 3:
            prefDefaultMode.setSummary(R.string.mode_warning);
            break;

        case 4:
            prefDefaultMode.setSummary(R.string.mode_police);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == prefDefaultMode) {
            startActivity(new Intent(this, SelectDefaultModeActivity.class));
        } else if (v == prefFloatSearch) {
            startActivity(new Intent(this, FlFloatSearchSettingsActivity.class));
        } else if (v == addToDesktopPref) {
            // Built as an ACTION_MAIN launcher intent to FlashLightActivity, so the shortcut opens
            // the main flashlight screen.
            Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
            shortcutIntent.setClassName(getPackageName(), FlashLightActivity.class.getName());
            // FLAG_ACTIVITY_NEW_TASK is required because the shortcut is started from the
            // launcher, outside any task of this app.
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcutIntent.setAction(Intent.ACTION_MAIN);

            // Legacy launcher broadcast. The extras carry the target intent, a name taken from
            // another package's R class and the icon, and "duplicate" set to false asks the
            // launcher not to add a second copy.
            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(com.ipl.iplclient.R.string.app_name));
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher));
            intent.putExtra("duplicate",false);
            sendBroadcast(intent);
            Logger.log("SettingsActivity","cs=======create shortcut");
            // Logged on every tap, because the broadcast gives no reply about whether the shortcut
            // was added.
            Analytics.getInstance(this).logEvent("flashlight", "cs", 1);
        } else if (v == aboutPref) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (v == prefSwipe) {
            startActivity(new Intent(this, SwipeSettingActivity.class));
        } else if (v == screenSaverPref) {
            startActivity(new Intent(this, LockScreenSettingActivity.class));
        }  else if (v == updatePref) {
            // The update action belongs to UpdateManager, and this screen only forwards the click.
            UpdateManager.getInstance().onEntryClicked();
        }

    }

    @Override
    public void onPreferenceChanged(DxPreference preference, Object newValue) {
        // Only the sound switch uses a change listener. The other preferences use click listeners
        // and open their own screens.
        boolean checked = (Boolean)newValue;
        if (preference == prefSound) {
            FlashlightConfig.setSoundOn(this, checked);
        }
    }

    /**
     * Called by the title bar logo listener from TitleBarHelper.
     */
    @Override
    public void onFinished() {
        finish();
    }
}
