package com.daldato.flashlight;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, with Robolectric as its host: creates the manifest's application,
 * launches the launcher activity, prints the visible view tree and writes a picture of the screen.
 * The ids in -Dclicks=id1,id2 are tapped in order, on the dialog that shows if one does, else on the
 * top activity; the tree and a picture follow each tap.
 * Run: mvn -B -q test -Dtest=StartApp -Dclicks=privacy_agree
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FlashlightApp.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private Activity activity;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show(0, "start");
        String[] clicks = System.getProperty("clicks", "").split(",");
        for (int i = 0; i < clicks.length; i++) {
            String id = clicks[i].trim();
            if (id.isEmpty()) {
                continue;
            }
            View target = screen().findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
            if (target == null) {
                throw new IllegalArgumentException("No view with id " + id + " on the screen");
            }
            target.performClick();
            idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && app.getPackageName().equals(next.getComponent().getPackageName())) {
                launch(next);
            } else if (next != null) {
                System.out.println("Started outside the app: " + next);
            }
            show(i + 1, "tap " + id);
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View screen() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private void show(int step, String what) throws Exception {
        Dialog dialog = dialog();
        System.out.println("== " + step + ": " + what + " -> " + activity.getClass().getSimpleName()
                + (dialog != null ? " with " + dialog.getClass().getSimpleName() : ""));
        print(screen(), "");
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            top.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.AT_MOST));
            top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
            canvas.drawColor(0x99000000);
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File file = new File("target/screens/step-" + step + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }

    private void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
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
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
