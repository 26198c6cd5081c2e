/*
 * Checks what a process start and the running app record. start() runs a second FlashlightApp on
 * the test application's base context, so it sees the same preference files and acts as a new
 * launch. The tests cover the signature and installer tags kept from the first start, events
 * passing through Analytics into the stat service preferences and their upload, when the
 * package-added receiver refreshes swipe and widgets, and the medium typeface by locale.
 */
package com.daldato.flashlight.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.daldato.flashlight.FlashLightActivity;
import com.daldato.flashlight.FlashlightApp;
import com.daldato.flashlight.TestEvents;
import com.duapps.configdistributestrategy.ConfigDistributor;
import com.privacy.checker.PrivacyChecker;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void start() {
        FlashlightApp next = new FlashlightApp();
        // attachBaseContext is protected on ContextWrapper, so it is called by reflection before
        // onCreate, as the framework does before creating an Application.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, next, "attachBaseContext",
                ClassParameter.from(Context.class, app.getBaseContext()));
        next.onCreate();
    }

    private void setSigner(String hex, String installer) {
        // Signature(String) reads hex text, so "0a0b0c" is a three-byte signature. The package
        // manager's mutable PackageInfo is changed in place so the app reads the new signer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(hex)};
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
    }

    @Test
    public void firstStartStoresTagsAndLaterStartsKeepThem() {
        SharedPreferences tags = app.getSharedPreferences("facebook_deeplink", Context.MODE_PRIVATE);
        // Cleared first so that the first start() is the one that writes the tags.
        tags.edit().clear().commit();
        setSigner("0a0b0c", "com.android.vending");
        start();
        assertEquals("be99d8769b726224b8042344b400ae2f5df5680e", tags.getString("signature_tag", null));
        assertEquals("com.android.vending", tags.getString("lc_service", null));
        setSigner("0d0e", "com.other.store");
        // A new signer and installer on a second start leave both tags as they were first written.
        start();
        assertEquals("be99d8769b726224b8042344b400ae2f5df5680e", tags.getString("signature_tag", null));
        assertEquals("com.android.vending", tags.getString("lc_service", null));
    }

    @Test
    public void eventsReachStatServiceByThemselvesAndStartUploads() throws Exception {
        // Accepted before setup because the upload checked below is expected to happen during it.
        PrivacyChecker.setPrivacyAccepted(app, true);
        Robolectric.buildActivity(FlashLightActivity.class).setup();
        SharedPreferences stat = app.getSharedPreferences("dx_stat_service", Context.MODE_PRIVATE);
        JSONArray uploaded = new JSONArray(stat.getString("uploaded", "[]"));
        String encoded = null;
        // Scans every uploaded entry. If several carry flashlight_device, the last one wins.
        for (int i = 0; i < uploaded.length(); i++) {
            if ("flashlight_device".equals(uploaded.getJSONObject(i).getString("key"))) {
                encoded = uploaded.getJSONObject(i).getString("value");
            }
        }
        // The value is Base64 without line breaks. Each byte is then XORed with "alt" repeating,
        // so bytes 0, 1, 2 and 3 use 'a', 'l', 't' and 'a'. The result must be a 19-character date
        // and time.
        byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
        byte[] key = "alt".getBytes("UTF-8");
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        assertTrue(new String(data, "UTF-8").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The event shows in the pending "events" list only after idling, and the last
        // "flashlight" value carries the action and count as JSON.
        Analytics.getInstance(app).logEvent("flashlight", "sett", 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stat.getString("events", "").contains("sett"));
        List<String> values = TestEvents.values("flashlight");
        assertEquals("{\"action\":\"sett\",\"count\":2}", values.get(values.size() - 1));
    }

    private int widgetUpdates() {
        // Counts all update broadcasts sent to this package so far. install() compares the count
        // before and after.
        int n = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
                    && app.getPackageName().equals(sent.getPackage())) {
                n++;
            }
        }
        return n;
    }

    /** Installs pkg, sends its package-added broadcast on the given API level; true if it acted. */
    private boolean install(String pkg, int target, boolean replacing, int sdk) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.targetSdkVersion = target;
        shadowOf(app.getPackageManager()).installPackage(info);
        SharedPreferences sdkPrefs = app.getSharedPreferences("du_search_sdk", Context.MODE_PRIVATE);
        // Removes swipe_refresh_time so that its presence afterwards proves this broadcast caused
        // a refresh.
        sdkPrefs.edit().remove("swipe_refresh_time").commit();
        int before = widgetUpdates();
        int saved = Build.VERSION.SDK_INT;
        // SDK_INT is patched for the receiver and restored in finally, so a failing assertion
        // cannot leave later tests on the wrong level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            // As API 23 delivers it to the manifest's receivers (Robolectric drops implicit ones).
            Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg))
                    .putExtra(Intent.EXTRA_REPLACING, replacing);
            List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(added);
            // Exactly one manifest receiver must match, so the broadcast reaches a single known
            // receiver.
            assertEquals(1, receivers.size());
            receivers.get(0).onReceive(app, added);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", saved);
        }
        boolean refreshed = sdkPrefs.contains("swipe_refresh_time");
        // A widget update must come with a refresh and never happen without one.
        assertEquals(refreshed, widgetUpdates() > before);
        return refreshed;
    }

    @Test
    public void packageReceiverActsOnlyOnFreshTargetingInstallOnApi23WithSwipe() {
        // Six cases: new installs targeting 23 or 30 on API 23 with swipe on get a refresh. A
        // replacement, a target of 22, a device at API 24 or swipe off do not.
        ConfigDistributor.deliver("5c7e36757eaef59b689b09e0", "{\"swipe\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(install("com.example.a", 23, false, 23));
        assertTrue(install("com.example.b", 30, false, 23));
        assertFalse(install("com.example.a", 23, true, 23));
        assertFalse(install("com.example.c", 22, false, 23));
        assertFalse(install("com.example.d", 30, false, 24));
        ConfigDistributor.deliver("5c7e36757eaef59b689b09e0", "{\"swipe\":false}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(install("com.example.e", 30, false, 23));
    }

    @Test
    public void mediumFaceOnlyInEnglish() {
        assertNotNull(FontProvider.getInstance(app).getMediumTypeface());
        // Switches to French and asks getInstance again. The medium typeface is then expected to
        // be null.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        assertNull(FontProvider.getInstance(app).getMediumTypeface());
    }
}
