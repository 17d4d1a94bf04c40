/*
 * Abstract source of the channel, device id and version code.
 */
package app.context;

public abstract class DeviceInfo {
    abstract public String getChannel();

    abstract public String getDeviceId();

    abstract public int getVersionCode();
}
