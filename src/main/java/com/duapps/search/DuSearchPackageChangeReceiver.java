/*
 * Handles package-change broadcasts. When the swipe feature is enabled and the device runs exactly
 * API 23, a fresh install of an app targeting SDK 23 or higher updates the search widget and
 * refreshes the swipe config.
 */
package com.duapps.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.duapps.ad.base.LogHelper;
import com.duapps.search.internal.config.SwipeConfigManager;
import com.duapps.search.internal.util.TargetSdkResolver;
import com.duapps.search.internal.util.SearchWidgetUpdater;

public class DuSearchPackageChangeReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(final Context context, final Intent intent) {
        SwipeConfigManager swipeConfigManager = SwipeConfigManager.getInstance(context);
        // Checked first, so nothing else runs while the feature is off.
        if (!swipeConfigManager.isEnabled()){
            if(LogHelper.isLogEnabled()){
                LogHelper.d("DuSearchPackageChangeReceiver", " Swipe is disable");
            }
            return;
        }
        // Only API 23 continues, so API 22 and 24 both return here.
        if (Build.VERSION.SDK_INT != 23){
            if (LogHelper.isLogEnabled()){
                LogHelper.d("DuSearchPackageChangeReceiver", " Phone's api is not 23");
            }
            return;
        }
        Uri data = intent.getData();
        // Package broadcasts carry a "package:<name>" URI, so the scheme-specific part is the
        // package name.
        String packageName = data.getSchemeSpecificPart();
        // A missing extra defaults to false and counts as a fresh install.
        boolean replace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            if (!replace){
                int targetSdkVersion = TargetSdkResolver.getTargetSdkVersion(context.getApplicationContext(), packageName);
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d("DuSearchPackageChangeReceiver", "package name is " + packageName +
                            " targetSdkVersion is " + targetSdkVersion);
                }
                // An app targeting 22 is only logged, while one targeting 23 or 25 triggers the
                // update.
                if (targetSdkVersion >= 23 ) {
                    SearchWidgetUpdater.updateWidget(context);
                    SwipeConfigManager.getInstance(context).refresh();
                }
            }
        }
    }
}
