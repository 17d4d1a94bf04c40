package lib.common.core.util.task;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on a small pool of daemon threads.
 */
public class DefaultTaskService implements TaskManager {
    private final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(3, runnable -> {
        Thread thread = new Thread(runnable, "task");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void execute(BackgroundTask<?> task) {
        executor.execute(task);
    }

    @Override
    public void schedule(Runnable runnable, long delayMs) {
        executor.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
    }
}
