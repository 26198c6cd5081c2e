/*
 * Records a signature tag and an lc service value in the facebook_deeplink preferences, each only
 * if its key is not yet present, so the first value saved is kept permanently.
 */
package com.daldato.flashlight.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.daldato.DXStatService.stat.StatHelper;

public class DeeplinkTagSaver {

    public static void saveSignatureTag(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("facebook_deeplink", Context.MODE_PRIVATE);

        // commit writes synchronously; later calls find the key and leave the stored value
        // unchanged.
        if (!sharedPreferences.contains("signature_tag")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("signature_tag", SignatureUtil.getSignature()).commit();
        }
    }

    public static void saveLcService(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("facebook_deeplink", Context.MODE_PRIVATE);

        if (!sharedPreferences.contains("lc_service")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("lc_service", StatHelper.getLcService(context)).commit();
        }
    }
}
