/*
 * Defines the app-wide services reached through AppContextHolder: the Android context, device
 * info, a class-keyed service lookup, broadcast sending, and receiver registration.
 */
package app.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.HashMap;

public interface AppContext {
    Context getContext();

    DeviceInfo getDeviceInfo();

    <T> T getService(Class<T> type);

    void sendAction(String action);

    void sendBroadcastWithExtras(String action, HashMap<String, String> extras);

    void registerReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter);

    void unregisterReceiver(BroadcastReceiver broadcastReceiver);
}
