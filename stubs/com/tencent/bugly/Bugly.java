/*
 * Stand-in for Tencent Bugly's crash reporting, with the members this app calls. The real SDK
 * (com.tencent.bugly:crashreport_upgrade) runs under Robolectric but sends its reports to Tencent's
 * servers and runs logcat on every start, which a run here must not do: this one reports nothing.
 */
package com.tencent.bugly;

import android.content.Context;

public class Bugly {
    public static void init(Context context, String appId, boolean isDebug, BuglyStrategy strategy) {
    }
}
