/*
 * Stand-in for the PDF library's file helper (com.zaltero.uiextensions.utils.AppFileUtil): folder
 * sizes, and the flag that stops thumbnail rendering once memory ran out.
 */
package com.zaltero.uiextensions.utils;

import java.io.File;

public class AppFileUtil {
    private static AppFileUtil instance;

    /** Set once rendering ran out of memory; the thumbnail renderer locks on it and then gives up. */
    public Boolean isOOMHappened = false;

    public static synchronized AppFileUtil getInstance() {
        if (instance == null) instance = new AppFileUtil();
        return instance;
    }

    /** The bytes of all files under path (0 for a missing path). */
    public static long getFolderSize(String path) {
        return size(new File(path));
    }

    private static long size(File file) {
        if (file.isFile()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) total += size(child);
        }
        return total;
    }
}
