/*
 * Builds a settings row from the dx_preference layout and fills it from XML attributes once, in
 * the constructor. The checkbox is the only state: a tap toggles it and then hands its new value
 * to the listener, while setChecked changes it without notifying anyone. The summary can be set
 * from XML or later from a string resource.
 */
package com.daldato.flashlight.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flashlight.power.shin.R;

/**
 * A settings row: title, optional summary and optional checkbox. With a change listener set, a tap
 * toggles the checkbox and reports the new Boolean; otherwise the row is a plain clickable view.
 */
public class DxPreference extends LinearLayout {

    public interface OnPreferenceChangeListener {
        void onPreferenceChanged(DxPreference preference, Object newValue);
    }

    private final TextView summaryView;
    private final CheckBox checkBox;

    public DxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.dx_preference, this, true);
        TextView titleView = (TextView) findViewById(R.id.dx_pref_title);
        summaryView = (TextView) findViewById(R.id.dx_pref_summary);
        checkBox = (CheckBox) findViewById(R.id.dx_pref_checkbox);

        // The title, summary and checkable flag are read once here; changing those attributes
        // later has no effect on an existing row.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DxPreference);
        titleView.setText(a.getString(R.styleable.DxPreference_prefTitle));
        String summary = a.getString(R.styleable.DxPreference_prefSummary);
        // The summary view is made visible only when the attribute is present; without it the row
        // keeps the visibility the layout gives it.
        if (summary != null) {
            summaryView.setText(summary);
            summaryView.setVisibility(View.VISIBLE);
        }
        // The checkbox is hidden unless prefCheckable is set to true, because the attribute
        // defaults to false.
        if (!a.getBoolean(R.styleable.DxPreference_prefCheckable, false)) {
            hideCheckBox();
        }
        // The attributes must all be read before recycle, since the TypedArray is returned for
        // reuse here.
        a.recycle();
        setClickable(true);
    }

    /**
     * Setting this replaces any earlier click listener on the row, so at most one change listener
     * is active at a time.
     */
    public void setOnPrefenceChangeListener(final OnPreferenceChangeListener listener) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox is toggled first so that the listener receives the new state; a
                // checked row reports false after a tap.
                checkBox.setChecked(!checkBox.isChecked());
                listener.onPreferenceChanged(DxPreference.this, checkBox.isChecked());
            }
        });
    }

    /**
     * Only a tap notifies the change listener; this call sets the box silently, which suits
     * restoring a saved value.
     */
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public void hideCheckBox() {
        checkBox.setVisibility(View.GONE);
    }

    public void setSummary(int resId) {
        summaryView.setText(resId);
        summaryView.setVisibility(View.VISIBLE);
    }
}
