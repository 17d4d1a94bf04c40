/*
 * Robolectric tests for the app context: how PreferenceStore.remove reports its result, how the
 * device id is chosen and cached, how the service registry checks types, and how broadcasts carry
 * extras. setUp calls AppTestSupport.resetSingletons before each test and takes the context as
 * AppContextImpl.
 */
package app.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.PreferenceStore;
import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {
    private AppContextImpl ctx;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        ctx = (AppContextImpl) AppContextHolder.getContext();
    }

    @Test
    public void removeReportsWhetherASettingWasThere() {
        PreferenceStore store = PreferenceStore.getInstance();
        store.putString("s", "v");
        // remove answers true only when the key existed; the next lines show the false case and
        // the getter falling back to its default.
        assertTrue(store.remove("s"));
        assertFalse(store.contains("s"));
        assertFalse(store.remove("missing"));
        assertEquals("d", store.getString("s", "d"));
    }

    @Test
    public void deviceIdFallsBackToInstallIdAndStaysTheSame() {
        Context app = RuntimeEnvironment.getApplication();
        // the listed fixed Android id is skipped; without READ_PHONE_STATE the install id follows
        Settings.Secure.putString(app.getContentResolver(), "android_id", "9774d56d682e549c");
        String id = new AndroidDeviceInfo(app).getDeviceId();
        assertEquals(InstallId.getInstallId(app), id);
        Settings.Secure.putString(app.getContentResolver(), "android_id", "abc123");
        // Switching to a usable Android id does not change the answer, because the id chosen first
        // is cached.
        assertEquals(id, new AndroidDeviceInfo(app).getDeviceId());

        // Dropping the cache key makes the next instance choose again, and this time it takes the
        // Android id with an androidId_ prefix.
        PreferenceStore.getInstance().remove("key_device_id_cache");
        assertEquals("androidId_abc123", new AndroidDeviceInfo(app).getDeviceId());
    }

    @Test
    public void registryRefusesWrongTypeAndBroadcastsCarryExtras() {
        try {
            // Registering a value that is not an instance of the given type throws
            // IllegalArgumentException, and nothing is registered under that type.
            ctx.registerService(Runnable.class, "not a runnable");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertNull(ctx.getService(Runnable.class));

        final List<Intent> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        ctx.registerReceiver(receiver, new IntentFilter("WxBind_Handle"));
        HashMap<String, String> extras = new HashMap<>();
        extras.put("WxBind_Code", "c1");
        ctx.sendBroadcastWithExtras("WxBind_Handle", extras);
        // Broadcast delivery is queued on the main looper, so the looper must be idled before the
        // count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals("c1", got.get(0).getStringExtra("WxBind_Code"));

        ctx.unregisterReceiver(receiver);
        // After unregistering, a plain sendAction of the same action reaches nobody, so the count
        // stays at 1.
        ctx.sendAction("WxBind_Handle");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
    }
}
