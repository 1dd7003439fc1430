package com.dorvavex.umarsanyi;

import android.os.Handler;

/**
 * Runs a toggle every interval while running. The owner posts task to start and removes it from handler to stop;
 * the task posts itself again after each toggle.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable toggle) {
        task = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
