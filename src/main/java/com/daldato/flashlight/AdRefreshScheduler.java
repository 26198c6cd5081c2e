/*
 * Sets up two recurring jobs on a shared scheduler object: one reloads ad configuration and hands
 * it on, the other starts AdRefreshTask. Each job is built once and kept in a static field. On
 * later calls the kept instance is passed to scheduler.b and then, like a new one, to scheduler.a.
 * Each job's b() waits out the device's remaining cooldown and then does its work on the main
 * thread.
 */
package com.daldato.flashlight;

import android.text.format.DateUtils;

import com.daldato.flashlight.refresh.task.AdRefreshTask;
import com.daldato.flashlight.util.AdPrefs;
import com.daldato.flashlight.util.DeviceUtils;

/**
 *
 * 广告刷新调度器
 */
public class AdRefreshScheduler {

    /**
     * Null until the first scheduleConfigRefresh call; after that the same instance is reused on
     * every call.
     */
    private static com.a.a.b_2.a_2 configTask;

    private static com.a.a.b_2.a_2 adTask;

    public static void scheduleConfigRefresh() {

        final com.a.a.b_2 scheduler = com.a.a.b_2.a();

        if (configTask != null) {
            scheduler.b(configTask);
        } else {
            configTask = new com.a.a.b_2.a_2() {
                @Override
                public long a() {
                    // Hours times HOUR_IN_MILLIS, so a 6-hour setting yields 21,600,000 ms.
                    return AdPrefs.getConfigIntervalHours() * DateUtils.HOUR_IN_MILLIS;
                }

                @Override
                public void b() {
                    // The cooldown is read each time b() runs, so the delay reflects that moment
                    // rather than when the task was built.
                    long cd = DeviceUtils.getRemainingCooldown();
                    FlashlightApp.postOnMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Prepares the configs, then hands over the applied current config,
                            // the swipe config and the search config, in that order.
                            AdPrefs.prepareConfigs();
                            com.daldato.lazyswipe.a_2.a().a(
                                AdPrefs.applyConfig(AdPrefs.getCurrentConfig()));
                            com.daldato.lazyswipe.a_2.a().a(AdPrefs.getSwipeConfig());
                            com.daldato.lazyswipe.a_2.a().a(AdPrefs.getSearchConfig());
                        }
                    }, cd);
                }
            };
        }

        scheduler.a(configTask);
    }

    public static void scheduleAdRefresh() {
        com.lemon.sweetcandy.f.a(FlashlightApp.getInstance())
                .c(AdPrefs.getSweetCandyConfig());

        final com.a.a.b_2 scheduler = com.a.a.b_2.a();

        if (adTask != null) {
            scheduler.b(adTask);
        } else {
            adTask = new com.a.a.b_2.a_2() {
                @Override
                public long a() {
                    return AdPrefs.getAdIntervalHours() * DateUtils.HOUR_IN_MILLIS;
                }

                @Override
                public void b() {
                    long cd = DeviceUtils.getRemainingCooldown();
                    FlashlightApp.postOnMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AdRefreshTask.start();
                        }
                    }, cd);
                }
            };
        }

        scheduler.a(adTask);
    }

}
