/*
 * Tests the channel reader against a minimal zip laid out like an APK, built in memory. apk writes
 * one entry, then, when JSON is given, splices a signing-style block holding the JSON between the
 * entries and the central directory, and moves the central directory offset by the block's length.
 * contextWithApk points the application's source path at that file, which is where the reader
 * looks.
 */
package com.meituan.android.walle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A small APK-shaped zip; with a channel block before its central directory when json is given. */
    private File apk(String json) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            out.write("<manifest/>".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        byte[] bytes = zip.toByteArray();
        ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // ZipOutputStream writes no archive comment, so the end record is the last 22 bytes, and
        // its field at offset 16 holds the central directory offset.
        int eocd = bytes.length - 22;
        int cdOffset = data.getInt(eocd + 16);
        byte[] block = new byte[0];
        if (json != null) {
            byte[] value = json.getBytes(StandardCharsets.UTF_8);
            // The pair length (8), the pair ID (4), the value, the repeated size (8) and the
            // 16-byte magic. For a 10-byte value that is 46, and the buffer adds 8 for the leading
            // size field, giving 54.
            long blockSize = 8 + 4 + value.length + 8 + 16;
            ByteBuffer b = ByteBuffer.allocate((int) blockSize + 8).order(ByteOrder.LITTLE_ENDIAN);
            // The same size is written before and after the single ID-value pair, and the block
            // ends with the APK Signing Block magic.
            b.putLong(blockSize).putLong(4 + value.length).putInt(0x71777777).put(value)
                    .putLong(blockSize).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
            block = b.array();
        }
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        apk.write(bytes, 0, cdOffset);
        apk.write(block);
        // data wraps bytes, so this patch changes the array itself, and the write below copies the
        // updated end record.
        data.putInt(eocd + 16, cdOffset + block.length);
        apk.write(bytes, cdOffset, bytes.length - cdOffset);
        File file = folder.newFile();
        Files.write(file.toPath(), apk.toByteArray());
        return file;
    }

    private Context contextWithApk(File file) {
        Context context = RuntimeEnvironment.getApplication();
        // Points the source path at the built file.
        context.getApplicationInfo().sourceDir = file.getPath();
        return context;
    }

    @Test
    public void readsTheChannelThatTheApkCarries() throws Exception {
        Context context = contextWithApk(apk("{\"channel\":\"school\",\"build\":\"7\"}"));
        assertEquals("school", WalleChannelReader.getChannel(context));
        assertEquals("7", WalleChannelReader.getChannelInfo(context).getExtraInfo().get("build"));
    }

    @Test
    public void keepsTheDefaultOnlyWhenTheApkCarriesNoChannel() throws Exception {
        // With no block in the file, the reader returns the given default and no channel info.
        assertEquals("official", WalleChannelReader.getChannel(contextWithApk(apk(null)), "official"));
        assertNull(WalleChannelReader.getChannelInfo(contextWithApk(apk(null))));
    }
}
