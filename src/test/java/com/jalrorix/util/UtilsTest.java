/*
 * Tests the util package against the Robolectric application context: file naming and MD5, zip
 * extraction, directory helpers, preferences and login state, URL and time formatting, INI
 * parsing, network state, downloads and logging. The zip helper builds archives from name and
 * content pairs. Tests that set the base URL system property rely on tearDown to clear it, so it
 * cannot leak into later tests. Downloads go to a MockWebServer through the shared OkHttp client.
 */
package com.jalrorix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.jalrorix.util.http.HttpClientHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * The Robolectric application, whose cache directory holds every file these tests write.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Clears the base URL that urlsTimesAndJson sets.
        System.clearProperty(HttpClientHolder.BASE_URL_PROPERTY);
    }

    /**
     * Takes names and contents in alternating order, so zip("a", "x") makes one entry a holding x.
     * An odd number of arguments reads past the end of the array.
     */
    private File zip(String... entries) throws Exception {
        File zip = new File(context.getCacheDir(), "test.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        out.close();
        return zip;
    }

    @Test
    public void fileNamesAreMd5Hex() {
        // The MD5 of abc from the standard test vectors, in lower-case hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileNameUtils.md5("abc"));
        // The cache file is named by the MD5 of the whole URL, query included.
        assertEquals(new File(context.getCacheDir(), FileNameUtils.md5("http://h/a.png?x=1")),
                FileUtils.getCacheFile(context, "http://h/a.png?x=1"));
        assertEquals("a.png", FileNameUtils.getFileName("http://h/x/a.png?x=1"));
        // A URL whose path ends in a slash has no file name, so the name falls back to the MD5 of
        // the whole URL.
        assertEquals(FileNameUtils.md5("http://h/"), FileNameUtils.getFileName("http://h/"));
    }

    @Test
    public void unzipKeepsOrHashesFileNames() throws Exception {
        File zip = zip("book.json", "{}", "hiq/p1.jpg", "jpg");
        File plain = new File(context.getCacheDir(), "plain");
        // With hashing off, entries keep their names and folders.
        FileUtils.unzip(zip, plain, false);
        assertTrue(new File(plain, "hiq/p1.jpg").exists());
        File hashed = new File(context.getCacheDir(), "hashed");
        FileUtils.unzip(zip, hashed, true);
        // folders keep their names, files go under the MD5 of theirs: how the book reader finds them
        assertTrue(new File(hashed, FileNameUtils.md5("book.json")).exists());
        assertTrue(new File(hashed, "hiq/" + FileNameUtils.md5("p1.jpg")).exists());
        assertEquals("jpg", FileUtils.readString(new java.io.FileInputStream(new File(hashed, "hiq/" + FileNameUtils.md5("p1.jpg"))), "utf-8"));
        // fileMd5 hashes a file's contents, so the extracted book.json gives the same value as md5
        // of its text.
        assertEquals(FileNameUtils.fileMd5(new File(plain, "book.json")), FileNameUtils.md5("{}"));
    }

    @Test
    public void dirSizeCopyMoveAndDelete() throws Exception {
        File dir = new File(context.getCacheDir(), "d");
        // writeString creates the missing a folder; 5 bytes here plus 10 in c.bin give the
        // expected 15.
        FileUtils.writeString("12345", new File(dir, "a/b.txt"), "utf-8");
        FileUtils.writeToFile(new ByteArrayInputStream(new byte[10]), new File(dir, "c.bin"));
        assertEquals(15, FileUtils.getDirSize(dir));
        // A null directory counts as size 0.
        assertEquals(0, FileUtils.getDirSize(null));
        File copy = new File(context.getCacheDir(), "copy");
        FileUtils.copyDir(dir, copy);
        assertEquals(15, FileUtils.getDirSize(copy));
        File moved = new File(context.getCacheDir(), "moved");
        // A move leaves nothing at the source.
        assertTrue(FileUtils.moveDir(copy, moved));
        assertFalse(copy.exists());
        assertTrue(FileUtils.deleteDir(moved));
        assertFalse(moved.exists());
        // A file that does not exist counts as empty.
        assertTrue(FileUtils.isEmptyFile(new File(dir, "none")));
    }

    @Test
    public void prefsAndLoginState() {
        // With fresh preferences the user is logged out and the id reads as 0.
        assertFalse(CommonUtils.isLogin(context));
        assertEquals("0", CommonUtils.getUserId(context));
        PrefUtils.putLong(context, "user_id", 42);
        PrefUtils.putString(context, "sessionid", "s1");
        // A stored user id and session id together count as logged in, and the id comes back as a
        // string.
        assertTrue(CommonUtils.isLogin(context));
        assertEquals("42", CommonUtils.getUserId(context));
        assertEquals("s1", CommonUtils.getUserToken(context));
        PrefUtils.saveLastPage(context, "b1", 7);
        assertEquals(7, PrefUtils.getLastPage(context, "b1"));
        // A book with no saved page reads as page 0.
        assertEquals(0, PrefUtils.getLastPage(context, "b2"));
        // An id of -1 logs the user out even though the session id is still stored.
        PrefUtils.putLong(context, "user_id", -1);
        assertFalse(CommonUtils.isLogin(context));
        PrefUtils.clear(context);
        assertNull(PrefUtils.getString(context, "sessionid", null));
    }

    @Test
    public void urlsTimesAndJson() {
        System.setProperty(HttpClientHolder.BASE_URL_PROPERTY, "http://127.0.0.1:8080/");
        // The base URL ends in a slash and the path starts with one, yet the result holds a single
        // slash.
        assertEquals("http://127.0.0.1:8080/api/x", CommonUtils.formatUrl("/api/x"));
        // A URL that starts with two slashes gets http: in front, and a full URL is left as it is.
        assertEquals("http://cdn.example/a", CommonUtils.formatUrl("//cdn.example/a"));
        assertEquals("https://h/a", CommonUtils.formatUrl("https://h/a"));
        // Ten digits are read as seconds and multiplied by 1000; thirteen digits are already
        // milliseconds.
        assertEquals(1500000000000L, CommonUtils.parseTime("1500000000"));
        assertEquals(1500000000123L, CommonUtils.parseTime("1500000000123"));
        // Text that is not a time parses to 0.
        assertEquals(0, CommonUtils.parseTime("not a time"));
        assertTrue(CommonUtils.parseTime("2020-01-02 03:04:05") > CommonUtils.parseTime("2020-01-01 03:04:05"));
        // 65000 ms is 1 minute 5 seconds, shown as two-digit fields.
        assertEquals("01:05", CommonUtils.formatTime(65000));
        assertEquals("07:30", CommonUtils.formatTime(7, 30));
        // Malformed JSON gives null instead of an exception.
        assertNull(CommonUtils.parseJson("{broken", Object.class));
        // 12000 divided by ten thousand gives 1.2, followed by the unit character.
        assertEquals("1.2万", CommonUtils.formatCount(context, 12000));
    }

    @Test
    public void iniSectionsAndValues() {
        IniReader ini = new IniReader(new ByteArrayInputStream(
                "; pages\n[SYSTEM]\nVERSION=15002\n[PAGE]\nhome=3\nhome=4\nbook = 1\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(Arrays.asList("15002"), ini.getValues("SYSTEM", "VERSION"));
        assertEquals(Arrays.asList("3", "4"), ini.getSection("PAGE").get("home"));
        assertEquals(Arrays.asList("1"), ini.getSection("PAGE").get("book"));
        // A missing key gives null.
        assertNull(ini.getValues("SYSTEM", "NONE"));
        // An unreadable file gives empty sections rather than null or an exception.
        assertTrue(new IniReader("/no/such/file").getSection("PAGE").isEmpty());
    }

    @Test
    public void networkState() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Simulates a connected Wi-Fi network as the active network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isNetworkAvailable(context));
        assertTrue(NetworkUtils.isWifiConnected(context));
        assertEquals("WIFI", NetworkUtils.getNetworkType(context));
        // No active network means unavailable, and the type reads as no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNetworkAvailable(context));
        assertEquals("no network", NetworkUtils.getNetworkType(context));
    }

    @Test
    public void downloadsWholeFilesOnly() throws Exception {
        MockWebServer server = new MockWebServer();
        // The first reply is 200 with the 8-byte body page-zip; the second is a 404.
        server.enqueue(new MockResponse().setBody("page-zip"));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        // The dl folder does not exist yet, so the download must create it.
        File file = new File(context.getCacheDir(), "dl/page.zip");
        OkHttpClient client = HttpClientHolder.getClient();
        assertTrue(NetworkUtils.downloadFile(client, server.url("/p.zip").toString(), file));
        assertEquals(8, file.length());
        // The shared client sends the holder's user agent on each request.
        assertEquals(HttpClientHolder.getInstance().getUserAgent(), server.takeRequest().getHeader("User-Agent"));
        assertFalse(NetworkUtils.downloadFile(client, server.url("/missing.zip").toString(), file));
        assertEquals("a failed download keeps the old file", 8, file.length());
        server.shutdown();
    }

    @Test
    public void logsWithTagOrDefault() {
        // Clears earlier logs so indexes 0 and 1 are the two calls below.
        ShadowLog.clear();
        // Without a tag, the message goes out under Logger2.TAG.
        Logger2.debug("m1");
        Logger2.error("Tag", "m2");
        assertEquals(Logger2.TAG, ShadowLog.getLogs().get(0).tag);
        assertEquals(Log.ERROR, ShadowLog.getLogs().get(1).type);
        assertEquals("m2", ShadowLog.getLogs().get(1).msg);
    }
}
