/*
 * Robolectric tests for the settings screens reached from the home screen. Each test enters
 * through settings(), which starts FlashLightActivity, accepts the privacy dialog when needed,
 * taps btn_setting and builds SettingsActivity from the intent that tap started. Rows are checked
 * for visibility against remote configs delivered through ConfigDistributor or version numbers
 * given to UpdateManager. The screens opened from these rows are checked to store their switches
 * through FlashlightConfig and the other managers' getters. Changed state is observed through
 * those getters, view visibility, drawable resource ids, broadcasts and the events TestEvents
 * reads.
 */
package com.daldato.flashlight.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldato.flashlight.AboutActivity;
import com.daldato.flashlight.FlFloatSearchSettingsActivity;
import com.daldato.flashlight.FlashLightActivity;
import com.daldato.flashlight.FlashlightConfig;
import com.daldato.flashlight.LockScreenSettingActivity;
import com.daldato.flashlight.SwipeSettingActivity;
import com.daldato.flashlight.TestEvents;
import com.daldato.lazyswipe.SwipeManager;
import com.duapps.configdistributestrategy.ConfigDistributor;
import com.duapps.search.internal.util.SearchHelper;
import com.flashlight.power.shin.R;
import com.ftes.emergency.UpdateManager;
import com.privacy.checker.PrivacyChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * This config id carries both the swipe_entry and the screen_saver keys used below.
     */
    private static final String OTHER_CONFIG = "5c7e36757eaef59b689b09e3";
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<SettingsActivity> settings() {
        // This is read before the home screen starts, because starting it is what shows the
        // privacy dialog on a first start.
        boolean firstStart = !PrivacyChecker.isPrivacyAccepted(app);
        FlashLightActivity home = Robolectric.buildActivity(FlashLightActivity.class).setup().get();
        if (firstStart) {
            ShadowDialog.getLatestDialog().findViewById(R.id.privacy_agree).performClick();
        }
        // Empties the started-activity queue, so the next intent read is the one from the
        // btn_setting tap.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        home.findViewById(R.id.btn_setting).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The activity is built from the started intent, so any extras the home screen set reach
        // it.
        return Robolectric.buildActivity(SettingsActivity.class, next).setup();
    }

    private <T extends Activity> T open(Activity from, int rowId, Class<T> cls) {
        // Taps the row, checks that the started intent targets cls, and builds that screen from
        // it.
        from.findViewById(rowId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    private static boolean checked(Activity a, int rowId) {
        // Each preference row has its own dx_pref_checkbox, so the lookup starts from the row's
        // id.
        return ((CheckBox) a.findViewById(rowId).findViewById(R.id.dx_pref_checkbox)).isChecked();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int icon(Activity a, int id) {
        // Icons are compared by the resource id their drawable was created from, not by the
        // pixels.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void deliver(String id, String json) {
        ConfigDistributor.deliver(id, json);
        // Listeners posted by the delivery run before the next settings() reads the rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void modeSummaryFollowsStoredModeAndSoundSwitchStores() {
        ActivityController<SettingsActivity> c = settings();
        SettingsActivity s = c.get();
        // sdk 35 always reports a flash, so both panels show
        assertTrue(shown(s, R.id.settings_torch_panel) && shown(s, R.id.add_to_desktop_panel));
        int[] names = {R.string.mode_torch, R.string.mode_screen, R.string.mode_strobe, R.string.mode_warning,
                R.string.mode_police};
        // Each stored mode must show its name after a pause and resume. For example, mode 2 must
        // show mode_strobe.
        for (int mode = 4; mode >= 0; mode--) {
            FlashlightConfig.setDefaultMode(s, mode);
            c.pause().resume();
            TextView summary = (TextView) s.findViewById(R.id.pref_default_mode).findViewById(R.id.dx_pref_summary);
            assertEquals(s.getString(names[mode]), summary.getText().toString());
        }
        // Sound starts on; one tap on the row must clear the checkbox and store sound off.
        assertTrue(checked(s, R.id.pref_sound));
        s.findViewById(R.id.pref_sound).performClick();
        assertFalse(checked(s, R.id.pref_sound));
        assertFalse(FlashlightConfig.isSoundOn(s));
    }

    @Test
    public void defaultModeScreenMarksStoresAndLocksWithAutoLaunch() {
        SelectDefaultModeActivity m = open(settings().get(), R.id.pref_default_mode, SelectDefaultModeActivity.class);
        // On opening, LED is marked as the selected mode.
        assertEquals(R.drawable.sub_selected, icon(m, R.id.sub_led_select));
        m.findViewById(R.id.sub_screen).performClick();
        assertEquals(1, FlashlightConfig.getDefaultMode(m));
        assertEquals(R.drawable.sub_unselected, icon(m, R.id.sub_led_select));
        assertEquals(R.drawable.sub_selected, icon(m, R.id.sub_screen_select));

        // Turning auto launch off must store the light as not on by default, make both mode rows
        // unclickable, clear the mark and grey both texts.
        m.findViewById(R.id.auto_launch).performClick();
        assertFalse(FlashlightConfig.isLightDefaultOn(m));
        assertFalse(m.findViewById(R.id.sub_led).isClickable() || m.findViewById(R.id.sub_screen).isClickable());
        assertEquals(R.drawable.sub_unselected, icon(m, R.id.sub_screen_select));
        int grey = m.getResources().getColor(R.color.fl_setting_text_color_disable);
        assertEquals(grey, ((TextView) m.findViewById(R.id.sub_led_text)).getCurrentTextColor());
        assertEquals(grey, ((TextView) m.findViewById(R.id.sub_screen_text)).getCurrentTextColor());

        // A second tap restores auto launch and marks the screen mode again, which was stored
        // before the lock.
        m.findViewById(R.id.auto_launch).performClick();
        assertTrue(FlashlightConfig.isLightDefaultOn(m) && m.findViewById(R.id.sub_led).isClickable());
        assertEquals(R.drawable.sub_selected, icon(m, R.id.sub_screen_select));
        assertEquals(R.drawable.sub_unselected, icon(m, R.id.sub_led_select));

        assertTrue(checked(m, R.id.background_flashlight));
        m.findViewById(R.id.background_flashlight).performClick();
        assertFalse(FlashlightConfig.isBackgroundFlashlight(m));
        // The two auto_launch taps must give exactly two auto_on events.
        assertEquals(2, TestEvents.values("auto_on").size());
    }

    @Test
    public void addToDesktopBroadcastsShortcut() {
        settings().get().findViewById(R.id.add_to_desktop).performClick();
        // Takes the last broadcast sent, which must be the launcher's shortcut request with the
        // app name, the home activity and the launcher icon.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.getAction());
        assertEquals(app.getString(R.string.app_name), sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(FlashLightActivity.class.getName(), target.getComponent().getClassName());
        Intent.ShortcutIconResource icon = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(app.getResources().getResourceName(R.mipmap.ic_launcher), icon.resourceName);
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity a = open(settings().get(), R.id.about, AboutActivity.class);
        assertEquals(app.getString(R.string.app_name), ((TextView) a.findViewById(R.id.about_app_name)).getText().toString());
        // Only the "1.0" part of the version text is checked.
        assertTrue(((TextView) a.findViewById(R.id.about_version)).getText().toString().contains("1.0"));
    }

    @Test
    public void swipeRowNeedsSdkAndEntryAndItsScreenStoresTheSwitch() {
        // The swipe row stays hidden until the four organ switches are delivered and swipe_entry
        // is true; false alone keeps it hidden.
        assertFalse(shown(settings().get(), R.id.swipe_area));
        deliver("5c7e36757eaef59b689b09e2", "{\"organ_switch\":true,\"not_organ_switch\":true,"
                + "\"organ_switch_new\":true,\"not_organ_switch_new\":true}");
        deliver(OTHER_CONFIG, "{\"swipe_entry\":false}");
        assertFalse(shown(settings().get(), R.id.swipe_area));
        deliver(OTHER_CONFIG, "{\"swipe_entry\":true}");
        ActivityController<SettingsActivity> c = settings();
        assertTrue(shown(c.get(), R.id.swipe_area));
        assertFalse(checked(c.get(), R.id.pref_swipe));
        SwipeSettingActivity sw = open(c.get(), R.id.pref_swipe, SwipeSettingActivity.class);
        sw.findViewById(R.id.swipe_switch).performClick();
        // One tap on the switch must turn swipe on both in FlashlightConfig and in SwipeManager.
        assertTrue(FlashlightConfig.isSwipeOn(sw) && SwipeManager.getInstance().isSwipeEnabled());
        // The row's checkbox must follow the stored switch after a pause and resume.
        c.pause().resume();
        assertTrue(checked(c.get(), R.id.pref_swipe));
    }

    @Test
    public void floatSearchRowFollowsSupportAndOpensItsScreen() {
        SettingsActivity s = settings().get();
        // Both the float search row and its divider stay hidden until float_search is delivered as
        // true.
        assertFalse(shown(s, R.id.pref_float_search) || shown(s, R.id.pref_float_search_div));
        deliver("5c7e36757eaef59b689b09e0", "{\"float_search\":true}");
        s = settings().get();
        assertTrue(shown(s, R.id.pref_float_search));
        FlFloatSearchSettingsActivity f = open(s, R.id.pref_float_search, FlFloatSearchSettingsActivity.class);
        f.findViewById(R.id.float_search_switch).performClick();
        assertTrue(SearchHelper.isFloatSearchOn(f));
    }

    @Test
    public void screenSaverRowFollowsRemoteConfigAndItsScreenStoresTheSwitch() {
        deliver(OTHER_CONFIG, "{\"screen_saver\":false}");
        SettingsActivity s = settings().get();
        // The screen saver row and its divider follow the screen_saver key of the other config.
        assertFalse(shown(s, R.id.screen_saver_view) || shown(s, R.id.screen_saver_view_div));
        deliver(OTHER_CONFIG, "{\"screen_saver\":true}");
        s = settings().get();
        assertTrue(shown(s, R.id.screen_saver_view));
        LockScreenSettingActivity l = open(s, R.id.screen_saver_view, LockScreenSettingActivity.class);
        l.findViewById(R.id.lockscreen_switch).performClick();
        assertTrue(FlashlightConfig.isLockscreenSwitchOn(l));
    }

    @Test
    public void updateRowShowsOnlyForNewerVersionAndOpensStorePage() throws Exception {
        int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // An offered version equal to the installed one must keep the update row hidden; only
        // installed + 1 shows it.
        UpdateManager.getInstance().onUpdateInfo(installed);
        assertFalse(shown(settings().get(), R.id.update_area));
        UpdateManager.getInstance().onUpdateInfo(installed + 1);
        SettingsActivity s = settings().get();
        assertTrue(shown(s, R.id.update_area));
        s.findViewById(R.id.update).performClick();
        // The tap must open the market details page for this package.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void titleBarLogoClosesEachScreen() {
        // Every screen is built without an intent, and the logo inside its titlebar must finish
        // it.
        Class<?>[] screens = {SettingsActivity.class, SelectDefaultModeActivity.class, AboutActivity.class,
                SwipeSettingActivity.class, LockScreenSettingActivity.class, FlFloatSearchSettingsActivity.class};
        for (Class<?> cls : screens) {
            @SuppressWarnings("unchecked")
            Activity a = Robolectric.buildActivity((Class<Activity>) cls).setup().get();
            a.findViewById(R.id.titlebar).findViewById(R.id.logo).performClick();
            assertTrue(cls.getSimpleName(), a.isFinishing());
        }
    }
}
