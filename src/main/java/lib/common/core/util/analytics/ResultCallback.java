/*
 * Receives an async call's text result together with any error it raised.
 */
package lib.common.core.util.analytics;

public interface ResultCallback {
    void onResult(String result, Throwable error);
}
