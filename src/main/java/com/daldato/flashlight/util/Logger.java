/*
 * Four level wrappers over android.util.Log, each silent unless the static enabled flag is true.
 * Messages pass through String.valueOf, so a null message prints as "null".
 */
package com.daldato.flashlight.util;

import android.util.Log;

/**
 * Log output over android.util.Log, printed only while the remote log switch has turned it on.
 */
public class Logger {
    public static boolean DEBUG = false;
    /**
     * LogConfig sets this together with DEBUG; only this flag gates output here.
     */
    public static boolean enabled = false;

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (enabled) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if (enabled) {
            Log.e(tag, String.valueOf(msg), throwable);
        }
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }
}
