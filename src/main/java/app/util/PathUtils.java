/*
 * Path helpers: joining two path parts with one slash between them, recursive directory deletion,
 * existence checks, and deletion of either a file or a directory.
 */
package app.util;

import java.io.File;

public class PathUtils {

    /**
     * A null base gives "" and a null child gives base. One leading slash is dropped from child,
     * and a slash is added when base lacks one, so ("/data","/x") and ("/data/","x") both give
     * "/data/x".
     */
    public static String joinPath(String base, String child) {
        if (base == null) {
            return "";
        }
        if (child == null) {
            return base;
        }
        if (child.startsWith("/")) {
            child = child.substring(1);
        }
        if (!base.endsWith("/")) {
            return base + "/" + child;
        }
        return base + child;
    }

    /**
     * Works depth-first: files and subdirectories are removed before the directory itself, and it
     * stops with false at the first failure. A path that is not an existing directory also gives
     * false.
     */
    public static boolean deleteDirectory(String path) {
        if (!path.endsWith(File.separator)) {
            path = path + File.separatorChar;
        }
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            File[] listFiles = file.listFiles();
            boolean deleted = true;
            for (int i = 0; i < listFiles.length; i++) {
                if (listFiles[i].isFile()) {
                    deleted = deleteFile(listFiles[i].getAbsolutePath());
                    if (!deleted) {
                        break;
                    }
                } else {
                    deleted = deleteDirectory(listFiles[i].getAbsolutePath());
                    if (!deleted) {
                        break;
                    }
                }
            }
            if (!deleted) {
                return false;
            }
            return file.delete();
        }
        return false;
    }

    private static boolean deleteFile(String path) {
        File file = new File(path);
        if (!file.isFile() || !file.exists()) {
            return false;
        }
        file.delete();
        return true;
    }

    public static boolean exists(String path) {
        // Null or empty paths give false without touching the file system.
        if (path == null || path.length() == 0) {
            return false;
        }
        return new File(path).exists();
    }

    /**
     * Any exception, such as one from a null path, gives false.
     */
    public static boolean deletePath(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }
            if (file.isFile()) {
                return deleteFile(path);
            }
            return deleteDirectory(path);
        } catch (Exception unused) {
            return false;
        }
    }

}
