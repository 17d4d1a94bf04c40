/*
 * Base class for main-screen tests. Each test gets a StandInRule server, singletons reset before
 * it runs, and the activity shut down after it when one was opened. open builds the screen and
 * blocks until the config sync has stored the server's price.
 */
package testsupport;

import static testsupport.AppTestSupport.idle;

import com.evtavan.celloplayer.startup.LingXinMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import lib.common.core.account.AppSettings;

/** A main screen run against the server stand-in. */
public abstract class MainScreenCase {
    @Rule
    public StandInRule standIn = new StandInRule();

    protected ActivityController<LingXinMainActivity> controller;
    protected LingXinMainActivity activity;

    @Before
    public void resetApp() throws Exception {
        AppTestSupport.resetSingletons();
    }

    @After
    public void closeMainScreen() {
        // The controller is null when a test never calls open.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Opens the main screen and waits for its config sync (the stand-in's price is 12.5). */
    protected void open() throws Exception {
        controller = Robolectric.buildActivity(LingXinMainActivity.class).setup();
        activity = controller.get();
        // A stored price of 12.5 shows that the screen's config sync has reached the server and
        // written its answer. The wait polls in real time, up to 8 s.
        AppTestSupport.idleUntil(() -> AppSettings.getInstance().getPrice() == 12.5f, 8000);
        // The extra 600 ms of looper time runs UI work posted after the sync.
        idle(600);
    }
}
