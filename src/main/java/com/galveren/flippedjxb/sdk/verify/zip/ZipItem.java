/*
 * Wraps one ZipEntry so callers outside the package see only its name and directory flag, while
 * ZipReader keeps the entry for opening its stream.
 */
package com.galveren.flippedjxb.sdk.verify.zip;

import java.util.zip.ZipEntry;

/**
 * zip 包里的一项，名字已按 {@link ZipReader} 的字符集解出。
 */
public class ZipItem {

    private final ZipEntry entry;

    ZipItem(ZipEntry entry) {
        this.entry = entry;
    }

    ZipEntry getEntry() {
        return entry;
    }

    public String getName() {
        return entry.getName();
    }

    public boolean isDirectory() {
        return entry.isDirectory();
    }
}
