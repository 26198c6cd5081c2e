/*
 * Sets up the shared title bar inside rootView. It shows an optional title, makes the logo call
 * callback.onFinished(), and returns the title bar's settings button to the caller. Both settings
 * activities pass themselves as the Callback, so tapping the logo finishes them.
 */
package com.daldato.flashlight.util;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldato.flashlight.view.Callback;
import com.flashlight.power.shin.R;

public class TitleBarHelper {
    public static ImageButton setupTitleBar(View rootView, int titleBar, int title,
                                            final Callback callback) {
        View titleLayout = rootView.findViewById(titleBar);
        ImageView logo = (ImageView)titleLayout.findViewById(R.id.logo);
        // -1 means no title, and the title view then keeps whatever visibility the layout gives
        // it.
        if (title != -1) {
            TextView titleText = (TextView)titleLayout.findViewById(R.id.title_text);
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
        }

        // With a null callback the logo gets no listener and its focusability is left unchanged.
        if (callback != null) {
            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onFinished();
                }
            });
            logo.setFocusable(true);
        }

        // Returned so callers can configure it, and callers may ignore it, as both settings
        // activities do.
        ImageButton settings = (ImageButton)titleLayout.findViewById(R.id.settings);
        return settings;
    }
}
