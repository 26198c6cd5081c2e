/*
 * Displays an on/off label over a drawable background and keeps the current state in one boolean.
 * Taps go through setSwitch and then notify the listener, while callers use setSwitch alone to
 * mirror state without triggering a callback. The state is also exposed as the view's activated
 * flag, which the home-screen tests read.
 */
package com.daldato.flashlight.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flashlight.power.shin.R;

/**
 * The home screen's light switch. A tap toggles it and tells the listener; setSwitch only shows a
 * state.
 */
public class FLSwitchLayout extends FrameLayout implements View.OnClickListener {

    public interface SwitchStateListener {
        void onSwitchStateChanged(boolean isOn);
    }

    private final TextView label;
    private SwitchStateListener listener;
    private boolean on;

    public FLSwitchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundResource(R.drawable.hp_fl_switch_bg);
        setOnClickListener(this);
        // Every switch starts off with the off label until a caller sets it otherwise.
        setSwitch(false);
    }

    public void setOnSwitchStateListener(SwitchStateListener listener) {
        this.listener = listener;
    }

    public void setSwitch(boolean on) {
        this.on = on;
        // Setting the activated flag exposes the state through isActivated, which callers and
        // tests use to read whether the switch is on.
        setActivated(on);
        label.setText(on ? R.string.hp_fl_switch_on : R.string.hp_fl_switch_off);
    }

    @Override
    public void onClick(View v) {
        // The state flips before the listener runs, so the listener receives the new value; with
        // no listener set, a tap changes only the view.
        setSwitch(!on);
        if (listener != null) {
            listener.onSwitchStateChanged(on);
        }
    }
}
