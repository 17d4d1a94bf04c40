/*
 * Stand-in for Tencent Bugly's start-up settings (see Bugly).
 */
package com.tencent.bugly;

public class BuglyStrategy {
    private String appChannel;
    private String appVersion;

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
