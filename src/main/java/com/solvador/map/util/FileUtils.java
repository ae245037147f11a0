package com.solvador.map.util;

import com.solvador.map.App;

import java.io.File;

/**
 * File and directory helpers.
 */
public class FileUtils {

    /**
     * Joins the parts below the app's data storage directory, creates that directory and returns
     * its path without a trailing separator, e.g. ("log", "nav") gives ".../HuiMap/log/nav".
     */
    public static String buildExternalDirectoryPath(String... parts) {
        StringBuilder path = new StringBuilder(App.getDataStoragePath());
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                path.append(File.separator);
            }
            path.append(parts[i]);
        }
        File dir = new File(path.toString());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Deletes everything inside the directory; the directory itself stays.
     */
    public static void cleanDirectory(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                cleanDirectory(file.getAbsolutePath());
            }
            file.delete();
        }
    }
}
