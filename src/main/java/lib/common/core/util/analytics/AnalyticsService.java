package lib.common.core.util.analytics;

import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP calls to the app's server; each answers null when the request fails.
 */
public interface AnalyticsService {
    /** Form-encoded POST whose answer is a JSON object. */
    JSONObject post(String url, Map<String, String> params);

    /** Form-encoded POST whose answer is plain text. */
    String postForString(String url, Map<String, String> params);

    /**
     * Plain GET. The answer comes back as UTF-8 text, or null on failure.
     */
    String get(String url);
}
