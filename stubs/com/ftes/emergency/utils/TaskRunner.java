/* Stand-in for the emergency library's task runner: runs a task later on the main looper. */
package com.ftes.emergency.utils;

import android.os.Handler;
import android.os.Looper;

public class TaskRunner {

    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
