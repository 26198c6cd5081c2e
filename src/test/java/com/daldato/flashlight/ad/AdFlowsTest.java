/*
 * Robolectric tests for the home screen's three ad placements: the enter ad, the inner full-screen
 * ad and the bottom banner. Each test delivers JSON configs through ConfigDistributor and steps
 * the main looper clock with idle. Where an ad activity is expected, the test takes the intent the
 * app started from started and opens that activity itself. It then checks the shown ad text, the
 * card class chosen for each channel, and the reason codes that TestEvents.values reads from
 * logged events when an ad is held back. setUp delivers an empty TRANS config before every test,
 * so only tests that deliver their own TRANS mapping change it.
 */
package com.daldato.flashlight.ad;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldato.flashlight.FlashLightActivity;
import com.daldato.flashlight.TestEvents;
import com.daldato.flashlight.ad.bottombanner.BottomBannerAMAdCardView;
import com.daldato.flashlight.ad.bottombanner.BottomBannerCardView;
import com.daldato.flashlight.ad.enter.EnterAMAdView;
import com.daldato.flashlight.ad.enter.EnterAdActivity;
import com.daldato.flashlight.ad.enter.EnterAdView;
import com.daldato.flashlight.ad.enter.EnterTBAdView;
import com.daldato.flashlight.ad.enter.NativeAdManager;
import com.daldato.flashlight.ad.innerfullscreen.InnerFullScreenAdActivity;
import com.daldato.flashlight.ad.innerfullscreen.InnerFullScreenAdController;
import com.daldato.flashlight.ad.innerfullscreen.InnerFullScreenCardView;
import com.daldato.flashlight.util.AdPrefs;
import com.duapps.ad.DuMediaView;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.configdistributestrategy.ConfigDistributor;
import com.facebook.ads.AdChoicesView;
import com.flashlight.power.shin.R;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.privacy.checker.PrivacyChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdFlowsTest {
    /**
     * The first four are ids passed to ConfigDistributor.deliver. ON and OFF set org_sw and
     * n_org_sw together. IFA_FREE also sets pro and internal to 0, the values under which the
     * inner ad opens on the first mode tap in innerFullScreenAdOpensOnModeTapAndCloses.
     */
    private static final String IDA = "5c7e36757eaef59b689b09dc", IFA = "5c7e36757eaef59b689b09dd",
            BBA = "5c7e36757eaef59b689b09db", TRANS = "5c7e36757eaef59b689b09e6",
            ON = "{\"org_sw\":true,\"n_org_sw\":true}", OFF = "{\"org_sw\":false,\"n_org_sw\":false}",
            IFA_FREE = "{\"org_sw\":true,\"n_org_sw\":true,\"pro\":0,\"internal\":0}";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true); // running animations must not run the clock on while idling
        // Accepting privacy and granting CAMERA up front lets FlashLightActivity start without the
        // privacy dialog that SettingsTest has to click through on a first start.
        PrivacyChecker.setPrivacyAccepted(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        deliver(TRANS, "{}");
    }

    /** Moves the clock in frame steps, so frames and the tasks queued behind their layout passes run in time. */
    private static void idle(long ms) {
        // The clock advances in steps of at most 16 ms. For example, idle(40) runs steps of 16, 16
        // and 8 ms, and idle(0) runs no step at all.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
        }
        // Runs whatever is already due at the final clock time, which is all that idle(0) does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void deliver(String id, String json) {
        ConfigDistributor.deliver(id, json);
        // Listener work the delivery posts to the main looper runs before the caller goes on.
        idle(0);
    }

    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the tests model being offline; the ida_fr 1, ifa_fr 2 and
        // bba_fr 1 cases rely on it.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static ActivityController<FlashLightActivity> home() {
        ActivityController<FlashLightActivity> home = Robolectric.buildActivity(FlashLightActivity.class).setup();
        // One second of posted work runs, which is less than the roughly three seconds the enter
        // ad waits, so home() alone never reaches the enter ad.
        idle(1000);
        return home;
    }

    /** Resumed but not yet made visible: making the window visible runs the clock on by seconds. */
    private static ActivityController<FlashLightActivity> resumed() {
        return Robolectric.buildActivity(FlashLightActivity.class).create().start().postCreate(null).resume();
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Drains the started activities; the last one of cls, or null. */
    private Intent started(Class<?> cls) {
        Intent found = null;
        // Each call removes one intent from the shared queue, so the loop empties it and a later
        // call sees only activities started afterwards. Intents without a component never match.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                found = i;
            }
        }
        return found;
    }

    private static <T> T find(View view, Class<T> cls) {
        // The search is depth-first in child order and checks a view before its children, so the
        // first match found is returned, which may be the root itself.
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static String text(Activity activity, int id) {
        // Throws a ClassCastException if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String ev(String channel, String action) {
        // Values are compared as whole strings, so this must reproduce the logged JSON exactly:
        // the key order and the absence of spaces matter.
        return "{\"channel\":\"" + channel + "\",\"action\":\"" + action + "\"}";
    }

    @Test
    public void enterAdOpensAboutThreeSecondsAfterStartAndCloses() {
        // The home screen is resumed at time zero, so the two checks below bound the enter ad's
        // start to between 1 and 3.5 seconds.
        deliver(IDA, ON);
        resumed();
        idle(1000);
        assertNull(started(EnterAdActivity.class));
        idle(2500);
        Intent intent = started(EnterAdActivity.class);
        assertNotNull(intent);
        // The ad is read before the activity opens, so the expected texts are those of the ad it
        // binds.
        NativeAd ad = NativeAdManager.getInstance().getNativeAd();
        ActivityController<EnterAdActivity> first = open(EnterAdActivity.class, intent);
        EnterAdActivity enter = first.get();
        assertEquals(ad.getAdTitle(), text(enter, R.id.ad_title));
        assertEquals(ad.getAdBody(), text(enter, R.id.ad_desc));
        assertEquals(ad.getAdCallToAction(), text(enter, R.id.tv_install));
        // Three ways of closing are covered: the close button, a tap on the fragment area around
        // the card, and back.
        enter.findViewById(R.id.close_button).performClick();
        assertTrue(enter.isFinishing());
        EnterAdActivity beside = open(EnterAdActivity.class, intent).get();
        beside.findViewById(R.id.fragment).performClick();
        assertTrue(beside.isFinishing());
        EnterAdActivity back = open(EnterAdActivity.class, intent).get();
        back.onBackPressed();
        assertTrue(back.isFinishing());

        // Once the first showing is destroyed, a fresh EnterAdActivity built from the same intent
        // must finish already in create, and ida_fr 2 must have been logged.
        first.destroy();
        EnterAdActivity empty = Robolectric.buildActivity(EnterAdActivity.class, intent).create().get();
        assertTrue(empty.isFinishing());
        assertTrue(TestEvents.values("ida_f").contains("{\"ida_fr\":2}"));
    }

    @Test
    public void enterAdStaysShutWhenOffOfflineOrTheHomeScreenLeft() {
        // Only an empty TRANS config and no IDA config has been delivered, so the ad stays shut
        // with reason 0.
        home();
        idle(3000);
        assertNull(started(EnterAdActivity.class));
        assertTrue(TestEvents.values("ida_f").contains("{\"ida_fr\":0}"));

        // IDA is on but the network is down, which must give reason 1.
        deliver(IDA, ON);
        network(false);
        home();
        idle(3000);
        assertNull(started(EnterAdActivity.class));
        assertTrue(TestEvents.values("ida_f").contains("{\"ida_fr\":1}"));

        network(true);
        ActivityController<FlashLightActivity> home = resumed();
        // The private handler and runnable are read by reflection. The clock is stepped 10 ms at a
        // time until the runnable leaves the queue, so the ad request has been sent before the
        // pause.
        Handler handler = ReflectionHelpers.getField(home.get(), "handler");
        Runnable enterAd = ReflectionHelpers.getField(home.get(), "enterAdRunnable");
        while (handler.hasCallbacks(enterAd)) {
            idle(10);
        }
        home.pause(); // the enter ad was asked for and answers after this
        idle(1000);
        // The ad did arrive, yet no activity was started, because the home screen had been paused.
        assertNotNull(NativeAdManager.getInstance().getNativeAd());
        assertNull(started(EnterAdActivity.class));
    }

    @Test
    public void innerFullScreenAdOpensOnModeTapAndCloses() {
        deliver(IFA, IFA_FREE);
        // Tapping the warning mode area on a fresh home screen is what triggers the inner ad.
        home().get().findViewById(R.id.area_warning).performClick();
        idle(1000);
        Intent intent = started(InnerFullScreenAdActivity.class);
        assertNotNull(intent);
        InnerFullScreenAdActivity shown = open(InnerFullScreenAdActivity.class, intent).get();
        // The ad is taken from the controller's current native ad before any click, so the
        // expected texts match what the activity shows.
        NativeAd ad = InnerFullScreenAdController.getInstance(app).getNativeAd().getDuAdData();
        assertEquals(ad.getAdTitle(), text(shown, R.id.ad_title));
        assertEquals(ad.getAdCallToAction(), text(shown, R.id.ad_dl));
        shown.findViewById(R.id.ad_close).performClick();
        assertTrue(shown.isFinishing());
        InnerFullScreenAdActivity clicked = open(InnerFullScreenAdActivity.class, intent).get();
        // A tap on the card itself, not only the close button, must finish the activity.
        find(root(clicked), InnerFullScreenCardView.class).performClick();
        assertTrue(clicked.isFinishing());
        ActivityController<InnerFullScreenAdActivity> left = open(InnerFullScreenAdActivity.class, intent);
        // userLeaving sends the user-leave hint, as pressing home would, and the ad must close on
        // it.
        left.userLeaving();
        assertTrue(left.get().isFinishing());
    }

    @Test
    public void innerFullScreenAdRulesBlockWithTheirReasons() {
        // A first install time of now, together with pro 1, is the case expected to be blocked
        // with ifa_fr 4.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis();
        deliver(IFA, "{\"org_sw\":true,\"n_org_sw\":true,\"pro\":1,\"internal\":0}");
        View area = home().get().findViewById(R.id.area_warning);
        area.performClick();
        idle(1000);
        assertNull(started(InnerFullScreenAdActivity.class));
        assertTrue(TestEvents.values("ifa_f").contains("{\"ifa_fr\":4}"));

        deliver(IFA, "{\"org_sw\":true,\"n_org_sw\":true,\"pro\":0,\"internal\":2}");
        area = home().get().findViewById(R.id.area_warning); // its prefetch is blocked but not counted
        assertTrue(TestEvents.values("ifa_f").contains("{\"ifa_fr\":1}"));
        assertEquals(0, AdPrefs.getIfaCount());
        // With internal 2, the first and second taps are blocked and counted as 1 and 2. The third
        // tap opens the ad and resets the count to 0.
        for (int count = 1; count <= 2; count++) {
            area.performClick();
            idle(1000);
            assertNull(started(InnerFullScreenAdActivity.class));
            assertEquals(count, AdPrefs.getIfaCount());
        }
        area.performClick();
        idle(1000);
        assertNotNull(started(InnerFullScreenAdActivity.class));
        assertEquals(0, AdPrefs.getIfaCount());

        // The rules are relaxed again, so the only remaining reason to block is being offline,
        // which is reason 2.
        deliver(IFA, IFA_FREE);
        network(false);
        area.performClick();
        idle(1000);
        assertNull(started(InnerFullScreenAdActivity.class));
        assertTrue(TestEvents.values("ifa_f").contains("{\"ifa_fr\":2}"));
    }

    @Test
    public void bottomBannerShowsInTheHomeScreenOrLogsWhyNot() {
        deliver(BBA, ON);
        FlashLightActivity home = home().get();
        BottomBannerCardView card = find(root(home), BottomBannerCardView.class);
        assertNotNull(card);
        int container = ((View) card.getParent()).getId();
        // The banner may be placed in either container, so both ids are accepted.
        assertTrue(container == R.id.bottom_ad_container || container == R.id.bottom_ad_container_no_need_trans);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The card's private nativeAd is read by reflection so its title can be compared with the
        // shown text.
        NativeAd ad = ReflectionHelpers.getField(card, "nativeAd");
        assertEquals(ad.getAdTitle(), ((TextView) card.findViewById(R.id.ad_title)).getText().toString());

        // Each home() builds a new home screen, so a config change shows on the next screen. OFF
        // must log reason 0, and offline must log reason 1.
        deliver(BBA, OFF);
        assertNull(find(root(home().get()), BottomBannerCardView.class));
        assertTrue(TestEvents.values("bba_f").contains("{\"bba_fr\":0}"));
        deliver(BBA, ON);
        network(false);
        assertNull(find(root(home().get()), BottomBannerCardView.class));
        assertTrue(TestEvents.values("bba_f").contains("{\"bba_fr\":1}"));
    }

    @Test
    public void eachChannelGetsItsCard() {
        deliver(IDA, ON);
        deliver(BBA, ON);
        deliver(IFA, IFA_FREE);
        // Each pair is a channel and an admob flag. The channel is written to the three numeric
        // keys and the flag to the two _admob keys. A flag of 1 expects an app install ad view and
        // 0 a content ad view, but only on channels 4 and 13.
        int[][] cases = {{0, 1}, {2, 1}, {10, 1}, {4, 1}, {4, 0}, {13, 1}, {13, 0}, {18, 1}, {14, 1}, {17, 1}};
        for (int[] c : cases) {
            int ch = c[0];
            deliver(TRANS, String.format("{\"163852\":%1$d,\"163853\":%1$d,\"163854\":%1$d,\"163852_admob\":%2$d,"
                    + "\"163853_admob\":%2$d}", ch, c[1]));
            ActivityController<FlashLightActivity> home = home();
            // Both ad activities are opened with a null intent and show whatever the managers hold
            // after home().
            ActivityController<EnterAdActivity> enter = open(EnterAdActivity.class, null);
            ActivityController<InnerFullScreenAdActivity> inner = open(InnerFullScreenAdActivity.class, null);
            View enterCard = root(enter.get()), banner = root(home.get()), full = root(inner.get());
            // Expected cards by channel: 4 and 13 use the AM card views, 2 and 10 add an
            // AdChoicesView and a visible DuMediaView, 18 uses EnterTBAdView and places its widget
            // in tbw_container, and 14 and 17 finish the inner activity without a card.
            boolean admob = ch == 4 || ch == 13, facebook = ch == 2 || ch == 10;
            Class<?> format = c[1] == 1 ? NativeAppInstallAdView.class : NativeContentAdView.class;
            String msg = "channel " + ch + "/" + c[1];

            Class<?> enterClass = admob ? EnterAMAdView.class : ch == 18 ? EnterTBAdView.class : EnterAdView.class;
            assertNotNull(msg, find(enterCard, enterClass));
            assertEquals(msg, admob, find(enterCard, format) != null);
            assertEquals(msg, facebook, find(enterCard, AdChoicesView.class) != null);
            DuMediaView media = find(enterCard, DuMediaView.class);
            assertEquals(msg, facebook, media != null && media.getVisibility() == View.VISIBLE);
            if (ch == 18) {
                Object widget = NativeAdManager.getInstance().getNativeAd().getRealData();
                assertEquals(msg, R.id.tbw_container, ((View) ((View) widget).getParent()).getId());
            }

            Class<?> bannerClass = admob ? BottomBannerAMAdCardView.class : BottomBannerCardView.class;
            assertNotNull(msg, find(banner, bannerClass));
            assertEquals(msg, admob, find(banner, format) != null);
            assertEquals(msg, facebook, find(banner, AdChoicesView.class) != null);

            boolean noView = ch == 14 || ch == 17;
            assertEquals(msg, noView, inner.get().isFinishing());
            assertEquals(msg, noView, find(full, InnerFullScreenCardView.class) == null);
            assertEquals(msg, facebook, find(full, AdChoicesView.class) != null);
            // The expected ifa_s channel label is derived from the channel. For example, 13 gives
            // "adx", 10 gives "facebook1", 0 gives "dl" and 14 gives "channel14".
            assertTrue(msg, TestEvents.values("ifa_s").contains(ev(noView ? "channel" + ch : ch == 18 ? "taboola"
                    : admob ? (ch == 4 ? "admob" : "adx") : facebook ? (ch == 2 ? "facebook" : "facebook1") : "dl",
                    "show")));
            // Every round's activities are destroyed, so the next round builds a fresh home screen
            // and fresh ad activities.
            enter.destroy();
            inner.destroy();
            home.pause().stop().destroy();
        }
    }

    @Test
    public void showAndClickEventsCarryTheChannel() {
        deliver(IDA, ON);
        deliver(BBA, ON);
        deliver(IFA, IFA_FREE);
        // The assertions below tie the keys to placements: the enter ad logs facebook from 163853
        // set to 2, the inner ad logs facebook1 from 163854 set to 10, and the banner logs admob
        // from 163852 set to 4.
        deliver(TRANS, "{\"163853\":2,\"163854\":10,\"163852\":4}");
        FlashLightActivity home = home().get();
        open(EnterAdActivity.class, null).get().findViewById(R.id.tv_install).performClick();
        open(InnerFullScreenAdActivity.class, null).get().findViewById(R.id.ad_dl).performClick();
        find(root(home), BottomBannerAMAdCardView.class).performClick();

        List<String> ida = TestEvents.values("ida_s"), ifa = TestEvents.values("ifa_s"), bba = TestEvents.values("bba_s");
        assertTrue(ida.contains(ev("facebook", "show")) && ida.contains(ev("facebook", "click")));
        assertTrue(ifa.contains(ev("facebook1", "show")) && ifa.contains(ev("facebook1", "click")));
        assertTrue(bba.contains(ev("admob", "show")) && bba.contains(ev("admob", "click")));
        // Any of the clicks above must have stored a last click time.
        assertTrue(AdPrefs.getLastClickTime(app) > 0);
    }
}
