/*
 * Repeats a callback once per second on a Handler made by the first start call, passing the
 * current second within a 30-second window to the supplied interface. start builds the Handler and
 * Runnable once and reuses them, so start may be called again safely; stop cancels the pending
 * post.
 */
package com.minelix.authservice.Utils;

import android.os.Handler;

public class UiRefresher {
    private Handler handler;
    private Runnable runnable;
    private UiRefresherInterface refresherInterface;

    public UiRefresher(UiRefresherInterface refresherInterface){
        this.refresherInterface = refresherInterface;
    }

    public void start() {
        if(handler == null) {
            // A no-argument Handler binds to the calling thread's Looper, so the first start call
            // must come from a thread that has one, normally the UI thread.
            handler = new Handler();
        }
        if(runnable == null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    // Epoch seconds modulo 30. For example, 1000045000 ms gives 1000045 s, and
                    // 1000045 % 30 is 25, so updateCodes receives 25.
                    int secondsElapsed = (int) (System.currentTimeMillis() / 1000 % 30);
                    refresherInterface.updateCodes(secondsElapsed);
                    // Re-posting from inside run keeps the loop going until stop removes it.
                    handler.postDelayed(this, 1000);
                }
            };
        }
        // Remove any existing callbacks to prevent duplicates
        handler.removeCallbacks(runnable);
        // Start the runnable
        handler.postDelayed(runnable, 1000);
    }

    public void stop() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    public interface UiRefresherInterface {
        void updateCodes(int secondsElapsed);
    }
}
