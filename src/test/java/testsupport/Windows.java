package testsupport;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** What the app's popups show: the texts of every window but the activities' own. */
public final class Windows {

    public static List<String> popupTexts() {
        return popupTextsSince(new ArrayList<>());
    }

    /** The texts of the popups that were not open yet when earlier was taken. */
    public static List<String> popupTextsSince(List<View> earlier) {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            if (!root.getClass().getName().equals("com.android.internal.policy.DecorView") && !earlier.contains(root)) {
                collect(root, texts);
            }
        }
        return texts;
    }

    public static List<View> roots() {
        return new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Clicks a view of the newest popup that holds it, and lets the popups animate. */
    public static void click(int id) {
        popupWith(id).findViewById(id).performClick();
        AppTestSupport.idle(600);
    }

    /** The popup window root holding a view with this id, or null. */
    public static View popupWith(int id) {
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = roots.get(i).findViewById(id);
            if (found != null && !roots.get(i).getClass().getName().equals("com.android.internal.policy.DecorView")) {
                return roots.get(i);
            }
        }
        return null;
    }
}
