/*
 * Singleton that puts an activity's decor view into sticky immersive full screen, or takes it out,
 * by adding or masking off one fixed set of system UI flags and leaving any other flags as they
 * were. It also reads the window's display cutout. A cutout can only be read from API 28 and once
 * the decor view has root insets; in every other case the cutout queries report none.
 */
package lib.common.core.util.immersive;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.Window;

/**
 * Immersive full screen for an activity, and the display cutout of a window.
 */
public final class ImmersiveHelper {
    private static final ImmersiveHelper instance = new ImmersiveHelper();
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    public static ImmersiveHelper getInstance() {
        return instance;
    }

    public void attach(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | IMMERSIVE_FLAGS);
    }

    public void detach(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Clears just these six flags, so flags set elsewhere survive a detach.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~IMMERSIVE_FLAGS);
    }

    private DisplayCutout getCutout(Window window) {
        if (Build.VERSION.SDK_INT < 28) {
            return null;
        }
        WindowInsets insets = window.getDecorView().getRootWindowInsets();
        // getRootWindowInsets is null before the view is attached, so a query made that early
        // reads as no cutout.
        return insets == null ? null : insets.getDisplayCutout();
    }

    public boolean hasCutout(Window window) {
        return getCutout(window) != null;
    }

    /**
     * Height in pixels that the cutout takes from the top of the window; 0 without one.
     */
    public int getCutoutHeight(Window window) {
        DisplayCutout cutout = getCutout(window);
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }
}
