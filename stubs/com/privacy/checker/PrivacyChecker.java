/*
 * Stand-in for the privacy-consent library: a dialog that shows the privacy content page with
 * agree and decline buttons, and remembers an agreement.
 */
package com.privacy.checker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.flashlight.power.shin.R;

public class PrivacyChecker {

    public interface PrivacyCallback {
        void onResult(boolean agree);
    }

    private static final String PREFS = "privacy_checker";
    private static final String KEY_ACCEPTED = "accepted";

    private final Activity activity;
    private boolean agreeRequired;
    private String contentUrl;

    private PrivacyChecker(Activity activity) {
        this.activity = activity;
    }

    public static PrivacyChecker create(Activity activity) {
        return new PrivacyChecker(activity);
    }

    public static boolean isPrivacyAccepted(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ACCEPTED, false);
    }

    public static void setPrivacyAccepted(Context context, boolean accepted) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ACCEPTED, accepted).apply();
    }

    /**
     * With agreement required, the dialog can only be left through its two buttons.
     */
    public PrivacyChecker setAgreeRequired(boolean required) {
        agreeRequired = required;
        return this;
    }

    public PrivacyChecker setContentUrl(String url) {
        contentUrl = url;
        return this;
    }

    public void show(final PrivacyCallback callback) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.privacy_checker_dialog);
        dialog.setCancelable(!agreeRequired);
        ((WebView) dialog.findViewById(R.id.privacy_content)).loadUrl(contentUrl);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean agree = v.getId() == R.id.privacy_agree;
                if (agree) {
                    setPrivacyAccepted(activity, true);
                }
                dialog.dismiss();
                callback.onResult(agree);
            }
        };
        dialog.findViewById(R.id.privacy_agree).setOnClickListener(listener);
        dialog.findViewById(R.id.privacy_decline).setOnClickListener(listener);
        dialog.show();
    }
}
