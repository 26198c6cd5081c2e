/* Stand-in for the DU ad SDK's log helper: debug logging, on when the "DuAdSDK" log tag is loggable at DEBUG. */
package com.duapps.ad.base;

import android.util.Log;

public class LogHelper {

    public static boolean isLogEnabled() {
        return Log.isLoggable("DuAdSDK", Log.DEBUG);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
