/* Stand-in for the update service's client: it knows a newer version only once the service has
 * delivered one through onUpdateInfo, reports the entry's show and sends the user to the store page. */
package com.ftes.emergency;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.daldato.DXStatService.stat.StatHelper;
import com.daldato.flashlight.FlashlightApp;

public class UpdateManager {
    private static UpdateManager sInstance;

    private int latestVersionCode;

    public static synchronized UpdateManager getInstance() {
        if (sInstance == null) {
            sInstance = new UpdateManager();
        }
        return sInstance;
    }

    /** The service's delivery of the newest published version. */
    public void onUpdateInfo(int versionCode) {
        latestVersionCode = versionCode;
    }

    public boolean isUpdateEnabled() {
        Context context = FlashlightApp.getInstance();
        try {
            return latestVersionCode > context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void onEntryShown() {
        StatHelper.reportEvent(FlashlightApp.getInstance(), "update_entry", "show");
    }

    public void onEntryClicked() {
        Context context = FlashlightApp.getInstance();
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
