package com.jalrorix.util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File names made from urls and names: the MD5 of a text, in 32 lower-case hex digits, names cache
 * files and the files of a downloaded book; it is also the signature of request parameters.
 */
public class FileNameUtils {

    /** The MD5 of the UTF-8 text, as 32 lower-case hex digits. */
    public static String md5(String text) {
        return toHex(digest().digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8)));
    }

    /** The MD5 of a file's content, as 32 lower-case hex digits; "" when the file can't be read. */
    public static String fileMd5(File file) {
        MessageDigest md = digest();
        try {
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    md.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return "";
        }
        return toHex(md.digest());
    }

    /** The last segment of a url's path ("a.jpg" of "http://h/x/a.jpg?s=1"), or the url's MD5 when it has none. */
    public static String getFileName(String url) {
        String name = TextUtils.isEmpty(url) ? null : Uri.parse(url).getLastPathSegment();
        return TextUtils.isEmpty(name) ? md5(url) : name;
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
