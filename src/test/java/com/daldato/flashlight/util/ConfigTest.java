/*
 * Pushes config payloads through ConfigDistributor and checks that they reach ConfigManager,
 * AdPrefs, Logger, the ad loaders and the search and swipe SDKs. The tests run the main looper
 * through the idle helpers, so posted and delayed work is checked at chosen times. Restart checks
 * clear the stored preferences, reset state and call ConfigManager.init, then expect the same
 * results from the distributor's cached values. Timed checks step the clock to just before and
 * just after a delay.
 */
package com.daldato.flashlight.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;

import com.daldato.flashlight.AdRefreshScheduler;
import com.daldato.flashlight.ad.AdTransManager;
import com.daldato.flashlight.ad.bottombanner.BottomBannerAdLoader;
import com.daldato.flashlight.ad.enter.NativeAdManager;
import com.daldato.flashlight.ad.innerfullscreen.InnerFullScreenAdController;
import com.daldato.lazyswipe.SwipeManager;
import com.daldato.lazyswipe.a_2;
import com.duapps.ad.DuNativeAd;
import com.duapps.configdistributestrategy.ConfigDistributor;
import com.duapps.search.SearchConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * Prefix of every config key. deliver appends a two-character suffix, so deliver("dd", ...)
     * targets ID + "dd".
     */
    private static final String ID = "5c7e36757eaef59b689b09";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Some effects are asserted right after this call and others only after idling, so a listener
     * may apply a value at once or post the work.
     */
    private static void deliver(String id, String value) {
        ConfigDistributor.deliver(ID + id, value);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void nonOrganic() {
        // commit writes before it returns, so the mark is in place before the next delivery or
        // init reads it. It is written again after each clear of ad_prefs.
        prefs("ad_prefs").edit().putBoolean("organic", false).commit();
    }

    @Test
    public void deliveredConfigsAreAppliedAndReplayedAtNextStart() {
        idle();
        nonOrganic();
        // "dd" is expected to turn IFA on with interval 3 and protect hours 2. "db" turns BBA off
        // and "dc" turns IDA on.
        deliver("dd", "{\"n_org_sw\":true,\"internal\":3,\"pro\":2}");
        deliver("db", "{\"n_org_sw\":false}");
        deliver("dc", "{\"n_org_sw\":true}");
        // "de", "e8" and "d7" are expected back as ms_limits, og_noti_sw and no_show_limit. "e0"
        // and "df" are kept as the raw JSON strings.
        deliver("de", "{\"limits\":7}");
        deliver("e8", "{\"noti\":{\"sw\":true}}");
        deliver("d7", "{\"no_show_limit\":9}");
        deliver("e0", "{\"float_search\":true}");
        deliver("df", "{\"style\":2}");
        deliver("e2", "{\"not_organ_switch_new\":true}");
        idle();
        assertApplied();

        // next start: the stored results are gone, the service's cache is not
        for (String name : new String[] {"power_flashlight_data_callback", "ad_prefs", "du_search_sdk",
                "sweet_candy_sdk"}) {
            prefs(name).edit().clear().commit();
        }
        nonOrganic();
        // Nulls the static instance of a_2 by reflection, so the next access builds a new one
        // instead of keeping state from the first run.
        ReflectionHelpers.setStaticField(a_2.class, "instance", null);
        ConfigManager.init();
        idle();
        assertApplied();
    }

    private void assertApplied() {
        assertTrue(ConfigManager.isIfaEnabled());
        assertEquals(3, ConfigManager.getIfaInterval());
        assertEquals(2, ConfigManager.getIfaProtectHours());
        assertFalse(ConfigManager.isBbaEnabled());
        assertTrue(ConfigManager.isIdaEnabled());
        assertEquals(7, ConfigManager.prefs.getInt("ms_limits", 0));
        assertTrue(ConfigManager.prefs.getBoolean("og_noti_sw", false));
        assertEquals(9, ConfigManager.prefs.getInt("no_show_limit", 0));
        assertEquals("{\"float_search\":true}", SearchConfig.getSavedConfig(app));
        assertEquals("{\"style\":2}", prefs("sweet_candy_sdk").getString("config", null));
        assertTrue(SwipeManager.getInstance().isSwipeAvailable());
    }

    @Test
    public void logConfigSwitchesLogging() {
        // The chained assignment clears DEBUG and then enabled, so the true result below can only
        // come from the delivery.
        Logger.enabled = Logger.DEBUG = false;
        deliver("e5", "{\"log\":true}");
        assertTrue(Logger.enabled && Logger.DEBUG);
        // Malformed JSON must leave enabled as the last valid payload set it.
        deliver("e5", "not json");
        assertTrue(Logger.enabled);
        deliver("e5", "{\"log\":false}");
        assertFalse(Logger.enabled || Logger.DEBUG);
    }

    @Test
    public void otherConfigSetsSwitchesAndIntervals() {
        // Defaults before any "e3" payload: consent required, the three switches off, a config
        // interval of 6 hours and an ad interval of 2 hours.
        assertTrue(AdPrefs.isConsentRequired());
        assertFalse(AdPrefs.isSwipeEntryEnabled() || AdPrefs.isScreenSaverEnabled() || AdPrefs.isPermissionCheckRequired());
        assertEquals(6, AdPrefs.getConfigIntervalHours());
        assertEquals(2, AdPrefs.getAdIntervalHours());
        deliver("e3", "{\"swipe_entry\":true,\"screen_saver\":true,\"permission_check\":true,"
                + "\"consent\":false,\"config_interval_h\":12,\"ad_interval_h\":1}");
        assertFalse(AdPrefs.isConsentRequired());
        assertTrue(AdPrefs.isSwipeEntryEnabled() && AdPrefs.isScreenSaverEnabled() && AdPrefs.isPermissionCheckRequired());
        assertEquals(12, AdPrefs.getConfigIntervalHours());
        assertEquals(1, AdPrefs.getAdIntervalHours());
    }

    @Test
    public void swipeConfigReachesSwipeSdkAfterClickCooldown() {
        nonOrganic();
        AdPrefs.setLastClickTime(app, System.currentTimeMillis());
        idle();
        deliver("e2", "{\"not_organ_switch_new\":true}");
        // Swipe is still off at 60 seconds and on by 68, so after the click the config reaches the
        // swipe SDK within that window.
        idleFor(60_000);
        assertFalse(SwipeManager.getInstance().isSwipeAvailable());
        idleFor(8_000);
        assertTrue(SwipeManager.getInstance().isSwipeAvailable());
        // With the install still non-organic, a payload naming only organ_switch_new turns swipe
        // off again within another 68 seconds.
        deliver("e2", "{\"organ_switch_new\":true}");
        idleFor(68_000);
        assertFalse(SwipeManager.getInstance().isSwipeAvailable());
    }

    @Test
    public void adRefreshPrefetchesAdsEveryIntervalAndHandsScreenSaverConfig() {
        assertEquals("{\"enabled\":false,\"organic\":true}", prefs("sweet_candy_sdk").getString("app_config", null));
        idle();
        nonOrganic();
        deliver("dc", "{\"n_org_sw\":true}");
        deliver("dd", "{\"n_org_sw\":true,\"internal\":0,\"pro\":0}");
        // Reads the loader's private nativeAd field by reflection. It holds no ad data until a
        // refresh runs.
        DuNativeAd banner = ReflectionHelpers.getField(BottomBannerAdLoader.getInstance(app), "nativeAd");
        assertNull(banner.getDuAdData());
        // Two hours plus one second is just past the 2-hour default ad interval, so one scheduled
        // refresh has run.
        idleFor(2 * 3600_000L + 1_000);
        assertNotNull(NativeAdManager.getInstance().getNativeAd());
        assertNotNull(InnerFullScreenAdController.getInstance(app).getNativeAd().getDuAdData());
        assertNotNull(banner.getDuAdData());

        // Rescheduling rewrites app_config: enabled follows screen_saver, and organic is false
        // after nonOrganic().
        deliver("e3", "{\"screen_saver\":true}");
        AdRefreshScheduler.scheduleAdRefresh();
        assertEquals("{\"enabled\":true,\"organic\":false}", prefs("sweet_candy_sdk").getString("app_config", null));
    }

    @Test
    public void liveAdSwitchConfigEndsProcessOnceAfterLastActivityStops() {
        nonOrganic();
        deliver("dc", "{\"n_org_sw\":true}");
        // Maps "163853" to 4. The live delivery marks the process at once, and the next fill uses
        // channel type 4.
        deliver("e6", "{\"163853\":4}");
        AdTransManager trans = AdTransManager.getInstance();
        assertTrue(trans.isTerminator());
        NativeAdManager.getInstance().fillAd();
        idleFor(1_000);
        assertEquals(4, NativeAdManager.getInstance().getNativeAd().getAdChannelType());

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        idleFor(3_000);
        assertTrue(trans.isTerminator());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        second.pause().stop();
        idleFor(3_000);
        assertFalse(trans.isTerminator());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Clears the killed record so the next check sees only a new kill. With the mark gone,
        // another last stop kills nothing.
        ShadowProcess.clearKilledProcesses();
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        idleFor(3_000);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // next start: the cached value is replayed without marking the process
        prefs("ad_trans_sp").edit().clear().commit();
        ConfigManager.init();
        idle();
        assertEquals("{\"163853\":4}", trans.getTransJson());
        assertFalse(trans.isTerminator());
    }
}
