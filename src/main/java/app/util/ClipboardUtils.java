package app.util;

import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtils {
    /**
     * The text is trimmed first; a null text throws NullPointerException.
     */
    public static void copyToClipboard(String text, Context context) {
        ((ClipboardManager) context.getSystemService("clipboard")).setText(text.trim());
    }
}
