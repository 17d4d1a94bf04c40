/*
 * Uncaught-exception handler that chains: its constructor captures whichever default handler is
 * set at that moment, and each uncaught exception is logged with the package and thread name
 * before being passed on.
 */
package com.evtavan.celloplayer.crash;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception, then hands it to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context;
        // Create this before installing it as the default handler; created afterwards, previous
        // would be this handler itself and each exception would call it again.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Log.e("CrashHandler", context.getPackageName() + " crashed in " + thread.getName(), error);
        // With no earlier handler, logging is all that happens here.
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
