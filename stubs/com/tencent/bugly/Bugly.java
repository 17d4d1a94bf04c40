/*
 * Stand-in for Tencent Bugly's crash reporting, because the real SDK
 * (com.tencent.bugly:crashreport_upgrade) sends crash data to Tencent's servers on every start (and
 * runs logcat). This one, with the members this app calls, reports nothing.
 */
package com.tencent.bugly;

import android.content.Context;

public class Bugly {
    public static void init(Context context, String appId, boolean isDebug, BuglyStrategy strategy) {
    }
}
