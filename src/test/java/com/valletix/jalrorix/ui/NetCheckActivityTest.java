/*
 * Checks NetCheckActivity against a MockWebServer whose three queued responses are taken in order:
 * the playlist, its first segment and the reply to the report upload. The base-URL property is set
 * in setUp and cleared in tearDown, so the upload goes to this server.
 */
package com.valletix.jalrorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.jalrorix.util.http.HttpClientHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class NetCheckActivityTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty(HttpClientHolder.BASE_URL_PROPERTY, server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(HttpClientHolder.BASE_URL_PROPERTY);
        server.shutdown();
    }

    /** A playlist address is checked with its first segment; the report is uploaded on request. */
    @Test
    public void checksPlaylistAndUploadsReport() throws Exception {
        // The playlist names one segment, seg1.ts, by a relative path that resolves against the
        // playlist's /v/ directory.
        server.enqueue(new MockResponse().setBody("#EXTM3U\n#EXTINF:10,\nseg1.ts\n"));
        server.enqueue(new MockResponse().setBody("segment-bytes"));
        server.enqueue(new MockResponse().setBody("{}"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NetCheckActivity.class)
                .putExtra("url", server.url("/v/index.m3u8").toString()).putExtra("isM3u8", "true");
        NetCheckActivity activity = Robolectric.buildActivity(NetCheckActivity.class, intent).setup().get();
        // The check finishes off the main looper, so the test polls, up to 100 times at 50 ms,
        // until the upload button shows.
        for (int i = 0; i < 100 && activity.uploadBtn.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        String report = activity.textView.getText().toString();
        assertTrue(report, report.contains("分片：" + server.url("/v/seg1.ts")));
        // The report counts the segment body "segment-bytes" as 13 bytes read.
        assertTrue(report, report.contains("读取：13字节"));
        assertEquals("/v/index.m3u8", server.takeRequest().getPath());
        assertEquals("/v/seg1.ts", server.takeRequest().getPath());

        // The click sends the report text, which includes the segment's name.
        activity.uploadBtn.performClick();
        RecordedRequest upload = server.takeRequest();
        assertEquals("/api/app/netcheck", upload.getPath());
        assertTrue(upload.getBody().readUtf8().contains("seg1.ts"));
        // The screen closes once the upload's reply has been handled.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.isFinishing());
    }
}
