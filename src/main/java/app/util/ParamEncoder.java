package app.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class ParamEncoder {

    /**
     * URL-encodes (UTF-8) a value, as form posts and the payment order's pass-back parameters
     * take it. The (String, String) form: the Charset one exists only from API 33.
     */
    public static String encode(String value) {
        try {
            // Spaces become "+", as form encoding wants: "a b&c" gives "a+b%26c".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not reached.
            throw new IllegalStateException(e);
        }
    }
}
