/*
 * Singleton around a Handler bound to the main Looper: post and postDelayed queue runnables on the
 * main thread, and cancel removes ones still pending.
 */
package lib.common.core.util.task;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {
    private static final MainThread instance = new MainThread();

    public static MainThread getInstance() {
        return instance;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMs) {
        handler.postDelayed(runnable, delayMs);
    }

    public void cancel(Runnable runnable) {
        // Removes every pending post of this same runnable instance; a run already under way is
        // not stopped.
        handler.removeCallbacks(runnable);
    }
}
