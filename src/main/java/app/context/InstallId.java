/*
 * Keeps a per-install random id. On first need it writes a UUID to a file in the app's external
 * files directory, or in internal files when that is unavailable, and then reads it back. The
 * result is cached in a static field, and getInstallId is synchronized, so concurrent first calls
 * are handled one at a time.
 */
package app.context;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallId {
    /**
     * Null until a read succeeds. An empty string also stays cached, because only null triggers a
     * new read.
     */
    private static String installId;

    private static String readInstallId(String installIdPath) {
        try {
            File installIdFile = new File(installIdPath, "CELLO_PLAYER_INSTALL");
            if (!installIdFile.exists()) {
                // Later reads return this same UUID for as long as the file is kept.
                writeRandomId(installIdFile);
            }
            return readFile(installIdFile);
        } catch (Exception e) {
            e.printStackTrace();
            // Null makes getInstallId retry once.
            return null;
        }
    }

    private static String getStorageDir(Context context) {
        try {
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null) {
                return externalFilesDir.getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return context.getFilesDir().getPath();
    }

    public synchronized static String getInstallId(Context context) {
        if (installId == null) {
            installId = readInstallId(getStorageDir(context));
            // One retry on a null or empty result, using the same directory. If it fails again,
            // that null or empty value is returned.
            if (TextUtils.isEmpty(installId)) {
                installId = readInstallId(getStorageDir(context));
            }
        }
        return installId;
    }

    private static String readFile(File file) throws IOException {
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        byte[] bytes = new byte[(int) randomAccessFile.length()];
        randomAccessFile.readFully(bytes);
        randomAccessFile.close();
        // Decodes with the platform default charset. The UUID text written below is ASCII, so it
        // round-trips.
        return new String(bytes);
    }

    private static void writeRandomId(File file) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        fileOutputStream.write(UUID.randomUUID().toString().getBytes());
        fileOutputStream.close();
    }
}
