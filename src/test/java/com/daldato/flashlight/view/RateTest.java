/*
 * Drives the rate dialog that FlashLightActivity shows on back press. The choreographer is paused,
 * so animation frames advance only as the tests step the main looper, which frames() does in 16 ms
 * slices. Each test opens the dialog through a fresh activity and checks one path: the hand hint
 * sweeping the stars, which star or button leads to the store or to FeedbackActivity, the
 * rate-guide-done flag that stops further dialogs, the recommend window shown over the store, the
 * reported event codes, right-to-left order, and the feedback send button.
 */
package com.daldato.flashlight.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.daldato.flashlight.FeedbackActivity;
import com.daldato.flashlight.FlashLightActivity;
import com.daldato.flashlight.TestEvents;
import com.daldato.flashlight.util.AdPrefs;
import com.flashlight.power.shin.R;
import com.privacy.checker.PrivacyChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RateTest {
    /**
     * Star ids in order 1 to 5, so index i is star i+1.
     */
    private static final int[] STARS = {R.id.star_1, R.id.star_2, R.id.star_3, R.id.star_4, R.id.star_5};
    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();
    private FlashLightActivity home;

    @Before
    public void setUp() {
        PrivacyChecker.setPrivacyAccepted(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With frames paused, animations move only when the looper clock does, which lets the
        // checks sample them at set times.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private static void idle(long ms) {
        // Runs the tasks already due, then advances the clock by ms. idle(0) only runs what is
        // due.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper for ms a frame at a time, so animations see every frame. */
    private static void frames(long ms) {
        // Steps by 16 ms while t < ms, so frames(150) runs ten steps, 160 ms in all.
        for (long t = 0; t < ms; t += 16) {
            idle(16);
        }
    }

    /** The last activity started since the previous call. */
    private Intent started() {
        Intent last = null;
        // Drains the queue of started activities and returns the last one, or null if there is
        // none. open() calls it to discard the intents from activity setup.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    private RateDialog open() {
        home = Robolectric.buildActivity(FlashLightActivity.class).setup().get();
        started();
        // The first back press is expected to show the dialog instead of finishing the activity.
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RateDialog);
        assertTrue(dialog.isShowing());
        assertFalse(home.isFinishing());
        return (RateDialog) dialog;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle(0);
    }

    private void installStore() {
        // Registers a store activity that handles VIEW intents on market: URIs, so the rate intent
        // resolves. Tests without it get the not-found toast.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Details");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    private View recommendWindow() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Searches the views added to the window manager for the one holding the rate card.
        // Returns null once it is removed.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.rate_bottom_card) != null) {
                return view;
            }
        }
        return null;
    }

    private static void assertMarket(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.android.vending", intent.getPackage());
        assertEquals("market://details?id=com.flashlight.power.shin", intent.getDataString());
    }

    @Test
    public void backShowsDialogOnceWithHintOverStarsAndLeavesOnceGuideDone() {
        RateDialog dialog = open();
        ViewGroup container = dialog.findViewById(R.id.rate_container);
        View hand = container.getChildAt(container.getChildCount() - 1);
        frames(150);
        assertEquals(View.VISIBLE, hand.getVisibility());
        // After 160 ms star_1 is fading in while star_5 is still transparent, so the sweep starts
        // on the left.
        assertTrue(dialog.findViewById(R.id.star_1).getAlpha() > 0);
        assertEquals(0f, dialog.findViewById(R.id.star_5).getAlpha(), 0f);
        // After another 2112 ms (132 steps) the hand is gone and every star is nearly opaque.
        frames(2100);
        assertEquals(View.GONE, hand.getVisibility());
        for (int id : STARS) {
            assertTrue(dialog.findViewById(id).getAlpha() > 0.8f);
        }
        click(dialog, R.id.fl_rate_dialog_close);
        // After the close, a second back press on the same activity finishes it, so the dialog
        // shows only once per activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());

        AdPrefs.setRateGuideDone(true);
        FlashLightActivity other = Robolectric.buildActivity(FlashLightActivity.class).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
        // With the guide done, back finishes at once and no new dialog was shown.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void fifthStarOrRateButtonOpensStoreWithRecommendWindow() {
        installStore();
        ShadowSettings.setCanDrawOverlays(true);
        RateDialog dialog = open();
        click(dialog, R.id.star_5);
        assertMarket(started());
        assertFalse(dialog.isShowing());
        assertTrue(AdPrefs.isRateGuideDone());
        // The window is added within 500 ms of the click, not at the click itself. It is still
        // shown at 4.3 s and gone by 4.6 s, and show is reported once.
        assertNull(recommendWindow());
        idle(500);
        assertNotNull(recommendWindow());
        assertEquals(Arrays.asList("{\"show\":1}"), TestEvents.values("gpg_k"));
        idle(3800);
        assertNotNull(recommendWindow());
        idle(300);
        assertNull(recommendWindow());

        // Shown again after the auto-hide, and once more while it shows: Home still hides it.
        AdPrefs.setRateGuideDone(false);
        dialog = open();
        click(dialog, R.id.fl_rate_dialog_btn);
        assertMarket(started());
        idle(500);
        assertNotNull(recommendWindow());
        // Called while the window already shows. The home-key close broadcast still removes it
        // within 100 ms.
        RateRecommendWindow.getInstance().show();
        idle(500);
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle(100);
        assertNull(recommendWindow());
        idle(4000);
    }

    @Test
    public void lowStarsAndFeedbackLinkOpenFeedbackAndMarkGuideDone() {
        int[] ids = {R.id.star_1, R.id.star_2, R.id.star_3, R.id.star_4, R.id.fl_rate_dialog_feedback};
        for (int k = 0; k < ids.length; k++) {
            // Each round resets the flag, because every path here sets it and open() needs it
            // unset.
            AdPrefs.setRateGuideDone(false);
            RateDialog dialog = open();
            click(dialog, ids[k]);
            assertEquals(FeedbackActivity.class.getName(), started().getComponent().getClassName());
            assertFalse(dialog.isShowing());
            assertTrue(AdPrefs.isRateGuideDone());
            // k < 4 skips the star check for the feedback link. For star k+1, stars 1 to k+1 are
            // filled, so star_3 (k = 2) fills stars 1 to 3 and leaves 4 and 5 unchecked.
            for (int i = 0; k < 4 && i < STARS.length; i++) {
                ImageView star = dialog.findViewById(STARS[i]);
                assertEquals(i <= k ? R.drawable.fl_rate_star : R.drawable.fl_rate_star_uncheck,
                        shadowOf(star.getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void closeBackFeedbackAndRateDismissAndReportTheirCodes() {
        // Makes starting an unresolvable activity fail. No store is installed here, so the rate
        // button ends with the not-found toast.
        shadowOf(app).checkActivities(true);
        RateDialog dialog = open();
        click(dialog, R.id.fl_rate_dialog_close);
        assertFalse(dialog.isShowing());
        dialog = open();
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        // Close and back leave the guide undone, so the dialog still opens. The feedback link sets
        // it, hence the reset before the rate button.
        click(open(), R.id.fl_rate_dialog_feedback);
        AdPrefs.setRateGuideDone(false);
        dialog = open();
        click(dialog, R.id.fl_rate_dialog_btn);
        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.cooler_mark_dialog_market_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(AdPrefs.isRateGuideDone());
        // Codes 0 to 3 follow the order of the close, back, feedback and rate actions above.
        assertEquals(Arrays.asList("{\"action\":0}", "{\"action\":1}", "{\"action\":2}", "{\"action\":3}"),
                TestEvents.values("rck"));
    }

    @Test
    public void rightToLeftStarsRunTheOtherWayAndCountFollows() {
        // Arabic makes the layout right to left, so the sweep starts at star_5.
        Locale.setDefault(new Locale("ar"));
        RateDialog dialog = open();
        frames(150);
        assertTrue(dialog.findViewById(R.id.star_5).getAlpha() > 0);
        assertEquals(0f, dialog.findViewById(R.id.star_1).getAlpha(), 0f);
        // Here the leftmost star_1 counts as five stars: it opens the store and fills every star.
        click(dialog, R.id.star_1);
        assertMarket(started());
        for (int id : STARS) {
            ImageView star = dialog.findViewById(id);
            assertEquals(R.drawable.fl_rate_star, shadowOf(star.getDrawable()).getCreatedFromResId());
        }
        AdPrefs.setRateGuideDone(false);
        dialog = open();
        // star_4 counts as a low rating here: it opens feedback and leaves star_3, to its left,
        // unchecked.
        click(dialog, R.id.star_4);
        assertEquals(FeedbackActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(R.drawable.fl_rate_star_uncheck,
                shadowOf(((ImageView) dialog.findViewById(R.id.star_3)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void feedbackSendsTypedTextAndClosesButNotEmptyText() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Sending with empty text neither finishes the activity nor records a feedback event.
        feedback.findViewById(R.id.feedback_send).performClick();
        assertFalse(feedback.isFinishing());
        assertTrue(TestEvents.values("feedback").isEmpty());
        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("Brighter please");
        feedback.findViewById(R.id.feedback_send).performClick();
        assertTrue(feedback.isFinishing());
        assertEquals(Arrays.asList("Brighter please"), TestEvents.values("feedback"));
    }
}
