/*
 * Shows a plain full-screen layout and drives the activity window's brightness override. It is set
 * to full in onResume and cleared in onPause, so the window returns to the user's brightness
 * setting.
 */
package com.daldato.flashlight.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.flashlight.power.shin.R;

/**
 * Screen light: a full white screen at full window brightness while it is shown.
 */
public class ScreenFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_screen, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
    }

    @Override
    public void onPause() {
        super.onPause();
        setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    private void setBrightness(float brightness) {
        // The changed params take effect only once setAttributes hands them back to the window.
        // getActivity is non-null between onResume and onPause, where this is called.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getActivity().getWindow().setAttributes(lp);
    }
}
