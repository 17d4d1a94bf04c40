/*
 * Static shortcuts to the DeviceInfo held by AppContextHolder. getChannelVersion appends the
 * version code to the channel, so channel "web" with code 12 gives "web12".
 */
package app.util;

import app.context.AppContextHolder;

public class AppInfo {
    public static String getChannel() {
        return AppContextHolder.getContext().getDeviceInfo().getChannel();
    }

    public static String getChannelVersion() {
        return getChannel() + String.valueOf(getVersionCode());
    }

    public static int getVersionCode() {
        return AppContextHolder.getContext().getDeviceInfo().getVersionCode();
    }
}
