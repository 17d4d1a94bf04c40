/*
 * Stand-in for Tencent Bugly's crash report API (see com.tencent.bugly.Bugly): a caught exception
 * is written to the log instead of being sent.
 */
package com.tencent.bugly.crashreport;

import android.util.Log;

public class CrashReport {
    public static void postCatchedException(Throwable error) {
        Log.w("CrashReport", "caught exception", error);
    }
}
