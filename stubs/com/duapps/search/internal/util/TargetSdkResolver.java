/* Stand-in for the search SDK's target SDK lookup: reads the installed package's targetSdkVersion. */
package com.duapps.search.internal.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class TargetSdkResolver {

    /** -1 when the package is not installed. */
    public static int getTargetSdkVersion(Context context, String pkg) {
        try {
            return context.getPackageManager().getApplicationInfo(pkg, 0).targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
