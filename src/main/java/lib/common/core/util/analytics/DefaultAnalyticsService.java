/*
 * Makes the app's HTTP calls with HttpURLConnection. get and postForString both go through
 * request, which returns the response body as UTF-8 text, and post then parses that text as a JSON
 * object. Form bodies are built by encodeForm as URL-encoded key=value pairs. Network errors,
 * error statuses and unparseable answers are all logged and turned into null, so callers only need
 * to test for null.
 */
package lib.common.core.util.analytics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

import app.util.IoUtils;
import app.util.Logger;
import app.util.ParamEncoder;

public class DefaultAnalyticsService implements AnalyticsService {
    @Override
    public JSONObject post(String url, Map<String, String> params) {
        String body = postForString(url, params);
        if (body == null) {
            return null;
        }
        try {
            // A body that is not a JSON object, such as an array or plain text, throws here and is
            // logged as a failure.
            return new JSONObject(body);
        } catch (Exception e) {
            Logger.log("not a JSON answer from " + url + ": " + body);
            return null;
        }
    }

    @Override
    public String postForString(String url, Map<String, String> params) {
        // A null or empty params map still gives an empty string rather than null, so this always
        // makes a POST, at worst with an empty body.
        return request(url, encodeForm(params));
    }

    @Override
    public String get(String url) {
        return request(url, null);
    }

    private static String encodeForm(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // An entry with a null value is left out entirely, key included; {a=1, b=null}
                // encodes as a=1.
                if (entry.getValue() == null) {
                    continue;
                }
                // The separator goes only between written pairs, so there is never a leading or
                // trailing &.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Key and value are both UTF-8 URL-encoded: key a with value x y&z becomes
                // a=x+y%26z.
                sb.append(ParamEncoder.encode(entry.getKey())).append('=').append(ParamEncoder.encode(entry.getValue()));
            }
        }
        return sb.toString();
    }

    /**
     * A GET when form is null, else a POST of the form; null on any failure (getInputStream throws on a 4xx or 5xx answer).
     */
    private String request(String url, String form) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (form != null) {
                connection.setRequestMethod("POST");
                // getOutputStream throws unless output has been enabled first.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 at the end of the stream; the > 0 test also stops on a zero-length
            // read.
            while ((len = in.read(buffer)) > 0) {
                body.write(buffer, 0, len);
            }
            return body.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            Logger.log("request to " + url + " failed: " + e);
            return null;
        } finally {
            // Runs after success and after failure alike; in is still null when the failure came
            // before a response.
            IoUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
