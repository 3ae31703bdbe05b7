/*
 * Runs the sysconfig flow against a MockWebServer and checks what it sends and writes. It checks
 * the installed page versions in the request, the stored theme colour, the downloaded ad image and
 * page package, and the events it posts. The first test goes through MainService's SYS_CONFIG
 * action and waits for the tab update event. The other two call SysConfigTask.doInBackground
 * directly, so their checks follow at once. The mock server answers in the order responses were
 * enqueued, so each test queues them in the order the task requests them.
 */
package com.valletix.jalrorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.jalrorix.util.FileUtils;
import com.jalrorix.util.PrefUtils;
import com.jalrorix.util.http.HttpClientHolder;
import com.valletix.jalrorix.event.PageUpdateEvent;
import com.valletix.jalrorix.event.ProgressEvent;
import com.valletix.jalrorix.receiver.MainService;
import com.valletix.jalrorix.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class SysConfigTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Progress and page-update events may be posted from the task's background thread while the
     * test thread reads, hence a copy-on-write list.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty(HttpClientHolder.BASE_URL_PROPERTY, server.url("/").toString());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        System.clearProperty(HttpClientHolder.BASE_URL_PROPERTY);
        server.shutdown();
    }

    @Subscribe
    public void onProgress(ProgressEvent event) {
        // Records each event as text, for example "progress 1 1/1" for code 1 with one of one
        // done.
        events.add("progress " + event.code + " " + event.current + "/" + event.total);
    }

    @Subscribe
    public void onPageUpdate(PageUpdateEvent event) {
        events.add("update " + event.destViewName);
    }

    /**
     * Builds an in-memory archive holding a single entry; the name carries the page folder, for
     * example appschool/index.html.
     */
    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes("utf-8"));
        }
        return bytes.toByteArray();
    }

    /**
     * The service's config run: sends the installed page versions, keeps the config, downloads a
     * forced page package (showing progress) and the ad image, and tells the tab of the page.
     */
    @Test
    public void configLoadsPagesAndImages() throws Exception {
        // Stored before every run, together with an installed appouter page whose ver.ini gives
        // VERSION=7.
        PrefUtils.putInt(app, "page_res_version", 15002);
        File installed = new File(FileUtils.getDownloadPageDir(app), "appouter");
        installed.mkdirs();
        FileUtils.writeString("[SYSTEM]\nVERSION=7\n", new File(installed, "ver.ini"), "utf-8");
        String ad = server.url("/ad.png").toString();
        // Three answers in request order: the config, then the ad image, then the forced appschool
        // package.
        server.enqueue(new MockResponse().setBody("{\"theme_color\":\"#123456\",\"ads\":[{\"img\":\"" + ad + "\"}],"
                + "\"app_page\":{\"app_update\":[{\"page\":\"appschool\",\"version\":\"8\",\"force\":true,\"url\":\""
                + server.url("/appschool.zip") + "\"}]}}"));
        server.enqueue(new MockResponse().setBody("png"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip("appschool/index.html", "<p>school</p>"))));

        Intent start = new Intent(app, MainService.class).setAction("com.valletix.jalrorix.action.SYS_CONFIG").putExtra("force", true);
        // Creates the service and calls onStart with the SYS_CONFIG action and force=true, the way
        // a start command would arrive.
        Robolectric.buildService(MainService.class, start).create().get().onStart(start, 1);
        File page = new File(FileUtils.getDownloadPageDir(app), "appschool/index.html");
        // Waits up to 200 × 25 ms for the update event naming the first main tab, which comes
        // after the page package is installed.
        for (int i = 0; i < 200 && !events.contains("update " + AppUtils.mainTabKeys[0]); i++) {
            Thread.sleep(25);
        }
        RecordedRequest config = server.takeRequest();
        assertEquals("/app/sysconfig", config.getPath());
        // The request reports each installed page's version, here appouter at 7.
        assertTrue(config.getBody().readUtf8().contains("\"app_page\":{\"appouter\":\"7\"}"));
        assertTrue(page.exists());
        assertTrue(FileUtils.getCacheFile(app, ad).exists());
        assertEquals("#123456", SysConfigTask.readSysConfig(app).theme_color);
        assertEquals("#123456", PrefUtils.getString(app, "theme_color", ""));
        // Progress arrives as code 0 at 0/0 and then code 1 at 1/1 for the single package.
        assertTrue(events.toString(), events.containsAll(java.util.Arrays.asList(
                "progress 0 0/0", "progress 1 1/1", "update " + AppUtils.mainTabKeys[0])));
    }

    /** A page folder whose ver.ini has no version is left out; the request still carries the device and the other pages. */
    @Test
    public void pageWithoutVersionIsLeftOutOfTheRequest() throws Exception {
        PrefUtils.putInt(app, "page_res_version", 15002);
        File installed = new File(FileUtils.getDownloadPageDir(app), "appouter");
        installed.mkdirs();
        FileUtils.writeString("[SYSTEM]\nVERSION=7\n", new File(installed, "ver.ini"), "utf-8");
        // This ver.ini has a SYSTEM section but no VERSION line.
        File broken = new File(FileUtils.getDownloadPageDir(app), "appworld");
        broken.mkdirs();
        FileUtils.writeString("[SYSTEM]\n", new File(broken, "ver.ini"), "utf-8");
        server.enqueue(new MockResponse().setBody("{}"));

        // Called on the test thread, so the request has been sent by the time it returns.
        new SysConfigTask(app).doInBackground();
        RecordedRequest config = server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS);
        String body = config.getBody().readUtf8();
        assertTrue(body, body.contains("\"app_page\":{\"appouter\":\"7\"}"));
        // The body still carries screen_width, and appouter is still listed while appworld is not.
        assertTrue(body, body.contains("\"screen_width\""));
    }

    /** A theme without tabs does not stop the rest of the config: the page update still runs. */
    @Test
    public void themeWithoutTabsStillUpdatesPages() throws Exception {
        PrefUtils.putInt(app, "page_res_version", 15002);
        // The theme array holds one empty object. The config's page list has no force flag, yet
        // the package is still fetched and unpacked.
        server.enqueue(new MockResponse().setBody("{\"theme\":[{}],\"app_page\":{\"app_update\":[{\"page\":\"appschool\","
                + "\"version\":\"8\",\"url\":\"" + server.url("/appschool.zip") + "\"}]}}"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip("appschool/index.html", "<p>school</p>"))));

        new SysConfigTask(app).doInBackground();
        assertTrue(new File(FileUtils.getDownloadPageDir(app), "appschool/index.html").exists());
    }
}
