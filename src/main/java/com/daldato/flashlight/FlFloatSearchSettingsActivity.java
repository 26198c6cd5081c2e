/*
 * Shows one switch that mirrors the search SDK's float-search state. The switch is seeded from
 * SearchHelper on create, and each user change is written straight back through SearchHelper.
 */
package com.daldato.flashlight;

import android.app.Activity;
import android.os.Bundle;

import com.daldato.flashlight.util.TitleBarHelper;
import com.daldato.flashlight.view.Callback;
import com.daldato.flashlight.view.DxPreference;
import com.duapps.search.internal.util.SearchHelper;
import com.flashlight.power.shin.R;

/**
 * The float-search switch, kept by the search SDK.
 */
public class FlFloatSearchSettingsActivity extends Activity implements DxPreference.OnPreferenceChangeListener, Callback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.float_search_setting_activity_layout);
        TitleBarHelper.setupTitleBar(getWindow().getDecorView(), R.id.titlebar, R.string.settings_float_search, this);
        DxPreference floatSearchSwitch = (DxPreference) findViewById(R.id.float_search_switch);
        floatSearchSwitch.setChecked(SearchHelper.isFloatSearchOn(this));
        // Attached after setChecked, so seeding the stored state can never be passed back to
        // SearchHelper as a user change.
        floatSearchSwitch.setOnPrefenceChangeListener(this);
    }

    @Override
    public void onPreferenceChanged(DxPreference preference, Object newValue) {
        // newValue must be a non-null Boolean, or the cast and unboxing throw.
        SearchHelper.setFloatSearchOn(this, (Boolean) newValue);
    }

    @Override
    public void onFinished() {
        finish();
    }
}
