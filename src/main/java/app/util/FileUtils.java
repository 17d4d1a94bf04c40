/*
 * File helpers for quiet closing, deleting plain files, and copying a bundled asset to a path,
 * using the app context held by AppContextHolder.
 */
package app.util;

import android.content.Context;

import app.context.AppContextHolder;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final FileUtils instance = new FileUtils();

    /**
     * Null is ignored, and an IOException from close is printed rather than thrown, so this can be
     * used in finally blocks.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only an existing regular file. Directories, missing paths and any exception give
     * false.
     */
    public static boolean deleteFile(String path) {
        try {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                return file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static Context getContext() {
        return AppContextHolder.getContext().getContext();
    }

    public static FileUtils getInstance() {
        return instance;
    }

    // Copies an asset to the given path, replacing any existing file; on failure the partial copy
    // is deleted and the exception passed on
    public void copyAsset(String assetName, String path) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // Deleting first means that if the asset fails to open, no stale earlier copy is left
            // at the path.
            deleteFile(path);
            inputStream = getContext().getResources().getAssets().open(assetName);
            outputStream = new FileOutputStream(path);
            byte[] buffer = new byte[inputStream.available()];
            int len;
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            deleteFile(path);
            // Rethrown after cleanup, so callers see the original exception. This compiles under
            // throws IOException because the try body throws no other checked exception.
            throw e;
        } finally {
            // Both streams are closed on success and on failure. Either may still be null if
            // opening failed.
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }
}
