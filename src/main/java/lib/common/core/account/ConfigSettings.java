package lib.common.core.account;

/**
 * What the config sync writes from the server's settings.
 */
public interface ConfigSettings {
    void setTrialEnabled(boolean enabled);

    void setAliPayEnabled(boolean enabled);

    void setWxPayEnabled(boolean enabled);

    void setPrice(float price);

    void setChangeDeviceEnabled(boolean enabled);

    /**
     * Asked once for each sync that got no settings: counts that failure and returns how many
     * syncs have failed so far.
     */
    int getRetryCount();

    /**
     * AppSettings stores each value in its setter, so commit there does nothing.
     */
    void commit();
}
