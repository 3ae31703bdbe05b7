package com.jalrorix.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Files and folders: the cache file of a url, the storage folder the user picked, copies, zips,
 * sizes and text files.
 */
public class FileUtils {

    /** A storage volume that downloads can go to. */
    public static class StorageVolume {
        public String path;

        public StorageVolume(String path) {
            this.path = path;
        }
    }

    /** The file a url's content is cached in: its MD5 name in the app's cache folder. */
    public static File getCacheFile(Context context, String url) {
        return new File(context.getCacheDir(), FileNameUtils.md5(url));
    }

    /** The folder of the web pages that came with the app. */
    public static File getLocalPageDir(Context context) {
        return new File(context.getFilesDir(), "local_page");
    }

    /** The folder of the web pages downloaded as updates. */
    public static File getDownloadPageDir(Context context) {
        return new File(context.getFilesDir(), "download_page");
    }

    /** The folder of the resources the web pages share. */
    public static File getCacheResDir(Context context) {
        return new File(context.getFilesDir(), "cache_res");
    }

    /** The folder downloads go to: the one the user picked, else the app's external files folder. */
    public static String getStoragePath(Context context) {
        String path = PrefUtils.getString(context, "storage_path", null);
        if (path == null) {
            File dir = context.getExternalFilesDir(null);
            path = (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
        }
        return path;
    }

    public static void setStoragePath(Context context, String path) {
        PrefUtils.putString(context, "storage_path", path);
    }

    /** The app's own folder inside a volume, to append to the volume's root. */
    public static String getAppDirName(Context context) {
        return File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName()
                + File.separator + "files";
    }

    /** Whether a folder is an app's own folder of a volume (writable without a permission). */
    public static boolean isAppSpecificDir(File dir) {
        return dir.getAbsolutePath().contains(File.separator + "Android" + File.separator + "data" + File.separator);
    }

    /**
     * The volumes downloads can go to: the primary external storage's root, then the app's own
     * folder on each removable volume (whose root apps can't write).
     */
    public static ArrayList<StorageVolume> getStorageVolumes(Context context) {
        ArrayList<StorageVolume> volumes = new ArrayList<>();
        volumes.add(new StorageVolume(Environment.getExternalStorageDirectory().getAbsolutePath()));
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            if (dirs[i] != null) {
                volumes.add(new StorageVolume(dirs[i].getAbsolutePath()));
            }
        }
        return volumes;
    }

    /** Whether the file holds no bytes. */
    public static boolean isEmptyFile(File file) {
        return file.length() == 0;
    }

    /** The bytes of all files under a folder; 0 for null or a missing folder. */
    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getDirSize(f);
            }
        }
        return size;
    }

    /** Deletes a file or a folder with all it holds; true when nothing is left. */
    public static boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteDir(f);
            }
        }
        return dir.delete();
    }

    /** Copies a file to a file named name in dir. */
    public static void copyFile(File src, File dir, String name) throws IOException {
        copyFile(src, new File(dir, name));
    }

    public static void copyFile(File src, File dest) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            writeToFile(in, dest);
        } finally {
            in.close();
        }
    }

    /** Copies a folder's content into another folder, which is made when missing. */
    public static void copyDir(File src, File dest) throws IOException {
        if (!dest.exists() && !dest.mkdirs()) {
            throw new IOException("can't make " + dest);
        }
        File[] files = src.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            File target = new File(dest, f.getName());
            if (f.isDirectory()) {
                copyDir(f, target);
            } else {
                copyFile(f, target);
            }
        }
    }

    /** Moves a folder: renames it, or copies and deletes it across volumes; false on failure. */
    public static boolean moveDir(File src, File dest) {
        if (src.renameTo(dest)) {
            return true;
        }
        try {
            copyDir(src, dest);
            deleteDir(src);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Writes the rest of a stream to a file (making its folder); the stream stays open. */
    public static void writeToFile(InputStream in, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    public static void writeToFile(byte[] data, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public static void writeString(String text, File file, String charset) throws IOException {
        writeToFile(text.getBytes(charset), file);
    }

    /** Reads the rest of a stream as text; the stream stays open. */
    public static String readString(InputStream in, String charset) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(charset);
    }

    /**
     * Unpacks a zip into a folder. With hashNames each file is stored under the MD5 of its name
     * ({@link FileNameUtils#md5}), its folders keeping their names: this is how a downloaded
     * book's files are kept, and how the book reader looks them up.
     */
    public static void unzip(File zip, File dir, boolean hashNames) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            String root = dir.getCanonicalPath();
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName();
                String path = new File(dir, name).getCanonicalPath();
                if (!path.equals(root) && !path.startsWith(root + File.separator)) {
                    throw new IOException("zip entry outside folder: " + name);
                }
                if (entry.isDirectory()) {
                    new File(dir, name).mkdirs();
                    continue;
                }
                if (hashNames) {
                    int slash = name.lastIndexOf('/');
                    name = name.substring(0, slash + 1) + FileNameUtils.md5(name.substring(slash + 1));
                }
                writeToFile(in, new File(dir, name));
            }
        } finally {
            in.close();
        }
    }
}
