/*
 * Small stream helpers: wraps a byte array as an InputStream and passes closeQuietly straight
 * through to FileUtils.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.InputStream;

public final class IoUtils {

    public static InputStream toInputStream(byte[] data) {
        return new ByteArrayInputStream(data);
    }

    public static void closeQuietly(Closeable closeable) {
        FileUtils.closeQuietly(closeable);
    }
}
