/*
 * Runs background tasks and delayed runnables off the main thread.
 */
package lib.common.core.util.task;

public interface TaskManager {
    void execute(BackgroundTask<?> task);

    void schedule(Runnable runnable, long delayMs);
}
