/* Stand-in for a periodic task scheduler: runs a task's work at once and then every period on the main looper. */
package com.a.a;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class b_2 {

    /** A task: a() is the period in ms, b() the work. */
    public interface a_2 {
        long a();

        void b();
    }

    private static b_2 instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<a_2, Runnable> scheduled = new HashMap<>();

    public static synchronized b_2 a() {
        if (instance == null) {
            instance = new b_2();
        }
        return instance;
    }

    /** Schedules the task; one already scheduled is restarted. */
    public synchronized void a(final a_2 task) {
        b(task);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                task.b();
                handler.postDelayed(this, task.a());
            }
        };
        scheduled.put(task, run);
        handler.post(run);
    }

    public synchronized void b(a_2 task) {
        Runnable run = scheduled.remove(task);
        if (run != null) {
            handler.removeCallbacks(run);
        }
    }
}
