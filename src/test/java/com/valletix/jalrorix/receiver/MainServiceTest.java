/*
 * Tests three MainService jobs. Each is started through a static helper, taken from Robolectric's
 * started-service list and run by calling onHandleIntent directly against a MockWebServer. Each
 * test queues its own responses and starts the server itself, and tearDown clears the base-URL
 * property that the upload test sets.
 */
package com.valletix.jalrorix.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.jalrorix.util.FileNameUtils;
import com.jalrorix.util.FileUtils;
import com.jalrorix.util.http.HttpClientHolder;
import com.valletix.jalrorix.ui.CheckNetActivity;
import com.valletix.jalrorix.utils.UsageRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import jalrorix.booksdk.bean.ReadRecord;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        System.clearProperty(HttpClientHolder.BASE_URL_PROPERTY);
        server.shutdown();
    }

    /** The reading times kept while reading are uploaded by the service and then forgotten. */
    @Test
    public void readingRecordsUploaded() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        server.start();
        // HttpClientHolder reads its server address from this property, so it must be set before
        // the upload runs.
        System.setProperty(HttpClientHolder.BASE_URL_PROPERTY, server.url("/").toString());
        ReadRecord.ReadRecordItem item = new ReadRecord.ReadRecordItem();
        item.bookid = "b1";
        item.duration = "95";
        // One record: book b1, with the duration kept as the string "95".
        UsageRecorder.saveReadRecord(app, item);

        MainService.uploadStatistics(app);
        Intent upload = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MainService.class, upload).create().get().onHandleIntent(upload);
        // takeRequest waits until the upload has arrived; the body is the failure message if the
        // fields are missing.
        okhttp3.mockwebserver.RecordedRequest request = server.takeRequest();
        assertEquals("/api/app/readrecord", request.getPath());
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("\"bookid\":\"b1\"") && body.contains("\"duration\":\"95\""));
        // After the upload succeeds no records are left.
        assertNull(UsageRecorder.getRecords(app));
    }

    /** The config run's safety check shows its screen for a changed file, and not again within 3 days. */
    @Test
    public void checkScreenAtMostOnceIn3Days() throws Exception {
        // One "changed" per run; neither matches md5("page"). Empty domain and resource lists
        // leave the page check as the only one.
        server.enqueue(new MockResponse().setBody("changed"));
        server.enqueue(new MockResponse().setBody("changed"));
        server.start();
        FileUtils.writeString("{\"safety_check\":{\"domain_ck\":[],\"static_ck\":[],\"html_ck\":[{\"url\":\""
                + server.url("/p.html") + "\",\"md5\":\"" + FileNameUtils.md5("page") + "\"}]}}",
                new File(app.getFilesDir(), "sysconfig_file_15002"), "utf-8");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        // Two runs in a row: both find the changed page, but only the first opens the check
        // screen, because the second falls inside the 3 days.
        for (int run = 0; run < 2; run++) {
            MainService.startCheckNet(app, false);
            Intent check = shadowOf(app).getNextStartedService();
            Robolectric.buildService(MainService.class, check).create().get().onHandleIntent(check);
        }
        assertEquals(CheckNetActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A server that ignores the range sends the whole update again; it replaces the partial one. */
    @Test
    public void aWholeUpdateReplacesThePartialOne() throws Exception {
        server.enqueue(new MockResponse().setBody("whole update"));
        server.start();
        File dest = new File(app.getCacheDir(), "update.apk");
        // The 5-byte _tmp file looks like a partial download, so the request asks for bytes=5-.
        // The server ignores the range and sends all 12 bytes, and dest ends up with exactly
        // those, not "whole" followed by them.
        FileUtils.writeString("whole", new File(dest.getAbsolutePath() + "_tmp"), "utf-8");
        MainService.startBgDownload(app, server.url("/update.apk").toString(), dest.getAbsolutePath());
        Intent download = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MainService.class, download).create().get().onHandleIntent(download);
        assertEquals("bytes=5-", server.takeRequest().getHeader("Range"));
        assertEquals("whole update", FileUtils.readString(new java.io.FileInputStream(dest), "utf-8"));
    }
}
