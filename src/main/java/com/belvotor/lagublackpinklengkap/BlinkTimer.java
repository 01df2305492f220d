package com.belvotor.lagublackpinklengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running. The owner starts it by posting
 * tick with the interval and setting running (see Audio482495.startBlinking); stop() ends it.
 */
final class BlinkTimer {

    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable tick;
    long interval = 500;

    BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                action.run();
                // The action may have stopped the timer.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        handler.removeCallbacks(tick);
        running = false;
    }
}
