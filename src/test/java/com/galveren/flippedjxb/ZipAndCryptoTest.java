/*
 * Checks two SDK helpers against inputs built by hand: ZipExtractor unpacks an archive whose entry
 * names are GBK-encoded and refuses one whose entry climbs out of its target folder, and Crypto's
 * name encodings and text decoding each round-trip. Archives are built in memory by
 * SdkTestSupport.zip and written into a JUnit temporary folder, so every test starts from fresh
 * files.
 */
package com.galveren.flippedjxb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galveren.flippedjxb.sdk.verify.Crypto;
import com.galveren.flippedjxb.sdk.verify.ZipExtractor;
import com.galveren.flippedjxb.utils.FileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ZipAndCryptoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call creates a new, uniquely named file, so two archives written in one test never
     * overwrite each other.
     */
    private File write(byte[] bytes) throws Exception {
        File zip = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write(bytes);
        }
        return zip;
    }

    @Test
    public void gbkNamedEntriesExtractUnderTheirNamesAndEscapingEntriesAreRefused() throws Exception {
        File zip = write(SdkTestSupport.zip(Charset.forName("GBK"), "课本/第一课.txt", "hello"));
        File out = new File(folder.getRoot(), "out");
        new ZipExtractor().extract(zip.getPath(), out.getPath());
        assertEquals("hello", FileUtil.readFile(new File(out, "课本/第一课.txt").getPath()));

        // The entry ../evil.txt resolves one level above out2, to the temporary folder's root; an
        // IOException is expected, and nothing may have been written at that spot.
        File evil = write(SdkTestSupport.zip(Charset.forName("GBK"), "../evil.txt", "x"));
        try {
            new ZipExtractor().extract(evil.getPath(), new File(folder.getRoot(), "out2").getPath());
            fail("an entry outside the target folder is refused");
        } catch (IOException expected) {
            assertFalse(new File(folder.getRoot(), "evil.txt").exists());
        }
    }

    @Test
    public void namesEncodeToFileNameCharactersAndDecodeBack() throws Exception {
        String path = "data/模块 1/audio/a.mp3";
        // The output holds only upper-case letters and the digits 2-7, with no padding, so it can
        // serve as a file name; decoding also accepts the lower-case form.
        assertTrue(Crypto.encode32(path).matches("[A-Z2-7]+"));
        assertEquals(path, Crypto.decode32(Crypto.encode32(path).toLowerCase()));
        assertTrue(Crypto.encode16(path).matches("[0-9a-f]+"));
        assertEquals(path, Crypto.decode16(Crypto.encode16(path)));
        // The three bytes of foo make 24 bits, which Base32 writes as the five characters MZXW6;
        // the padded form has eight characters, so encode32 omits the three '='.
        assertEquals("MZXW6===", Crypto.encode32("foo") + "===");
        String xml = "<book>一</book>";
        // MIME Base64 output must decode back to the same UTF-8 text, Chinese character included.
        assertEquals(xml, Crypto.decodeText(Base64.getMimeEncoder().encodeToString(xml.getBytes("UTF-8"))));
    }
}
