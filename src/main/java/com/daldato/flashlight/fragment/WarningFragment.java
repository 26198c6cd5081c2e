/*
 * Blinks one view on the UI thread. onResume posts a runnable that toggles its visibility and
 * reposts itself every 500 ms, and onPause removes the pending callback so blinking stops.
 */
package com.daldato.flashlight.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flashlight.power.shin.R;

/**
 * Warning light: an amber light that blinks on and off while it is shown.
 */
public class WarningFragment extends Fragment {
    private static final long BLINK_MS = 500;
    private View light;

    private final Runnable blink = new Runnable() {
        @Override
        public void run() {
            light.setVisibility(light.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            light.postDelayed(this, BLINK_MS);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_warning, container, false);
        light = view.findViewById(R.id.warning_light);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first toggle comes 500 ms after resume and each run schedules the next, so a full
        // on-off cycle takes one second.
        light.postDelayed(blink, BLINK_MS);
    }

    @Override
    public void onPause() {
        super.onPause();
        light.removeCallbacks(blink);
    }
}
