package app.util;

import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtils {
    /**
     * The text is trimmed first; a null str throws NullPointerException.
     */
    public static void copyToClipboard(String str, Context context) {
        ((ClipboardManager) context.getSystemService("clipboard")).setText(str.trim());
    }
}
