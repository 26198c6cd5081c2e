/*
 * Computes the SHA-1 fingerprint of the app's first signing certificate as lowercase hex, reading
 * the package through the application instance and returning an empty string whenever the lookup
 * or hashing fails.
 */
package com.daldato.flashlight.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.daldato.flashlight.FlashlightApp;

import java.security.MessageDigest;

public class SignatureUtil {

    /** SHA-1 hex of the app's first signing certificate; "" when there is none. */
    public static String getSignature() {
        Context context = FlashlightApp.getInstance();
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0..255, so a byte of -1 prints as
                // "ff" and every byte gives exactly two hex digits, making a SHA-1 result 40
                // characters long.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, including a missing package or digest algorithm, gives the same empty
            // string as a package with no signatures, so callers cannot tell those cases apart.
            return "";
        }
    }
}
