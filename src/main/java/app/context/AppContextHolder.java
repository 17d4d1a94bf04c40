/*
 * Holds one process-wide AppContext; getContext returns null until set is called.
 */
package app.context;

public final class AppContextHolder {
    private static AppContext context;

    public static void set(AppContext appContext) {
        context = appContext;
    }

    public static AppContext getContext() {
        return context;
    }
}
