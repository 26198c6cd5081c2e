/*
 * Opens a screen where the user can change this app's permissions. On vivo and OPPO devices it
 * picks a vendor permission manager; on other devices it uses the standard app-details settings
 * page. Every vendor path falls back to the app-details page when its target is missing or fails
 * to start. The same request code is passed through each path, so onActivityResult sees one code
 * whichever screen opened.
 */
package com.daldato.flashlight;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

/**
 * 通用权限设置入口
 */
public class PermissionSettingsLauncher {
    /**
     * Does nothing for a null activity.
     */
    public static void openPermissionSettings(Activity activity, int requestCode) {
        if (activity == null) {
            return;
        }

        // Compared with equals, so the match is case-sensitive: exactly "vivo" or "OPPO".
        String manufacturer = Build.MANUFACTURER;
        if ("vivo".equals(manufacturer)) {
            openVivoPermissionSettings(activity, requestCode);
        } else if ("OPPO".equals(manufacturer)) {
            openOppoPermissionSettings(activity, requestCode);
        } else {
            openAppDetailsSettings(activity, requestCode);
        }
    }

    /**
     * 通用跳转应用权限设置界面
     */
    private static void openAppDetailsSettings(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI naming this app, so the details action knows which app's page to show.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));

        // Any failure is swallowed, so if even this page cannot start, the call ends silently.
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            // ignore，最后通用方案还无法处理只能抛弃了
        }
    }

    /**
     * OPPO手机跳转权限管理界面
     */
    private static void openOppoPermissionSettings(Activity activity, int requestCode) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extra carries a fixed package name, not one read from the activity.
        intent.putExtra("packageName", "com.flashlight.power.shin");

        ComponentName comp = new ComponentName("com.color.safecenter",
                        "com.color.safecenter.permission.PermissionManagerActivity");
        intent.setComponent(comp);
        // If the component is absent or cannot be started, the standard details page is tried
        // instead.
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            openAppDetailsSettings(activity, requestCode);
        }
    }

    /**
     * vivo跳转到权限管理界面
     */
    private static void openVivoPermissionSettings(Activity activity, int requestCode) {
        // API level 25 (N_MR1) and above uses one manager package; older versions use the other.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            openVendorManagerByPackage(activity, requestCode, "com.vivo.permissionmanager");
        } else {
            openVendorManagerByPackage(activity, requestCode, "com.iqoo.secure");
        }
    }

    /**
     * 根据报名启动对应Activity，无法启动时，通用方案
     */
    private static void openVendorManagerByPackage(Activity activity, int requestCode, String packageName) {
        PackageInfo pi = null;
        try {
            // A NameNotFoundException means the package is not installed; pi stays null and the
            // details page opens instead.
            pi = activity.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pi == null) {
            openAppDetailsSettings(activity, requestCode);
            return;
        }

        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(pi.packageName);
        // Finds the launcher activities of that package; the first one returned is started.
        List<ResolveInfo> apps = activity.getApplication().getPackageManager().queryIntentActivities(resolveIntent, 0);
        if (apps != null && !apps.isEmpty()) {
            ResolveInfo ri = apps.iterator().next();
            if (ri != null ) {
                String pkgName = ri.activityInfo.packageName;
                String className = ri.activityInfo.name;

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                ComponentName cn = new ComponentName(pkgName, className);
                intent.setComponent(cn);

                try {
                    activity.startActivityForResult(intent, requestCode);
                    return;
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        // Reached when no launcher activity is found or starting it throws.
        openAppDetailsSettings(activity, requestCode);
    }
}
