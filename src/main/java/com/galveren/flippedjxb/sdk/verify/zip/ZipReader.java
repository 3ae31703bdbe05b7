/*
 * Opens the zip once and keeps the ZipFile open until close(), so enumerations and streams must be
 * used before that call. getEntries wraps the ZipFile's enumeration lazily, turning each ZipEntry
 * into a ZipItem only when it is asked for. getInputStream hands that item's entry back to the
 * same ZipFile.
 */
package com.galveren.flippedjxb.sdk.verify.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 读取 zip 包，项名按给定字符集（如 GBK）解出；标明 UTF-8 的项仍按 UTF-8。
 */
public class ZipReader {

    private final ZipFile zipFile;

    public ZipReader(String path, String encoding) throws IOException {
        // An unknown encoding name makes Charset.forName throw an unchecked exception, not an
        // IOException.
        zipFile = new ZipFile(new File(path), Charset.forName(encoding));
    }

    public Enumeration<ZipItem> getEntries() {
        final Enumeration<? extends ZipEntry> entries = zipFile.entries();
        return new Enumeration<ZipItem>() {
            @Override
            public boolean hasMoreElements() {
                return entries.hasMoreElements();
            }

            @Override
            public ZipItem nextElement() {
                // Each call builds a new wrapper, so two passes give distinct ZipItems for the
                // same entries.
                return new ZipItem(entries.nextElement());
            }
        };
    }

    public InputStream getInputStream(ZipItem item) throws IOException {
        return zipFile.getInputStream(item.getEntry());
    }

    public void close() throws IOException {
        zipFile.close();
    }
}
