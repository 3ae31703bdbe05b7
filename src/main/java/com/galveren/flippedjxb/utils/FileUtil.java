/*
 * Static helpers that delete paths and read or write whole files as UTF-8 text. The read and write
 * methods return null or false on IOException instead of throwing. Both close their stream through
 * close(), which skips null and ignores close failures.
 */
package com.galveren.flippedjxb.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写与删除。
 */
public class FileUtil {

    /**
     * 删除文件或整个目录。
     *
     * @return 删除后已不存在时为 true（原本就不存在也为 true）
     */
    public static boolean deleteAllfile(File file) {
        // Children go first because File.delete fails on a non-empty directory. Individual
        // failures are ignored, and only the final existence check reports them.
        if (file.isDirectory()) {
            // listFiles gives null on an I/O error, and then the directory delete below fails and
            // false is returned.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteAllfile(child);
                }
            }
        }
        file.delete();
        return !file.exists();
    }

    /**
     * 删除路径所指的文件或目录。
     */
    public static boolean removeAllFile(String path) {
        return deleteAllfile(new File(path));
    }

    /**
     * 删除单个文件。
     */
    public static boolean removeFile(String path) {
        File file = new File(path);
        // A missing file counts as removed. A non-empty directory is not deleted and gives false.
        return !file.exists() || file.delete();
    }

    /**
     * @return 文件的 UTF-8 文本，读不到时为 null
     */
    public static String readFile(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding runs once over all bytes, so a multi-byte character split across two buffer
            // reads still decodes correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * 以 UTF-8 写入文本，覆盖原文件，需要时创建上级目录。
     */
    public static boolean saveStringTofile(String content, File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // A failed mkdirs is not checked here. It surfaces when the FileOutputStream cannot
            // open, and false is returned.
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            // Opening truncates any existing content before the new bytes are written.
            out = new FileOutputStream(file);
            out.write(content.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            close(out);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
