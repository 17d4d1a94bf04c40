package app.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class ParamEncoder {

    /**
     * URL-encodes (UTF-8) a value, as form posts and the payment order's pass-back parameters
     * take it.
     */
    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
