/*
 * Alternates two views on the UI thread. onResume schedules a runnable that flips the red and blue
 * views and reposts itself every 300 ms, and onPause removes it so the flashing stops once paused.
 */
package com.daldato.flashlight.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flashlight.power.shin.R;

/**
 * Police light: red and blue lights that take turns while it is shown.
 */
public class EmergencyFragment extends Fragment {
    private static final long SWAP_MS = 300;
    private View red;
    private View blue;

    private final Runnable swap = new Runnable() {
        @Override
        public void run() {
            // Blue is set from red's old state, so even if both start visible the first run hides
            // red and shows blue, and the two alternate from then on.
            boolean redOn = red.getVisibility() == View.VISIBLE;
            red.setVisibility(redOn ? View.INVISIBLE : View.VISIBLE);
            blue.setVisibility(redOn ? View.VISIBLE : View.INVISIBLE);
            red.postDelayed(this, SWAP_MS);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emergency, container, false);
        red = view.findViewById(R.id.police_red);
        blue = view.findViewById(R.id.police_blue);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        red.postDelayed(swap, SWAP_MS);
    }

    @Override
    public void onPause() {
        super.onPause();
        red.removeCallbacks(swap);
    }
}
