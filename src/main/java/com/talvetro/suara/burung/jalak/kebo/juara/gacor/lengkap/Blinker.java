package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.os.Handler;

/**
 * Runs an action again and again at a fixed interval on the main thread, from the moment a caller
 * posts runnable and sets running, until reset.
 */
public class Blinker {
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;

    final Runnable runnable;

    public Blinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();

                // The action runs before the check, so the chain stops once running is false. A
                // reset during the action therefore posts nothing more.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    public void reset() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
