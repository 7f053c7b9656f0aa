/*
 * Repeats a task on the main thread: blinkRunnable runs the task and then posts itself again after
 * interval ms for as long as running is true. Clearing running ends the loop after the next run;
 * removing the callbacks from handler ends it at once.
 */
package com.zenmevik.gematakbirremix;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running is set. The owner starts it by
 * posting blinkRunnable and setting running, and stops it by removing the callbacks.
 */
final class Blinker {

    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * In milliseconds, as postDelayed takes it: one run every 500 ms.
     */
    final int interval = 500;
    boolean running;
    final Runnable blinkRunnable;

    Blinker(final Runnable task) {

        blinkRunnable = new Runnable() {

            @Override
            public void run() {

                task.run();
                // Checked after the task, so a run already queued when running is cleared still
                // runs the task once and then stops.
                if (running) {

                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
