package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import app.context.AndroidDeviceInfo;
import app.context.AppContextHolder;
import app.context.AppContextImpl;
import app.util.PreferenceStore;

import com.evtavan.celloplayer.setting.SettingsStore;
import com.evtavan.celloplayer.setting.SharedPrefsStore;

/**
 * Robolectric keeps the app's static singletons between tests of one sandbox: resetSingletons
 * drops them, so each test sees its own application's settings.
 */
public final class AppTestSupport {

    public static void resetSingletons() throws Exception {
        Field f = PreferenceStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** A bare registry with the settings store, as the application builds it. */
    public static AppContextImpl installBareContext() throws Exception {
        resetSingletons();
        Context app = RuntimeEnvironment.getApplication();
        AppContextImpl ctx = new AppContextImpl(app, new AndroidDeviceInfo(app));
        ctx.registerService(SettingsStore.class, new SharedPrefsStore(app, "AppSettingPre", Context.MODE_PRIVATE));
        AppContextHolder.set(ctx);
        return ctx;
    }

    /** Runs the main looper until the condition holds, for background work that posts back. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            }
            Thread.sleep(20);
        }
    }
}
