package lib.common.core.util.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on a small pool of threads.
 */
public class DefaultTaskService implements TaskManager {
    /**
     * At most three tasks run at once; more wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    @Override
    public void execute(BackgroundTask<?> task) {
        executor.execute(task);
    }

    /**
     * The delay is kept by the main thread's clock, then the runnable runs on the pool.
     */
    @Override
    public void schedule(final Runnable runnable, long delayMs) {
        // The main thread only waits out the delay; the runnable itself runs on the pool.
        MainThread.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                executor.execute(runnable);
            }
        }, delayMs);
    }
}
