package com.evtavan.celloplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.evtavan.celloplayer.startup.LingXinStartupActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.ServerStandIn;

/**
 * The app's start under Robolectric, its host (not part of the test run): `mvn -B test -Dtest=AppStart`.
 * Starts the server stand-in and the launcher activity, runs the main looper for a few seconds,
 * starting each activity the app asks for as the system would, then saves the top activity's
 * window and each popup as PNG files in target/start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ServerStandIn server = ServerStandIn.start();
        try {
            Activity top = Robolectric.buildActivity(LingXinStartupActivity.class).setup().get();
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                // Each step takes at most one started activity. Only the app's own activities are
                // built; others are passed over.
                Intent next = shadowOf(top).getNextStartedActivity();
                if (next != null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(top.getPackageName())) {
                    // Built with the started intent, so its extras reach the new activity.
                    top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().get();
                }
            }
            File dir = new File("target/start");
            dir.mkdirs();
            save(top.getWindow().getDecorView(), new File(dir, "screen.png"));
            List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
            int popups = 0;
            for (View root : roots) {
                // Hidden windows and windows whose root is a DecorView are left out; the rest
                // count as popups.
                if (root != top.getWindow().getDecorView() && root.isShown()
                        && !root.getClass().getName().equals("com.android.internal.policy.DecorView")) {
                    save(root, new File(dir, "popup" + (++popups) + ".png"));
                }
            }
            System.out.println("Top activity: " + top.getClass().getName() + "; screen and " + popups
                    + " popup(s) saved in " + dir.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Draws as the window's own frame would, at the time of the main looper's clock. */
    private static void drawFrame(View view, Bitmap bitmap) throws Exception {
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(view);
        Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        // Animations take their time from the drawing time, so it is set to the looper's clock.
        drawingTime.setLong(info, SystemClock.uptimeMillis());
        // The bitmap is reused for both frames, and clearing it to transparent keeps the first
        // frame out of the second.
        bitmap.eraseColor(0);
        view.draw(new Canvas(bitmap));
    }

    private static void save(View view, File file) throws Exception {
        // 360 by 640 dp at xhdpi, two pixels per dp.
        int width = 720;
        int height = 1280;
        // Exact specs force every window, popups too, to the full screen size.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // the first frame starts a view's pending animation; the second, half a second on, shows
        // where it ends
        drawFrame(view, bitmap);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        drawFrame(view, bitmap);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
