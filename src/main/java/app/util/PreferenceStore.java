/*
 * Forwards every SettingsStore call to the SettingsStore service registered in the AppContext,
 * behind one static entry point, getInstance. The delegate is looked up only when the first
 * instance is built. AppContextHolder must therefore be set and the service registered before the
 * first getInstance call. Otherwise the holder lookup throws, or the delegate stays null and later
 * calls throw NullPointerException.
 */
package app.util;

import app.context.AppContextHolder;

import com.evtavan.celloplayer.setting.SettingsStore;

public final class PreferenceStore implements SettingsStore {
    /**
     * Static and fixed after the first construction, so registering a different SettingsStore
     * later does not change it.
     */
    private static SettingsStore delegate;
    private static PreferenceStore instance;

    private PreferenceStore() {
        delegate = AppContextHolder.getContext().getService(SettingsStore.class);
    }

    public static PreferenceStore getInstance() {
        // Created lazily on the first call; there is no locking around this check.
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    @Override
    public boolean contains(String key) {
        return delegate.contains(key);
    }

    @Override
    public boolean getBoolean(String key, boolean value) {
        return delegate.getBoolean(key, value);
    }

    @Override
    public float getFloat(String key, float value) {
        return delegate.getFloat(key, value);
    }

    @Override
    public int getInt(String key, int value) {
        return delegate.getInt(key, value);
    }

    @Override
    public long getLong(String key, long value) {
        return delegate.getLong(key, value);
    }

    @Override
    public String getString(String key, String value) {
        return delegate.getString(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        delegate.putBoolean(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        delegate.putFloat(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        delegate.putInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        delegate.putLong(key, value);
    }

    @Override
    public void putString(String key, String value) {
        delegate.putString(key, value);
    }

    @Override
    public boolean remove(String key) {
        return delegate.remove(key);
    }
}
