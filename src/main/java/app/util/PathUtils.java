package app.util;

import java.io.File;

public class PathUtils {

    /**
     * A null base gives "", a null child gives the base; exactly one slash separates the parts,
     * e.g. "a/" and "/b" give "a/b".
     */
    public static String joinPath(String str, String str2) {
        if (str == null) {
            return "";
        }
        if (str2 == null) {
            return str;
        }
        String str3 = "/";
        if (str2.startsWith(str3)) {
            str2 = str2.substring(1);
        }
        if (!str.endsWith(str3)) {
            return str + str3 + str2;
        }
        return str + str2;
    }

    /**
     * Recursive delete that stops at the first failure and leaves the rest in place.
     */
    public static boolean deleteDirectory(String str) {
        char c;
        if (!str.endsWith(File.separator)) {
            c = File.separatorChar;
            str = str + c;
        }
        File file = new File(str);
        if (file.exists() && file.isDirectory()) {
            // listFiles can return null on an I/O error, and the loop below would then throw.
            File[] listFiles = file.listFiles();
            boolean z = true;
            for (int i = 0; i < listFiles.length; i++) {
                if (listFiles[i].isFile()) {
                    z = deleteFile(listFiles[i].getAbsolutePath());
                    if (!z) {
                        break;
                    }
                } else {
                    z = deleteDirectory(listFiles[i].getAbsolutePath());
                    if (!z) {
                        break;
                    }
                }
            }
            if (!z) {
                return false;
            }
            return file.delete();
        }
        return false;
    }

    private static boolean deleteFile(String str) {
        File file = new File(str);
        if (!file.isFile() || !file.exists()) {
            return false;
        }
        // Returns true even if delete itself fails.
        file.delete();
        return true;
    }

    public static boolean exists(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        return new File(str).exists();
    }

    /**
     * Handles both files and directories; a missing path or any exception returns false.
     */
    public static boolean deletePath(String str) {
        try {
            File file = new File(str);
            if (!file.exists()) {
                return false;
            }
            if (file.isFile()) {
                return deleteFile(str);
            }
            return deleteDirectory(str);
        } catch (Exception unused) {
            return false;
        }
    }

}
