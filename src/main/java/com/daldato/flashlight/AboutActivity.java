/*
 * Builds the About screen. The title bar gets this activity as its Callback, and the version line
 * is formatted from this package's versionName as the package manager reports it.
 */
package com.daldato.flashlight;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.daldato.flashlight.util.TitleBarHelper;
import com.daldato.flashlight.view.Callback;
import com.flashlight.power.shin.R;

/**
 * Shows the app's name and installed version.
 */
public class AboutActivity extends Activity implements Callback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity_layout);
        TitleBarHelper.setupTitleBar(getWindow().getDecorView(), R.id.titlebar, R.string.settings_about, this);
        try {
            // Flag 0 asks only for the basic package info, which is enough for versionName.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.settings_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // our own package is always installed
        }
    }

    @Override
    public void onFinished() {
        // Reached through the Callback handed to the title bar, so the title bar can close this
        // screen.
        finish();
    }
}
