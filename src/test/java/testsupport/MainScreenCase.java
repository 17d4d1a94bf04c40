package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.evtavan.celloplayer.startup.LingXinMainActivity;

import java.time.Duration;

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
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the main screen and waits for its config sync (the stand-in's price is 12.5). */
    protected void open() throws Exception {
        controller = Robolectric.buildActivity(LingXinMainActivity.class).setup();
        activity = controller.get();
        AppTestSupport.idleUntil(() -> AppSettings.getInstance().getPrice() == 12.5f, 8000);
        idle(600);
    }

    /** Clicks a view of the newest popup that holds it. */
    protected static void click(int id) {
        View root = Windows.popupWith(id);
        root.findViewById(id).performClick();
        idle(600);
    }
}
