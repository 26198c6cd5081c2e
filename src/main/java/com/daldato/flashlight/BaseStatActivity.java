package com.daldato.flashlight;

import android.support.v4.app.FragmentActivity;

import com.daldato.flashlight.util.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports each showing of the page, with its name and the source it was opened from.
 */
public abstract class BaseStatActivity extends FragmentActivity {

    protected abstract String getPageName();

    protected abstract int getStatSource();

    @Override
    protected void onResume() {
        super.onResume();
        JSONObject obj = new JSONObject();
        try {
            obj.put("page", getPageName());
            obj.put("source", getStatSource());
        } catch (JSONException e) {
            // ignore
        }
        Analytics.getInstance(this).logEvent("page_show", obj);
    }
}
