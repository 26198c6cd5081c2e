/*
 * Settings screen for the background-flashlight switch, the auto-launch switch and the choice
 * between default mode 0 (LED) and mode 1 (screen). onCreate loads the stored values from
 * FlashlightConfig into the two switches and the two option rows. onClick writes a new mode and
 * swaps the selected and unselected icons. onPreferenceChanged saves a switch change and logs an
 * analytics event holding the value and a timestamp. For auto-launch it also makes the mode rows
 * usable or greys them out, and they are unclickable whenever auto-launch is off.
 */
package com.daldato.flashlight.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldato.flashlight.FlashlightConfig;
import com.daldato.flashlight.util.Analytics;
import com.daldato.flashlight.util.TitleBarHelper;
import com.daldato.flashlight.view.Callback;
import com.daldato.flashlight.view.DxPreference;
import com.flashlight.power.shin.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectDefaultModeActivity extends Activity implements View.OnClickListener, DxPreference.OnPreferenceChangeListener, Callback {
    private DxPreference backgroundSwitch;
    private DxPreference autoLaunchSwitch;
    private ImageView ledSelectIcon;
    private ImageView screenSelectIcon;
    private TextView ledText;
    private TextView screenText;
    private View ledOption;
    private View screenOption;
    /**
     * Read once in onCreate, and later handlers read FlashlightConfig again instead of this field,
     * so it does not follow clicks made on this screen.
     */
    private int currentMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_select_mode);
        TitleBarHelper.setupTitleBar(getWindow().getDecorView(), R.id.titlebar, R.string.setting_select_mode, this);

        backgroundSwitch = (DxPreference)findViewById(R.id.background_flashlight);
        backgroundSwitch.setOnPrefenceChangeListener(this);
        backgroundSwitch.setChecked(FlashlightConfig.isBackgroundFlashlight(this));

        autoLaunchSwitch = (DxPreference)findViewById(R.id.auto_launch);
        autoLaunchSwitch.setOnPrefenceChangeListener(this);
        autoLaunchSwitch.setChecked(FlashlightConfig.isLightDefaultOn(this));
        ledText = (TextView)findViewById(R.id.sub_led_text);
        screenText = (TextView)findViewById(R.id.sub_screen_text);
        ledOption = findViewById(R.id.sub_led);
        ledOption.setOnClickListener(this);
        screenOption = findViewById(R.id.sub_screen);
        screenOption.setOnClickListener(this);
        ledSelectIcon = (ImageView)findViewById(R.id.sub_led_select);
        screenSelectIcon = (ImageView)findViewById(R.id.sub_screen_select);

        // Only stored values 0 and 1 set the icons here, and any other value leaves both icons as
        // the layout defines them.
        currentMode = FlashlightConfig.getDefaultMode(this);
        if (currentMode == 0) {
            ledSelectIcon.setImageResource(R.drawable.sub_selected);
            screenSelectIcon.setImageResource(R.drawable.sub_unselected);
        } else if (currentMode == 1) {
            ledSelectIcon.setImageResource(R.drawable.sub_unselected);
            screenSelectIcon.setImageResource(R.drawable.sub_selected);
        }
        // Runs after the icons are set, so with auto-launch off both icons end unselected whatever
        // mode is stored.
        if (!FlashlightConfig.isLightDefaultOn(this)) {
            disableOptions();
        }

    }

    /**
     * Called from the logo click listener that TitleBarHelper installs, so tapping the logo closes
     * this screen.
     */
    @Override
    public void onFinished() {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == ledOption) { // Led flashlight selected
            // Compares against the stored mode, so tapping the row that is already selected writes
            // nothing and leaves the icons alone.
            if (FlashlightConfig.getDefaultMode(this) != 0) {
                ledSelectIcon.setImageResource(R.drawable.sub_selected);
                screenSelectIcon.setImageResource(R.drawable.sub_unselected);
                FlashlightConfig.setDefaultMode(this, 0);
            }
        } else if (v == screenOption) { // screen flashlight selected
            if (FlashlightConfig.getDefaultMode(this) != 1) {
                ledSelectIcon.setImageResource(R.drawable.sub_unselected);
                screenSelectIcon.setImageResource(R.drawable.sub_selected);
                FlashlightConfig.setDefaultMode(this, 1);
            }
        }
    }

    @Override
    public void onPreferenceChanged(DxPreference preference, Object newValue) {
        // The cast assumes every DxPreference reports a Boolean, and any other type throws
        // ClassCastException.
        boolean value = (Boolean) newValue;
        if (preference == autoLaunchSwitch) { // auto launch changed
            FlashlightConfig.setLightDefaultOn(this, value);
            // The setting is saved before this block, so a JSONException only loses the analytics
            // event.
            try {
                JSONObject extra = new JSONObject();
                extra.put("value",value);
                extra.put("ts",System.currentTimeMillis());
                Analytics.getInstance(this).logEvent("auto_on", extra);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Turning auto-launch on restores the rows and their icons, and turning it off greys
            // them again without changing the stored mode.
            if (value) {
                enableOptions();                
            } else { // auto launch turned off
                disableOptions();
            }
        }else if (preference == backgroundSwitch) {
            FlashlightConfig.setBackgroundFlashlight(this, value);
            try {
                JSONObject extra = new JSONObject();
                extra.put("value",value);
                extra.put("ts",System.currentTimeMillis());
                Analytics.getInstance(this).logEvent("bg_flashlight", extra);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Restores the normal text colour and clickability, then derives the icons from the stored
     * mode. Any value other than 1 shows LED as selected, so a stored 3 displays LED.
     */
    private void enableOptions() {
        final int enableTextColor = getResources().getColor(R.color.fl_setting_text_color);
        ledText.setTextColor(enableTextColor);
        screenText.setTextColor(enableTextColor);
        ledOption.setClickable(true);
        screenOption.setClickable(true);
        if (FlashlightConfig.getDefaultMode(this) == 1) {
            ledSelectIcon.setImageResource(R.drawable.sub_unselected);
            screenSelectIcon.setImageResource(R.drawable.sub_selected);
        } else {
            ledSelectIcon.setImageResource(R.drawable.sub_selected);
            screenSelectIcon.setImageResource(R.drawable.sub_unselected);
        }
    }

    /**
     * Greys both labels, blocks clicks and shows no mode as selected. The stored mode is kept, so
     * enableOptions can show it again later.
     */
    private void disableOptions() {
        final int disableTextColor = getResources().getColor(R.color.fl_setting_text_color_disable);
        ledSelectIcon.setImageResource(R.drawable.sub_unselected);
        
        ledText.setTextColor(disableTextColor);
        ledOption.setClickable(false);
        screenText.setTextColor(disableTextColor);
        ledSelectIcon.setImageResource(R.drawable.sub_unselected);
        
        screenOption.setClickable(false);
        screenSelectIcon.setImageResource(R.drawable.sub_unselected);
    }

}
