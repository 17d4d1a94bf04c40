/*
 * Stand-in for Tencent Bugly's start-up settings (see Bugly).
 */
package com.tencent.bugly;

public class BuglyStrategy {
    public void setAppChannel(String appChannel) {
    }

    public void setAppVersion(String appVersion) {
    }
}
