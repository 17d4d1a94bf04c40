package com.evtavan.celloplayer.setting;

/**
 * Key-value settings; each getter returns the given default when the key is absent.
 */
public interface SettingsStore {
    /**
     * True even when the stored value equals a getter's default, so it tells an absent key from a
     * default.
     */
    boolean contains(String key);

    /**
     * In each getter the last parameter is the default, not a value to store.
     */
    boolean getBoolean(String key, boolean value);

    float getFloat(String key, float value);

    int getInt(String key, int value);

    long getLong(String key, long value);

    String getString(String key, String value);

    void putBoolean(String key, boolean value);

    void putFloat(String key, float value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putString(String key, String value);

    /**
     * Returns false when the key was not there.
     */
    boolean remove(String key);
}
