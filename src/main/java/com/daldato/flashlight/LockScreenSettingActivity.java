/*
 * Shows the screen-saver switch, seeded from FlashlightConfig. A change is saved there first and
 * then applied to the SweetCandyManager singleton, so the stored value and the SDK stay in step.
 * The title bar callback closes the screen.
 */
package com.daldato.flashlight;

import android.app.Activity;
import android.os.Bundle;

import com.daldato.flashlight.util.TitleBarHelper;
import com.daldato.flashlight.view.Callback;
import com.daldato.flashlight.view.DxPreference;
import com.flashlight.power.shin.R;
import com.lemon.sweetcandy.SweetCandyManager;

/**
 * The screen-saver switch: stored in FlashlightConfig and handed to the screen-saver SDK.
 */
public class LockScreenSettingActivity extends Activity implements DxPreference.OnPreferenceChangeListener, Callback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_screen_setting_activity_layout);
        TitleBarHelper.setupTitleBar(getWindow().getDecorView(), R.id.titlebar, R.string.settings_screen_saver, this);
        DxPreference lockscreenSwitch = (DxPreference) findViewById(R.id.lockscreen_switch);
        lockscreenSwitch.setChecked(FlashlightConfig.isLockscreenSwitchOn(this));
        // Registered only after seeding, so the initial setChecked cannot reach
        // onPreferenceChanged.
        lockscreenSwitch.setOnPrefenceChangeListener(this);
    }

    @Override
    public void onPreferenceChanged(DxPreference preference, Object newValue) {
        // Unboxing requires newValue to be a non-null Boolean.
        boolean on = (Boolean) newValue;
        FlashlightConfig.setLockscreenSwitchOn(this, on);
        SweetCandyManager.getInstance(this).setScreenSaverEnabled(on);
    }

    @Override
    public void onFinished() {
        finish();
    }
}
