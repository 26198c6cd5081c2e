/*
 * Buffers events as key and value string pairs and reports them through StatHelper in batches.
 * Events logged before a posted flush runs join that same batch. flush takes a copy and clears the
 * queue under its lock, then reports the copy outside the lock in logging order. The JSON
 * overloads only turn their arguments into the value string.
 */
package com.daldato.flashlight.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.daldato.DXStatService.stat.StatHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Queues the app's events and hands them to the stat service on flush(), which a queued event
 * posts on the main looper.
 */
public class Analytics {
    private static Analytics instance;

    public static Analytics getInstance(Context context) {
        // Only the application context is kept, so the singleton never holds on to the activity
        // passed in. The class lock makes concurrent first calls create a single instance.
        synchronized (Analytics.class) {
            if (instance == null) {
                instance = new Analytics(context.getApplicationContext());
            }
            return instance;
        }
    }

    private final Context appContext;
    private final List<String[]> queue = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };

    private Analytics(Context appContext) {
        this.appContext = appContext;
    }

    public void logEvent(String key, JSONObject value) {
        // String.valueOf turns a null object into the text "null" instead of throwing.
        enqueue(key, String.valueOf(value));
    }

    /** Sent under the category as {"action":action,"count":count}. */
    public void logEvent(String category, String action, int count) {
        // For example, ("share", "menu", 2) queues the value {"action":"menu","count":2} under
        // "share".
        JSONObject value = new JSONObject();
        try {
            value.put("action", action);
            value.put("count", count);
        } catch (JSONException e) {
        }
        enqueue(category, value.toString());
    }

    public void logEvent(String key, String value) {
        enqueue(key, value);
    }

    /** The stat protocol's value encoding: UTF-8 bytes XOR the key's bytes (cyclic), then Base64. */
    public static String encode(String value, String key) {
        Charset utf8 = Charset.forName("UTF-8");
        byte[] data = value.getBytes(utf8);
        byte[] keyBytes = key.getBytes(utf8);
        // For example, value "A" is byte 0x41; XOR with a key whose first byte is 0x01 gives 0x40,
        // which encodes as "QA==". The key needs at least one byte.
        for (int i = 0; i < data.length; i++) {
            data[i] ^= keyBytes[i % keyBytes.length];
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public void flush() {
        List<String[]> events;
        synchronized (queue) {
            // Reporting happens outside the lock, so threads calling logEvent are not blocked
            // while StatHelper runs.
            events = new ArrayList<>(queue);
            queue.clear();
        }
        for (String[] event : events) {
            StatHelper.reportEvent(appContext, event[0], event[1]);
        }
    }

    public void upload() {
        StatHelper.upload(appContext);
    }

    private void enqueue(String key, String value) {
        synchronized (queue) {
            // Only an empty queue posts, so one flush is pending per batch. For example, three
            // events logged in one main-thread turn give one post and three reports.
            if (queue.isEmpty()) {
                mainHandler.post(flushTask);
            }
            queue.add(new String[] {key, value});
        }
    }
}
