package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.util.PreferenceStore;

/**
 * Robolectric keeps the app's static singletons between tests of one sandbox: resetSingletons
 * drops them, so each test sees its own application's settings.
 */
public final class AppTestSupport {

    public static void resetSingletons() throws Exception {
        // The field is looked up by name, so renaming it breaks every test with
        // NoSuchFieldException.
        Field f = PreferenceStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        // The field is static, so the target object is null.
        f.set(null, null);
    }

    /** Runs the main looper's clock forward. */
    public static void idle(long ms) {
        // Advances the looper's virtual clock and runs whatever falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, for background work that posts back. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The deadline is in real time because the awaited work runs on other threads.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // idle runs only what is due now; the virtual clock does not move.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            }
            // Gives background threads time before the next check.
            Thread.sleep(20);
        }
    }
}
