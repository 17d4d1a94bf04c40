/*
 * Writes debug-level log lines only when DebugFlags.enabled is true; log uses a fixed tag.
 */
package app.util;

import android.util.Log;

import app.context.DebugFlags;

public class Logger {

    public static void logWithTag(String tag, String message) {
        if (DebugFlags.enabled) {
            Log.d(tag, message);
        }
    }

    public static void log(String message) {
        logWithTag("examplestudio", message);
    }
}
