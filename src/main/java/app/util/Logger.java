package app.util;

import android.util.Log;

import app.context.DebugFlags;

public class Logger {

    /**
     * Writes nothing unless DebugFlags.enabled is set.
     */
    public static void logWithTag(String str, String str2) {
        if (DebugFlags.enabled) {
            Log.d(str, str2);
        }
    }

    public static void log(String str) {
        logWithTag("examplestudio", str);
    }
}
