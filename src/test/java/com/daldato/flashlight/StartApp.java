/*
 * Hosts a whole run of the app inside one Robolectric test and acts in place of the system for it.
 * A stack of activity controllers stands for the task, and the paused and stopped sets ensure each
 * lifecycle call runs once, in Android's order. act turns one step into input, settle lets four
 * seconds pass while retiring finished activities and opening the ones started, and show reports
 * the resulting screen. The asking field holds the activity waiting on a permission answer, and
 * away marks the app as sent to the background.
 */
package com.daldato.flashlight;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.duapps.configdistributestrategy.ConfigDistributor;
import com.ftes.emergency.UpdateManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, with Robolectric as its host: creates the manifest's application,
 * hands it the remote config (-Dconfig=FILE, a JSON object of config id to value) and the newest
 * version (-Dupdate=N) as those services would, launches the launcher activity and prints the
 * visible view tree, the torch and a toast, and writes a picture of the screen. -Dclicks=a,b,...
 * runs in order: a view id is tapped (on the dialog that shows, else on the top activity), id=text
 * types into that view, allow/deny answer the app's last permission request, back, home, and
 * launch (the launcher icon). Each step waits 4 s; an activity the app starts is started as Android
 * would, the screen as it stood first shown.
 * Run: mvn -B -q test -Dtest=StartApp -Dclicks=privacy_agree,allow
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FlashlightApp.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The app's task, bottom first. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * These sets mirror the lifecycle state of each activity, so pause, stop and resume can be
     * called freely without sending a controller the same transition twice.
     */
    private final Set<Activity> paused = new HashSet<>(), stopped = new HashSet<>();
    /**
     * This is the activity whose permission request is still unanswered, and it stays paused until
     * allow or deny.
     */
    private Activity asking;
    /**
     * While away is set, screens are neither printed nor pictured and finishing activities do not
     * resume the one below; killed makes the process-kill notice print only once.
     */
    private boolean away, killed;
    /**
     * step numbers the printed screens and the picture files; toasts counts the toasts already
     * reported, so each is printed once.
     */
    private int step, toasts;

    @Test
    public void start() throws Exception {
        // With the choreographer paused, frames advance only with the looper clock, which settle
        // moves 16 ms at a time.
        ShadowChoreographer.setPaused(true);
        String config = System.getProperty("config");
        if (config != null) {
            JSONObject values = new JSONObject(new String(Files.readAllBytes(Paths.get(config)), "UTF-8"));
            for (Iterator<String> ids = values.keys(); ids.hasNext(); ) {
                String id = ids.next();
                // Each value is passed as a string, so numbers and booleans arrive as their text,
                // and nested objects or arrays as JSON text.
                ConfigDistributor.deliver(id, String.valueOf(values.get(id)));
            }
        }
        if (System.getProperty("update") != null) {
            UpdateManager.getInstance().onUpdateInfo(Integer.getInteger("update"));
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launcher);
        settle("start");
        // Empty entries are skipped, so an unset property or a list like "a,,b" adds no steps.
        for (String click : System.getProperty("clicks", "").split(",")) {
            if (!click.trim().isEmpty()) {
                act(click.trim(), launcher);
                settle(click.trim());
            }
        }
    }

    private void act(String click, Intent launcher) throws Exception {
        ActivityController<? extends Activity> top = top();
        if (click.equals("allow") || click.equals("deny")) {
            if (asking == null) {
                throw new IllegalStateException("The app asks for no permission");
            }
            ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
            // A new int array is all zeros, which equals PERMISSION_GRANTED, so allow needs no
            // fill and only deny writes denials.
            int[] results = new int[request.requestedPermissions.length];
            if (click.equals("allow")) {
                // The app's permission state is changed as well, so later permission checks agree
                // with the answer the activity receives.
                shadowOf(app).grantPermissions(request.requestedPermissions);
            } else {
                shadowOf(app).denyPermissions(request.requestedPermissions);
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            asking = null;
            // settle paused the activity when the request appeared, and the answer brings it back
            // to the front.
            resume(top);
        } else if (click.equals("back")) {
            if (dialog() != null) {
                // back goes to the showing dialog first, as on a device, and reaches the activity
                // only when no dialog belongs to it.
                dialog().onBackPressed();
            } else {
                top.get().onBackPressed();
            }
        } else if (click.equals("home")) {
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
            // The broadcast is processed before the lifecycle moves, so receivers see the home key
            // while the activity is still in the foreground.
            shadowOf(Looper.getMainLooper()).idle();
            if (top != null && !paused.contains(top.get())) {
                // onUserLeaveHint comes only from a resumed activity, which is the case when the
                // home key is pressed.
                top.userLeaving();
            }
            for (ActivityController<? extends Activity> c : stack) {
                stop(c);
            }
            away = true;
        } else if (click.equals("launch")) {
            // With no activities left the launcher starts a fresh one; otherwise the existing task
            // comes back, and only a launcher activity on top gets the new intent.
            away = false;
            if (top == null) {
                open(launcher);
                return;
            }
            pause(top);
            if (top.get().getClass().getName().equals(launcher.getComponent().getClassName())) {
                top.newIntent(launcher);
            }
            resume(top);
        } else {
            // The split is limited to two parts, so typed text may contain "=": "name=a=b" types
            // "a=b" into the view named name.
            String[] typed = click.split("=", 2);
            View target = screen().findViewById(app.getResources().getIdentifier(typed[0], "id", app.getPackageName()));
            if (target == null) {
                // An id name that no view on the current screen carries stops the run, rather than
                // silently skipping the step.
                throw new IllegalArgumentException("No view with id " + typed[0] + " on the screen");
            }
            if (typed.length > 1) {
                ((TextView) target).setText(typed[1]);
            } else {
                target.performClick();
            }
        }
    }

    /** Waits 4 s a frame at a time, closing the activities that finished and starting the ones asked for. */
    private void settle(String what) throws Exception {
        // t runs from 0 to 4000 in steps of 16, which is 251 passes of 16 ms, about 4 s of app
        // time.
        for (int t = 0; t <= 4000; t += 16) {
            // A finished activity is paused, the one below resumes, and only then is the finished
            // one stopped and destroyed, in Android's order; the one below stays stopped while the
            // app is away.
            while (top() != null && top().get().isFinishing()) {
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                pause(done);
                if (top() != null && !away) {
                    resume(top());
                }
                stop(done);
                done.destroy();
            }
            List<Intent> started = new ArrayList<>();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Adding each intent at the front reverses the order in which
                // getNextStartedActivity hands them out.
                started.add(0, next);
            }
            for (Intent next : started) {
                if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                    // A permission request shows up as a started activity; the requesting activity
                    // is paused behind the system prompt until allow or deny answers it.
                    asking = top().get();
                    pause(top());
                } else if (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName())) {
                    System.out.println("Started outside the app: " + next);
                } else {
                    // A start after time has passed is a separate screen: the current one is shown
                    // first under the step's name, and the new one is named after the started
                    // class, so "com.a.B" gives "the app starts B".
                    if (t > 0) {
                        show(what);
                        what = "the app starts " + next.getComponent().getClassName().replaceAll(".*\\.", "");
                    }
                    open(next);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // The screen is reported once the 4 s have passed, so each step ends with one report.
        show(what);
    }

    private void open(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> below = top();
        if (below != null) {
            // The activity below is paused before the new one is created, as Android pauses the
            // old activity before it starts the next.
            pause(below);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create through resume and visible() attaches the window, so the new
        // activity can be drawn and tapped.
        ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent).setup().visible();
        stack.add(next);
        // A translucent activity leaves the one below visible, so that one is only paused, not
        // stopped.
        if (below != null && !translucent(next.get())) {
            stop(below);
        }
    }

    /** The activity in front, null when the app is closed. */
    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private void pause(ActivityController<? extends Activity> c) {
        // The set's add returns false for an activity that is already paused, so the controller's
        // pause runs only once.
        if (paused.add(c.get())) {
            c.pause();
        }
    }

    private void stop(ActivityController<? extends Activity> c) {
        // stop always pauses first, which keeps pause before stop even for an activity that was
        // still resumed.
        pause(c);
        if (stopped.add(c.get())) {
            c.stop();
        }
    }

    private void resume(ActivityController<? extends Activity> c) {
        // restart goes before resume, and only for an activity that was stopped; one that was only
        // paused just resumes.
        if (stopped.remove(c.get())) {
            c.restart();
        }
        if (paused.remove(c.get())) {
            c.resume();
        }
    }

    private static boolean translucent(Activity activity) {
        // The flag comes from the activity's theme and counts as false when the theme does not set
        // it.
        return activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent}).getBoolean(0, false);
    }

    /** The dialog that shows over the activity in front. */
    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        // A dialog's context can wrap its activity in one or more ContextWrapper layers, so they
        // are unwrapped until an activity, or a context that wraps nothing, is reached.
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        // Only a showing dialog owned by the front activity counts; a dialog left over from an
        // activity below is ignored.
        return dialog != null && dialog.isShowing() && top() != null && owner == top().get() ? dialog : null;
    }

    private View screen() {
        Dialog dialog = dialog();
        // Taps and the printed tree go to the dialog when one shows, because it covers the
        // activity beneath.
        return dialog != null ? dialog.getWindow().getDecorView() : top().get().getWindow().getDecorView();
    }

    private void show(String what) throws Exception {
        Dialog dialog = dialog();
        Activity top = top() == null ? null : top().get();
        // The header reads like "== 0: start -> FlashLightActivity", with the background and
        // dialog notes added only when they apply.
        System.out.println("== " + step + ": " + what + " -> " + (top == null ? "the app is closed"
                : top.getClass().getSimpleName() + (away ? " in the background" : "")
                + (dialog != null ? " with " + dialog.getClass().getSimpleName() : "")));
        if (asking != null) {
            System.out.println("The system asks to allow " + Arrays.toString(shadowOf(asking).getLastRequestedPermission()
                    .requestedPermissions) + " (allow or deny)");
        }
        if (top != null && !away) {
            print(screen(), "");
        }
        System.out.println("torch: " + torch());
        // Only a toast shown since the last report is printed, as the shadow keeps a running
        // count.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            Toast toast = ShadowToast.getLatestToast();
            String text = ShadowToast.getTextOfLatestToast();
            // A toast with a custom view has no plain text, so the text of the views inside it is
            // collected instead.
            System.out.println("toast: " + (text != null ? text : texts(toast.getView())));
        }
        // The kill is recorded by the shadow instead of ending the JVM, so the run continues after
        // it and the notice prints once.
        if (!killed && ShadowProcess.wasKilled(Process.myPid())) {
            killed = true;
            System.out.println("The app killed its process; the host goes on in it");
        }
        if (top != null && !away) {
            picture(dialog);
        }
        step++;
    }

    /** The flash mode of the camera the home screen holds. */
    private String torch() {
        for (ActivityController<? extends Activity> c : stack) {
            // Only FlashLightActivity instances are checked, and the first one holding an
            // unreleased camera decides the result.
            Camera camera = c.get() instanceof FlashLightActivity ? ReflectionHelpers.<Camera>getField(c.get(), "camera") : null;
            if (camera != null && !shadowOf(camera).isReleased()) {
                String mode = camera.getParameters().getFlashMode();
                return (Camera.Parameters.FLASH_MODE_TORCH.equals(mode) ? "lit" : "dark") + " (flash mode " + mode + ")";
            }
        }
        return "dark (no camera held)";
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        // Text is gathered depth-first and joined without separators; a view that is neither text
        // nor a group contributes nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The top activity over those it lets show through, and the dialog over it. */
    private void picture(Dialog dialog) throws Exception {
        int from = stack.size() - 1;
        // The walk stops at the first activity that is not translucent, so everything drawn above
        // it shows through; the bottom activity is always drawn.
        while (from > 0 && translucent(stack.get(from).get())) {
            from--;
        }
        View decor = top().get().getWindow().getDecorView();
        // The bitmap takes the size of the front window; at 360dp wide with xhdpi density that is
        // 720 px.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = from; i < stack.size(); i++) {
            stack.get(i).get().getWindow().getDecorView().draw(canvas);
        }
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            // The dialog is laid out at nine tenths of the screen width and at most its height, so
            // a 720 px screen gives a 648 px wide dialog.
            top.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.AT_MOST));
            top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
            // A shade colour is painted over the activities before the dialog is drawn over them.
            canvas.drawColor(0x99000000);
            // The translation centres the dialog: with 720 and 648 px widths it moves right by 36
            // px, and vertically it centres the same way.
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // The path is relative to the working directory, and a file with the same step number from
        // an earlier run is overwritten.
        File file = new File("target/screens/step-" + step + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }

    private void print(View view, String indent) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // entirely.
        if (!view.isShown()) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Ids are printed by their resource name, and views without an id get no "#" part.
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id made at run time has no name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level adds two spaces of indent, so the output mirrors the nesting of the
                // view tree.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
