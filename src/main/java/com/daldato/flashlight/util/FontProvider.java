/*
 * Lazily creates one shared instance that loads three Roboto typefaces from assets at
 * construction, and hands out the medium one only when the device locale string starts with "en".
 */
package com.daldato.flashlight.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontProvider {
    private static FontProvider instance;

    public static FontProvider getInstance(Context context) {
        // Double-checked creation: only the context from the first call is used, and contexts
        // passed later are ignored.
        if (instance == null) {
            synchronized (FontProvider.class) {
                if (instance == null) {
                    instance = new FontProvider(context);
                }
            }
        }
        return instance;
    }

    private Context appContext;
    private Typeface robotoMediumTypeface;
    private Typeface robotoLightTypeface;
    private Typeface robotoRegularTypeface;

    private FontProvider(Context context) {
        this.appContext = context.getApplicationContext();

        robotoMediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        robotoLightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        robotoRegularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    /**
     * Returns null for non-English locales, so callers must handle a null typeface.
     */
    public Typeface getMediumTypeface() {
        if (isEnglishLocale()) {
            return robotoMediumTypeface;
        }
        return null;
    }

    public boolean isEnglishLocale() {
        try {
            // Locale.toString gives forms like en_US, which passes, or fr_FR, which fails; any
            // exception counts as not English.
            String language = appContext.getResources().getConfiguration().locale.toString();
            if (language.startsWith("en")) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
