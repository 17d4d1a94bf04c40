/*
 * Switches status bar icons between dark and light, and makes the status bar transparent over the
 * content. setStatusBarMode first tries a vendor window flag through reflection, then falls back
 * to the standard flag on API 23 and up. setTranslucentStatus builds on setStatusBarMode.
 */
package app.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class StatusBarUtils {

    // Sets the MIUI-specific dark status bar flag, looked up by reflection
    public static boolean setDarkStatusIcon(Window window, boolean isDark) {
        // A null window, or any missing class, field or method, makes this return false so the
        // caller can try the standard path.
        if (window != null) {
            Class<? extends Window> cls = window.getClass();
            try {
                Class<?> layoutParamsDef = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                int darkModeFlag = layoutParamsDef.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParamsDef);
                Method setExtraFlags = cls.getMethod("setExtraFlags", Integer.TYPE, Integer.TYPE);
                if (isDark) {
                    // The second argument is the mask: the flag is set when the value equals the
                    // mask and cleared when the value is 0.
                    setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    setExtraFlags.invoke(window, 0, darkModeFlag);
                }
                if (Build.VERSION.SDK_INT >= 23) {
                    if (isDark) {
                        // Replaces all visibility flags with this single flag, dropping any layout
                        // flags set earlier.
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    } else {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Returns 1 when the reflective flag worked and 3 when the API 23 flag was used. It returns 0
     * below API 19, and on API 19 to 22 when the vendor flag is unavailable.
     */
    public static int setStatusBarMode(Activity activity, boolean isDark) {
        if (Build.VERSION.SDK_INT >= 19) {
            if (setDarkStatusIcon(activity.getWindow(), isDark)) {
                return 1;
            }
            if (Build.VERSION.SDK_INT >= 23) {
                if (isDark) {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
                return 3;
            }
            return 0;
        }
        return 0;
    }

    public static void setTranslucentStatus(Activity activity) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            // Cleared so the status bar color below takes effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            setStatusBarMode(activity, false);
            // Read after setStatusBarMode, which may have overwritten the flags, so the layout
            // flags are ORed onto its result. These layout flags let content extend under the
            // status bar.
            int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(systemUiVisibility | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // Needed for setStatusBarColor.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Color 0 is fully transparent.
            window.setStatusBarColor(0);
        }
    }
}
