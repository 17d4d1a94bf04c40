package lib.common.core.util.task;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {
    private static final MainThread instance = new MainThread();

    public static MainThread getInstance() {
        return instance;
    }

    private Handler handler;

    private synchronized Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public void post(Runnable runnable) {
        handler().post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMs) {
        handler().postDelayed(runnable, delayMs);
    }

    public void cancel(Runnable runnable) {
        handler().removeCallbacks(runnable);
    }
}
