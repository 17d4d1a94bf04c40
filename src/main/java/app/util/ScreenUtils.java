/*
 * Pixel and resource helpers based on display metrics. The methods that take no context get the
 * Android context from AppContextHolder.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;

import app.context.AppContextHolder;

public class ScreenUtils {

    public static int dpToPx(float dpValue) {
        return dpToPxWithContext(AppContextHolder.getContext().getContext(), dpValue);
    }

    private static int dpToPxWithContext(Context context, float dpValue) {
        // Adds 0.5 before truncating in order to round: density 2.75 with 10 dp gives 27.5 + 0.5 =
        // 28 px.
        return (int) ((context.getResources().getDisplayMetrics().density * dpValue) + 0.5f);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Maps value linearly from [min1,max1] onto [min2,max2], so 5 in [0,10] mapped to [100,200]
     * gives 150. Values outside the source range extrapolate. Equal min1 and max1 give infinity or
     * NaN rather than an exception.
     */
    public static float mapRange(float value, float min1, float max1, float min2, float max2) {
        return min2 + ((max2 - min2) * ((value - min1) / (max1 - min1)));
    }

    private static Context getContext() {
        return AppContextHolder.getContext().getContext();
    }

    private static Resources getResources() {
        return getContext().getResources();
    }

    public static int getDimensionPixelSize(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    public static String getString(int id) {
        return getResources().getString(id);
    }

}
