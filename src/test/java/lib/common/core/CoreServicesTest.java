/*
 * Exercises the core services that AppContextHolder hands out. TaskManager runs background tasks
 * and reports results, errors and cancellation on the main thread. The AnalyticsService HTTP
 * client talks to standIn.server, AppSettings applies the trial and payment rules, three settings
 * types resolve to one object, and PayInfoSubmitter posts pay info. StandInRule provides the
 * server each test talks to, and setUp resets the PreferenceStore singleton so that stored trial
 * values start empty.
 */
package lib.common.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.context.AppContextHolder;
import app.payment.PayInfoSubmitter;
import app.util.PreferenceStore;
import lib.common.core.account.AppSettings;
import lib.common.core.account.AppSettings2;
import lib.common.core.account.ConfigSettings;
import lib.common.core.util.analytics.AnalyticsService;
import lib.common.core.util.task.BackgroundTask;
import lib.common.core.util.task.TaskManager;
import testsupport.AppTestSupport;
import testsupport.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class CoreServicesTest {
    /**
     * One hour in milliseconds, to match the millisecond timestamps kept under "trial_start".
     */
    private static final long HOUR = 3600_000L;

    @Rule
    public StandInRule standIn = new StandInRule();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
    }

    private static <T> T service(Class<T> type) {
        return AppContextHolder.getContext().getService(type);
    }

    @Test
    public void taskResultsAndErrorsReachTheMainThread() throws Exception {
        // Slots 0 to 3 hold the result, the main-thread flag, the error and the cancelled flag.
        // Null means not delivered yet, which is what the wait below polls for.
        final Object[] got = new Object[4];
        service(TaskManager.class).execute(new BackgroundTask<String>() {
            @Override
            protected String doInBackground() {
                return "done";
            }

            @Override
            protected void onResult(String result, Throwable error, boolean cancelled) {
                got[0] = result;
                // The thread is checked inside the callback, because by the time the test thread
                // reads it the callback has already run.
                got[1] = Looper.myLooper() == Looper.getMainLooper();
            }
        });
        final IllegalStateException failure = new IllegalStateException("x");
        service(TaskManager.class).execute(new BackgroundTask<String>() {
            @Override
            protected String doInBackground() {
                // The exception thrown here must reach onResult as the same object, not a wrapper,
                // as assertSame checks.
                throw failure;
            }

            @Override
            protected void onResult(String result, Throwable error, boolean cancelled) {
                got[2] = error;
            }
        });
        BackgroundTask<String> cancelledTask = new BackgroundTask<String>() {
            @Override
            protected String doInBackground() {
                return "never";
            }

            @Override
            protected void onResult(String result, Throwable error, boolean cancelled) {
                got[3] = cancelled && result == null;
            }
        };
        // Cancelling before execute still leads to an onResult call, with cancelled true and a
        // null result.
        cancelledTask.cancel(true);
        service(TaskManager.class).execute(cancelledTask);
        AppTestSupport.idleUntil(() -> got[0] != null && got[2] != null && got[3] != null, 5000);
        assertEquals("done", got[0]);
        assertEquals(true, got[1]);
        assertSame(failure, got[2]);
        assertEquals(true, got[3]);
    }

    @Test
    public void httpClientTalksToTheServer() {
        AnalyticsService http = service(AnalyticsService.class);
        Map<String, String> form = new HashMap<>();
        form.put("code", "abc");
        form.put("deviceId", "dev 1&2");
        // The deviceId holds a space and an "&", and the server's stored form gets it back
        // unchanged, so the form values are encoded and decoded in a round trip.
        JSONObject user = http.post("http://service.example/celloplayer/get_userinfo.php", form);
        assertEquals("fail", user.optString("payStatus"));
        assertEquals("dev 1&2", standIn.server.received("get_userinfo.php").get(0).get("deviceId"));
        assertNotNull(http.postForString("https://www.service.example/player/get_payinfo.php", form));
        assertNotNull(http.get("http://service.example/celloplayer/get_config.php"));
        // A path the server does not answer yields null rather than an exception.
        assertNull(http.get("http://service.example/celloplayer/missing.php"));
        standIn.server.stop();
        // Once the server is stopped, both post methods return null instead of throwing.
        assertNull(http.postForString("http://service.example/celloplayer/get_payinfo.php", form));
        assertNull(http.post("http://service.example/celloplayer/get_userinfo.php", form));
    }

    @Test
    public void trialRulesHold() {
        AppSettings settings = AppSettings.getInstance();
        assertFalse(settings.hasTrialStarted());
        assertFalse(settings.isTrialOver());

        settings.initTrial();
        settings.saveTrialState();
        assertTrue(settings.hasTrialStarted());
        assertEquals(AppSettings.TRIAL_HOURS, settings.getRemainingHours());
        assertFalse(settings.isTrialOver());

        // A start exactly TRIAL_HOURS hours ago already counts as over, with 0 hours left.
        PreferenceStore.getInstance().putLong("trial_start", System.currentTimeMillis() - AppSettings.TRIAL_HOURS * HOUR);
        assertTrue(settings.isTrialOver());
        assertEquals(0, settings.getRemainingHours());

        // 30 hours into the trial the clock is set back 400 days: the trial is over
        long before = System.currentTimeMillis() + 400 * 24 * HOUR;
        PreferenceStore.getInstance().putLong("trial_start", before - 30 * HOUR);
        settings.setLastTrialCheck(before);
        assertTrue(settings.isTrialOver());
        assertEquals(0, settings.getRemainingHours());

        // Activation alone ends the trial-over state, but it stays pending until a payment is
        // confirmed.
        settings.markActivated();
        assertFalse(settings.isTrialOver());
        // the server never confirmed it: the pay sync's "false" drops it
        assertTrue(settings.hasPendingPayment());
        settings.clearPendingPayment();
        assertFalse(settings.isActivated());
        assertTrue(settings.isTrialOver());
        // Clearing the trial state makes the trial not over again, as on a fresh install.
        settings.clearTrialState();
        assertFalse(settings.isTrialOver());
    }

    @Test
    public void callerNamesShareOneStoredValue() {
        AppSettings settings = AppSettings.getInstance();
        AppSettings2 registered = service(AppSettings2.class);
        ConfigSettings config = service(ConfigSettings.class);
        // getInstance and both service lookups return the very same object, so a value written
        // through one type is read through the others.
        assertSame(settings, registered);
        assertSame(settings, config);

        // each config sync that gets nothing counts as one failure
        assertEquals(1, config.getRetryCount());
        assertEquals(2, config.getRetryCount());
    }

    @Test
    public void payInfoIsPostedWithWxUnionIdOnlyWhenSet() throws Exception {
        // The submit callback may run off the test thread, so the answer is held in an
        // AtomicReference.
        final AtomicReference<String> answer = new AtomicReference<>();
        PayInfoSubmitter submitter = new PayInfoSubmitter();
        submitter.setDeviceId("dev1");
        submitter.setOrderNumber("order1");
        submitter.submit((result, error) -> answer.set(result));
        AppTestSupport.idleUntil(() -> answer.get() != null, 5000);
        assertEquals("success", answer.get());

        // It is reset to null so that the wait below ends only on the second answer.
        answer.set(null);
        submitter.setWxUnid("wx1");
        submitter.submit((result, error) -> answer.set(result));
        AppTestSupport.idleUntil(() -> answer.get() != null, 5000);

        List<Map<String, String>> posts = standIn.server.received("post_payinfo.php");
        assertEquals("dev1", posts.get(0).get("deviceId"));
        assertEquals("order1", posts.get(0).get("orderNumber"));
        // Without setWxUnid, the form carries no wxunid key at all, not even an empty one.
        assertFalse(posts.get(0).containsKey("wxunid"));
        assertEquals("wx1", posts.get(1).get("wxunid"));
    }
}
