/*
 * Stores each key's value in its own file under one directory, behind an 8-byte expiry time
 * written with writeLong. Strings are stored as UTF-8 and Serializable objects as Java
 * serialization bytes. Every read goes through read(), which checks the expiry, deletes an expired
 * file and returns the bytes after the header. I/O failures are swallowed, so a put then does
 * nothing and a get returns null.
 */
package com.galveren.flippedjxb.utils;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 目录下的键值缓存，每个键一个文件。值可以带保存时长（秒），过期后读出为 null 并删除。
 */
public class ACache {

    /**
     * Written in place of an expiry time for values kept without limit.
     */
    private static final long NEVER = -1;

    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        // The mkdirs result is ignored, so a directory that cannot be made only shows up later as
        // writes that do nothing.
        dir.mkdirs();
    }

    public static ACache get(Context context) {
        // Each call builds a new instance over the same folder, so instances share their files.
        return get(new File(context.getCacheDir(), "ACache"));
    }

    public static ACache get(File dir) {
        return new ACache(dir);
    }

    private File file(String key) {
        // The name joins the key's hashCode with the key after every character outside letters,
        // digits, underscore, dot and hyphen becomes an underscore. "a/b" and "a_b" both become
        // "a_b", and the hash prefix keeps their files apart.
        return new File(dir, String.valueOf(key.hashCode()) + "_" + key.replaceAll("[^A-Za-z0-9_.-]", "_"));
    }

    public void put(String key, String value) {
        put(key, value, -1);
    }

    /**
     * @param saveTime 保存秒数，小于 0 为不过期
     */
    public void put(String key, String value, int saveTime) {
        try {
            write(key, value.getBytes("UTF-8"), saveTime);
        } catch (IOException ignored) {
        }
    }

    public void put(String key, Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            // Objects never expire. A serialization failure, including a non-serializable field,
            // ends in the ignored IOException.
            write(key, bytes.toByteArray(), -1);
        } catch (IOException ignored) {
        }
    }

    public String getAsString(String key) {
        byte[] data = read(key);
        try {
            // null from read means missing, expired or unreadable. UTF-8 is always available, so
            // the catch is only there for the checked exception.
            return data == null ? null : new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public Object getAsObject(String key) {
        byte[] data = read(key);
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any failure, including stored bytes that no longer match their class, returns null
            // instead of throwing.
            return null;
        }
    }

    private void write(String key, byte[] data, int saveTime) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file(key)));
        try {
            // Expiry is absolute wall-clock time: saveTime 60 at now = 1,000,000 ms stores
            // 1,060,000. Multiplying by 1000L keeps large second counts from overflowing int.
            out.writeLong(saveTime < 0 ? NEVER : System.currentTimeMillis() + saveTime * 1000L);
            out.write(data);
        } finally {
            out.close();
        }
    }

    private byte[] read(String key) {
        File file = file(key);
        if (!file.isFile()) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                // A file shorter than 8 bytes throws EOFException here and reads as null.
                long expires = in.readLong();
                // Expired only once the clock has passed the stored time. The stream is closed
                // before delete, and the finally block closes it a second time.
                if (expires != NEVER && expires < System.currentTimeMillis()) {
                    in.close();
                    file.delete();
                    return null;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // Everything after the header is the value.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
