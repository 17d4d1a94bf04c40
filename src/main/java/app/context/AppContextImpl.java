/*
 * Implements AppContext over an Android context and a DeviceInfo, both fixed at construction.
 * Broadcasts and receivers go through LocalBroadcastManager, so they stay within this app's
 * process. Services are kept in a map keyed by class. registerService stores an object under a
 * class it is an instance of, and getService looks it up by that exact class.
 */
package app.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

public final class AppContextImpl implements AppContext {
    private final DeviceInfo deviceInfo;
    private final Context context;
    /**
     * Lookup is by exact key, so an object is found only through the same class it was registered
     * under, not through a subclass or superclass.
     */
    private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

    public AppContextImpl(
            Context context,
            DeviceInfo deviceInfo) {
        this.context = context;
        this.deviceInfo = deviceInfo;
    }

    private LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(getContext());
    }

    @Override
    public void sendAction(String action) {
        getBroadcastManager().sendBroadcast(new Intent(action));
    }

    @Override
    public void sendBroadcastWithExtras(String action, HashMap<String, String> extras) {
        Intent intent = new Intent(action);
        // A null map sends the action with no extras.
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void registerReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        getBroadcastManager().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver broadcastReceiver) {
        getBroadcastManager().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public <T> T getService(Class<T> cls) {
        // Returns null when nothing was registered for cls. The unchecked cast holds because
        // registerService checks isInstance.
        Object obj = services.get(cls);
        if (obj != null) {
            return (T) obj;
        }
        return null;
    }

    public void registerService(Class<?> cls, Object obj) {
        // Null or mismatched objects are rejected with IllegalArgumentException. Registering the
        // same class again replaces the earlier object.
        if (cls.isInstance(obj)) {
            services.put(cls, obj);
            return;
        }
        throw new IllegalArgumentException();
    }

}
