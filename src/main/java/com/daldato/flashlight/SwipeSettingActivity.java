/*
 * Shows the swipe switch, seeded from FlashlightConfig. Each change is saved there and then pushed
 * to the SwipeManager singleton, which keeps the saved choice and the SDK in step. The title bar
 * callback closes the screen.
 */
package com.daldato.flashlight;

import android.app.Activity;
import android.os.Bundle;

import com.daldato.flashlight.util.TitleBarHelper;
import com.daldato.flashlight.view.Callback;
import com.daldato.flashlight.view.DxPreference;
import com.daldato.lazyswipe.SwipeManager;
import com.flashlight.power.shin.R;

/**
 * The user's swipe switch: stored in FlashlightConfig and handed to the swipe SDK.
 */
public class SwipeSettingActivity extends Activity implements DxPreference.OnPreferenceChangeListener, Callback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_setting_activity_layout);
        TitleBarHelper.setupTitleBar(getWindow().getDecorView(), R.id.titlebar, R.string.settings_swipe, this);
        DxPreference swipeSwitch = (DxPreference) findViewById(R.id.swipe_switch);
        swipeSwitch.setChecked(FlashlightConfig.isSwipeOn(this));
        // Attached after seeding, so the stored value is not echoed back as a change.
        swipeSwitch.setOnPrefenceChangeListener(this);
    }

    @Override
    public void onPreferenceChanged(DxPreference preference, Object newValue) {
        // newValue must be a non-null Boolean for the unboxing to succeed.
        boolean on = (Boolean) newValue;
        FlashlightConfig.setSwipeOn(this, on);
        SwipeManager.getInstance().setSwipeEnabled(on);
    }

    @Override
    public void onFinished() {
        finish();
    }
}
