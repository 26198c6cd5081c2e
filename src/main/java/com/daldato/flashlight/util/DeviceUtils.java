/*
 * Static device checks: flash hardware, camera permission, Build.MODEL matched against two fixed
 * model lists, network state, RTL layout, and a click cooldown read from AdPrefs. Several methods
 * take their context from FlashlightApp.getInstance(), so the application instance must exist
 * before they are called. hasFlashlight and isCameraPermissionGranted open the legacy Camera and
 * release it before returning.
 */
package com.daldato.flashlight.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;

import com.daldato.flashlight.FlashlightApp;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

public class DeviceUtils {
    /**
     * Matched exactly and case-sensitively against Build.MODEL by isInLegacyModels.
     */
    public static final String[] legacyFlashModels = {
        "MB525",
        "ME525",
        "MB526",
        "ME526",
        "ME525+",
        "ME811"
    };

    public static final String[] blockedModels = {
        "GT-I9103"
    };

    /**
     * False when there is definitely no flashlight present.
     */
    public static boolean hasFlashlight(Context context) {
        // Below API 23 the flash feature is checked first, then the camera is opened to confirm
        // torch mode. From API 23 on, the method returns true without probing.
        if (Build.VERSION.SDK_INT < 23) {
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                return false;
            }
            try {
                Camera camera = Camera.open();
                if (camera == null) {
                    return false;
                }
                // The camera is released before the result is computed. A mode list without torch,
                // or a null list, gives false.
                List<String> flashModes = camera.getParameters().getSupportedFlashModes();
                camera.release();
                return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
            } catch (Exception e) {
                if (Logger.DEBUG) {
                    Logger.log("Utils", "Failed to open camera: " + e);
                }
                // A failed open counts as having a flashlight, so only definite evidence gives
                // false.
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * A null model, or one that differs in case from a list entry, gives false.
     */
    public static boolean isInLegacyModels() {
        String model = Build.MODEL;
        if (model != null) {
            for (int i = 0; i < legacyFlashModels.length; i++) {
                if (model.equals(legacyFlashModels[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isInBlockedModels() {
        String model = Build.MODEL;
        if (model != null) {
            for (int i = 0; i < blockedModels.length; i++) {
                if (model.equals(blockedModels[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether camera and autofocus exist on the device.
     */
    public static boolean hasCameraAndAutofocus() {
        Context context = FlashlightApp.getInstance();
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    /**
     * Remaining milliseconds of a 67-second window after the last click, always between 0 and
     * 67000. A click 20 s ago gives 67000 − 20000 = 47000, a click 80 s ago goes negative and
     * gives 0, and a last-click time in the future is capped at 67000.
     */
    public static long getRemainingCooldown() {
        long lastClickTime = AdPrefs.getLastClickTime(FlashlightApp.getInstance());
        long delta = 67 * DateUtils.SECOND_IN_MILLIS - (System.currentTimeMillis() - lastClickTime);
        if (delta >= 0) {
            if (delta > 67 * DateUtils.SECOND_IN_MILLIS) delta = 67 * DateUtils.SECOND_IN_MILLIS;
        } else {
            delta = 0;
        }
        return delta;
    }

    /**
     * Whether network is available on the device.
     * @param context The current context.
     * @return True if network is available; otherwise false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which gives false. A
        // connecting network counts as available.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Whether layout is rtl.
     * @return true if layout is rtl; otherwise false.
     */
    public static boolean isRtlLayout() {
        boolean isRtl;
        final int sdk = Build.VERSION.SDK_INT;
        // Below API 17 only the Arabic language code counts as RTL.
        if (sdk < 17) { // below API 17
            isRtl = Locale.getDefault().getLanguage() != null
                    && Locale.getDefault().getLanguage().trim().equals("ar");
        } else {
            // From API 17 both the manifest's RTL-support flag and an RTL default locale are
            // required.
            int flag = FlashlightApp.getInstance().getApplicationInfo().flags;
            boolean rtlSupported = (flag & ApplicationInfo.FLAG_SUPPORTS_RTL) == ApplicationInfo.FLAG_SUPPORTS_RTL;
            boolean rtlLocale = TextUtils.getLayoutDirectionFromLocale(Locale
                    .getDefault()) == View.LAYOUT_DIRECTION_RTL;
            isRtl = rtlSupported && rtlLocale;
        }
        return isRtl;
    }

    public static boolean hasCameraPermission() {
        // Runtime permissions start at Android M, and earlier versions grant them at install, so
        // those return true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        int result = ContextCompat.checkSelfPermission(FlashlightApp.getInstance(), Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Unlike hasCameraPermission, this opens the camera and releases it again; failure to open or
     * a null camera both count as not granted.
     */
    public static boolean isCameraPermissionGranted() {
        Camera camera = null;
        try {
            camera = Camera.open();
        } catch (Exception e) {
            return false;
        }

        if (camera == null) {
            return false;
        }
        // Read the hidden mHasPermission field of the camera
        try {
            // Reads a private Camera field by reflection, and any reflection failure falls through
            // to true.
            Field cameraField = camera.getClass().getDeclaredField("mHasPermission");
            cameraField.setAccessible(true);
            return (Boolean) cameraField.get(camera);
        } catch (Exception e) {
            // Field not readable: treat as granted
            return true;
        } finally {
            // Released in every case, so the torch can open the camera afterwards.
            camera.release();
        }
    }
}
