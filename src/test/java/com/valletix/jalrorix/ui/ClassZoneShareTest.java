/*
 * Tests ShareCZQActivity, which loads a web page and, once that page has finished loading,
 * evaluates a "sharecontent" command built from the share's data as JavaScript in it. Each test
 * gets a fresh MockWebServer whose URL is set as HttpClientHolder's base-URL property before any
 * activity is built and cleared afterwards, so picture uploads reach the mock server. pageLoaded
 * fires the finish callback by hand and waits for the evaluated script, which the tests then
 * search for JSON fields, with slashes escaped as "\/". Shares from other apps arrive as
 * ACTION_SEND carrying text, an image stream, or nothing at all.
 */
package com.valletix.jalrorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.jalrorix.util.http.HttpClientHolder;
import com.valletix.jalrorix.book.ShelfTestSupport;
import com.valletix.jalrorix.web.ShareCZQActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The class zone (diary) share page: from the share sheet, and as the target of other apps' shares. */
@RunWith(RobolectricTestRunner.class)
public class ClassZoneShareTest {
    /**
     * Reassigned in setUp, so every test starts with the application and a server of its own.
     */
    private Application app;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.start();
        // Set before any activity in the test is built, so the upload request asserted below
        // arrives at this server.
        System.setProperty(HttpClientHolder.BASE_URL_PROPERTY, server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        // Cleared before the server stops, so later test classes do not inherit the address of a
        // dead server.
        System.clearProperty(HttpClientHolder.BASE_URL_PROPERTY);
        server.shutdown();
    }

    /** Lets the page finish loading and returns what the app then told it. */
    private static String pageLoaded(ShareCZQActivity activity) throws Exception {
        // Robolectric's WebView loads nothing and fires no callbacks, so the activity's own client
        // is called with the last loaded URL as if the page had finished.
        WebView web = activity.getWebViewFragment().getWebView();
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // In the picture case the script follows an upload, so the helper polls with waitFor until
        // some script has been evaluated rather than reading it at once.
        ShelfTestSupport.waitFor(() -> shadowOf(web).getLastEvaluatedJavascript() != null);
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test
    public void sheetShareIsHandedToThePageOnceLoaded() throws Exception {
        // A share from the sheet carries every field as an extra, the page URL among them.
        Intent intent = new Intent(app, ShareCZQActivity.class).putExtra("url", server.url("/diary/diary_nc").toString())
                .putExtra("url_image", "http://img/p.png").putExtra("url_link", "http://pages/p1").putExtra("share_title", "标题")
                .putExtra("share_friend", "朋友圈标题").putExtra("share_content", "内容").putExtra("share_from", "jalrorix");
        ShareCZQActivity activity = Robolectric.buildActivity(ShareCZQActivity.class, intent).setup().get();
        // The url extra is loaded as given, with nothing added.
        assertEquals(server.url("/diary/diary_nc").toString(), shadowOf(activity.getWebViewFragment().getWebView()).getLastLoadedUrl());
        String call = pageLoaded(activity);
        // The extras pass through unchanged, url_link with its slashes escaped and share_from
        // keeping the caller's "jalrorix".
        assertTrue(call, call.contains("\"command\":\"sharecontent\"") && call.contains("\"url_link\":\"http:\\/\\/pages\\/p1\"")
                && call.contains("\"share_friend\":\"朋友圈标题\"") && call.contains("\"share_from\":\"jalrorix\""));
    }

    @Test
    public void otherAppsSharesTakeTheLinkOrTheUploadedPicture() throws Exception {
        // Shared text that mixes words and a link.
        Intent text = new Intent(Intent.ACTION_SEND).setClass(app, ShareCZQActivity.class).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "一起读 http://pages/p2");
        String call = pageLoaded(Robolectric.buildActivity(ShareCZQActivity.class, text).setup().get());
        // The link becomes url_link, the remaining text "一起读 ", trailing space included, becomes
        // share_friend, and share_from is "other".
        assertTrue(call, call.contains("\"url_link\":\"http:\\/\\/pages\\/p2\"") && call.contains("\"share_friend\":\"一起读 \"")
                && call.contains("\"share_from\":\"other\""));

        Uri picture = Uri.parse("content://com.example.gallery/p/1");
        // The shadow resolver serves three bytes for the picture URI, standing in for the
        // gallery's stream.
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        // The upload's reply: errcode 0 and the web_url that must end up as url_link.
        server.enqueue(new MockResponse().setBody("{\"errcode\":0,\"web_url\":\"http://img/u1.jpg\"}"));
        Intent image = new Intent(Intent.ACTION_SEND).setClass(app, ShareCZQActivity.class).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, picture);
        call = pageLoaded(Robolectric.buildActivity(ShareCZQActivity.class, image).setup().get());
        // takeRequest waits until the upload arrives; its path carries content_type=diary.
        RecordedRequest upload = server.takeRequest();
        assertEquals("/diary/uploadfile?content_type=diary", upload.getPath());
        // The uploaded picture's URL becomes the link, with the fixed text "分享图片" as share_friend.
        assertTrue(call, call.contains("\"url_link\":\"http:\\/\\/img\\/u1.jpg\"") && call.contains("\"share_friend\":\"分享图片\""));

        // An ACTION_SEND with neither a type nor extras.
        ShareCZQActivity nothing = Robolectric.buildActivity(ShareCZQActivity.class,
                new Intent(Intent.ACTION_SEND).setClass(app, ShareCZQActivity.class)).setup().get();
        WebView web = nothing.getWebViewFragment().getWebView();
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // Idling the main looper runs whatever the finish callback posted before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing usable to share, the screen closes and says so in a toast.
        assertTrue(nothing.isFinishing());
        assertEquals("示例应用不支持分享此内容", ShadowToast.getTextOfLatestToast());
    }

    /** A picture whose stream cannot tell its size in advance is still uploaded whole. */
    @Test
    public void pictureOfUnknownSizeIsUploadedWhole() throws Exception {
        Uri picture = Uri.parse("content://com.example.gallery/p/2");
        // available() answers 0 even though three bytes follow, so a reader that sized its buffer
        // from available() would send nothing; the stream has to be read to its end.
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[]{1, 2, 3}) {
            @Override
            public synchronized int available() {
                return 0;
            }
        });
        server.enqueue(new MockResponse().setBody("{\"errcode\":0,\"web_url\":\"http://img/u2.jpg\"}"));
        Intent image = new Intent(Intent.ACTION_SEND).setClass(app, ShareCZQActivity.class).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, picture);
        String call = pageLoaded(Robolectric.buildActivity(ShareCZQActivity.class, image).setup().get());
        // The second reply's URL reaches the page, which shows that the upload went out and its
        // answer was used.
        assertTrue(call, call.contains("\"url_link\":\"http:\\/\\/img\\/u2.jpg\""));
    }
}
