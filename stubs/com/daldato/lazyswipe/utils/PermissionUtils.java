/* Stand-in for the swipe SDK's permission helper: overlay permission and whether a floating window can show. */
package com.daldato.lazyswipe.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class PermissionUtils {

    public static boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    /** With the permission, or below API 25 where a toast window needs none. */
    public static boolean canShowFloatWindow(Context context) {
        return hasOverlayPermission(context) || Build.VERSION.SDK_INT < 25;
    }
}
