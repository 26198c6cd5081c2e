/*
 * Builds a Toast whose view is inflated from a custom layout, puts the given text in it, and
 * centers it with a vertical offset; make creates one and show displays it.
 */
package com.daldato.flashlight.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.flashlight.power.shin.R;
import com.lemon.sweetcandy.util.ScreenUtils;

public class CustomToast {
    private Toast toast;

    private TextView textView;

    private CustomToast(Context context, CharSequence text, int duration) {
        View view = LayoutInflater.from(context).inflate(R.layout.main_toast, null);
        textView = (TextView) view.findViewById(R.id.toast_text);
        textView.setText(text);
        toast = new Toast(context);
        toast.setDuration(duration);
        // The y offset is 40 dp converted to pixels, so it scales with density, e.g. 120 px on a
        // 3x screen.
        toast.setGravity(Gravity.CENTER, 0, ScreenUtils.dipToPx(context, 40));
        toast.setView(view);
    }

    public static CustomToast make(Context context, CharSequence text, int duration) {
        return new CustomToast(context, text, duration);
    }

    public void show() {
        if (toast != null) {
            toast.show();
        }
    }
}
