/*
 * Implements SettingsStore over one Android SharedPreferences file chosen by name and mode at
 * construction. Each write opens its own editor and commits it synchronously, ignoring the result.
 * Each read passes the caller's default straight through for missing keys.
 */
package com.evtavan.celloplayer.setting;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPrefsStore implements SettingsStore {
    /**
     * Opened once in the constructor and shared by every read and write, so all calls see the same
     * named file.
     */
    private SharedPreferences preferences; // Settings store

    public SharedPrefsStore(Context context, String name, int mode) {
        preferences = context.getSharedPreferences(name, mode);
    }


    @Override
    public boolean remove(String key) {
        // Checking first lets a missing key return false without opening an editor; otherwise the
        // result is commit's success flag.
        if (contains(key)) {
            return preferences.edit().remove(key).commit();
        }
        return false;
    }

    @Override
    public void putLong(String name, long value) {
        // commit writes to disk on the calling thread before returning, so each put blocks
        // briefly, and its success result is dropped.
        preferences.edit().putLong(name, value).commit();
    }

    @Override
    public void putInt(String name, int value) {
        preferences.edit().putInt(name, value).commit();
    }

    @Override
    public boolean contains(String name) {
        return preferences.contains(name);
    }

    @Override
    public void putFloat(String name, float value) {
        preferences.edit().putFloat(name, value).commit();
    }

    @Override
    public void putString(String name, String value) {
        preferences.edit().putString(name, value).commit();
    }

    @Override
    public void putBoolean(String name, boolean value) {
        preferences.edit().putBoolean(name, value).commit();
    }

    @Override
    public boolean getBoolean(String name, boolean defaultVal) {
        // If the key was stored under another type, SharedPreferences throws ClassCastException
        // instead of returning the default.
        return preferences.getBoolean(name, defaultVal);
    }

    @Override
    public float getFloat(String name, float defaultVal) {
        return preferences.getFloat(name, defaultVal);
    }

    @Override
    public int getInt(String name, int defaultVal) {
        return preferences.getInt(name, defaultVal);
    }

    @Override
    public long getLong(String name, long defaultVal) {
        return preferences.getLong(name, defaultVal);
    }

    @Override
    public String getString(String name, String defaultVal) {
        return preferences.getString(name, defaultVal);
    }
}
