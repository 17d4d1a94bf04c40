package app.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class ParamEncoder {

    /**
     * URL-encodes (UTF-8) a value that the payment order passes back, as the payment protocol
     * takes it.
     */
    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
