package lib.common.core.util.task;

/**
 * Work that runs off the main thread: doInBackground runs where the task is run, then onResult
 * runs on the main thread with its result or the exception it threw.
 */
public abstract class BackgroundTask<T> implements Runnable {
    /**
     * Both fields are volatile because cancel is called from other threads.
     */
    private volatile boolean cancelled;
    private volatile Thread worker;

    protected abstract T doInBackground() throws Exception;

    protected void onResult(T result, Throwable error, boolean cancelled) {
    }

    /**
     * onResult then reports cancelled; with mayInterrupt a running doInBackground is interrupted.
     */
    public void cancel(boolean mayInterrupt) {
        cancelled = true;
        Thread running = worker;
        if (mayInterrupt && running != null) {
            running.interrupt();
        }
    }

    @Override
    public final void run() {
        T result = null;
        Throwable error = null;
        // If cancelled before it started, doInBackground is skipped, but onResult still runs, with
        // nulls.
        if (!cancelled) {
            worker = Thread.currentThread();
            try {
                result = doInBackground();
            } catch (Throwable e) {
                error = e;
            } finally {
                // Cleared so that a late cancel does not interrupt the pool thread's next task.
                worker = null;
            }
        }
        final T r = result;
        final Throwable e = error;
        MainThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // cancelled is read only when onResult runs, so a cancel after the work finished
                // still reports true.
                onResult(r, e, cancelled);
            }
        });
    }
}
