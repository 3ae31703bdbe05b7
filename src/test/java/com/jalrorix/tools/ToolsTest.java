/*
 * Tests the tools package: route building for web screens, QR decoding from image files, the
 * permission flow and the OSS upload. qrFile writes a real QR image, so decoding goes through the
 * same file path that the app uses. The permission test feeds the request fragment a denial by
 * hand, then grants the permission through the shadow application and asks again. The upload test
 * points an OSS token at a local MockWebServer and checks both the recorded request and the last
 * emitted event.
 */
package com.jalrorix.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalrorix.commonlib.R;
import com.jalrorix.commonlib.activity.ScannerActivity;
import com.jalrorix.util.ImageUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.jalrorix.commonlib.event.OssEvent;
import com.jalrorix.commonlib.model.OssToken;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /** A QR code image file holding text. */
    public static File qrFile(File dir, String text) throws Exception {
        // Encodes the text into a 200 by 200 module matrix, the same size as the bitmap, so each
        // matrix cell maps to one pixel.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // A set cell becomes opaque black and an unset cell opaque white.
                bitmap.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        // Each call writes to the same qr.png, replacing the file from any earlier call.
        File file = new File(dir, "qr.png");
        // Saved at quality 100 so compression does not blur the module edges.
        ImageUtils.saveBitmap(bitmap, 100, file);
        return file;
    }

    @Test
    public void webScreensOpenThroughTheirRoutes() {
        // ARouter must be initialised before Postcards can be built.
        ARouter.init((Application) RuntimeEnvironment.getApplication());
        // The second argument picks the route: video, audio and fullscreen each map to their own
        // web view path.
        Postcard page = NoticeHelper.buildPage("http://h/p", "video", 1.5f, "v1", "home", 1, 80);
        assertEquals("/jalrorix/openVideoWebView", page.getPath());
        Bundle extras = page.getExtras();
        assertEquals("http://h/p", extras.getString("url"));
        assertEquals(1.5f, extras.getFloat("template_ratio"), 0);
        assertEquals("home", extras.getString("parent_view_name"));
        assertEquals(80, extras.getInt("lightness"));
        assertEquals("/jalrorix/openAudioWebView", NoticeHelper.buildPage("u", "audio", 0, null, null, 0, 0).getPath());
        assertEquals("/jalrorix/openBaseWebView", NoticeHelper.buildPage("u", "fullscreen", 0, null, null, 0, 0).getPath());
        Postcard tabs = NoticeHelper.buildTabs("search", "home", new String[]{"a", "b"}, new String[]{"va", "vb"}, new String[]{"A", "B"}, 1);
        assertArrayEquals(new String[]{"a", "b"}, tabs.getExtras().getStringArray("urls"));
        assertEquals(1, tabs.getExtras().getInt("select_index"));
        // The book page must carry the book id under the bookId extra.
        Postcard book = NoticeHelper.buildBook(NoticeHelper.PATH_HIDE_WEB_VIEW, "http://h/book?bookid=7", "7");
        assertEquals("7", book.getExtras().getString("bookId"));
    }

    @Test
    public void readsTheQrCodeOfAnImage() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        assertEquals("https://sample-app.example/p/1", QrCodeDecoder.decode(qrFile(dir, "https://sample-app.example/p/1").getAbsolutePath()));
        Bitmap blank = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        File blankFile = new File(dir, "blank.png");
        ImageUtils.saveBitmap(blank, 100, blankFile);
        // An image with no code decodes to an empty string rather than null or an exception.
        assertEquals("", QrCodeDecoder.decode(blankFile.getAbsolutePath()));
    }

    @Test
    public void permissionsCallBackOnlyWhenAllAreGranted() {
        // The activity is only created, not resumed; it serves as a host for the request fragment
        // and the dialog.
        ActivityController<ScannerActivity> controller = Robolectric.buildActivity(ScannerActivity.class).create();
        ScannerActivity activity = controller.get();
        final int[] granted = {0};
        PermissionUtils.PermissionCallback callback = new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                granted[0]++;
            }
        };
        // The permission is not yet granted, so the request must go to a fragment instead of
        // calling back at once.
        PermissionUtils.requestPermissions(activity, callback, Manifest.permission.RECORD_AUDIO);
        assertEquals("asked first", 0, granted[0]);
        // The request fragment is found by its tag, and its result callback is driven directly
        // with a denial.
        PermissionUtils.RequestFragment fragment = (PermissionUtils.RequestFragment)
                activity.getFragmentManager().findFragmentByTag(PermissionUtils.FRAGMENT_TAG);
        fragment.onRequestPermissionsResult(PermissionUtils.REQUEST_CODE,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, granted[0]);
        // A denial shows a dialog whose tip text comes from getPermissionTip for that permission.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView tip = (TextView) dialog.findViewById(R.id.permissionTip);
        assertEquals(PermissionUtils.getPermissionTip(Manifest.permission.RECORD_AUDIO), tip.getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is granted, a new request calls back right away with no result round
        // trip, so the count goes from 0 to 1.
        PermissionUtils.requestPermissions(activity, callback, Manifest.permission.RECORD_AUDIO);
        assertEquals(1, granted[0]);
    }

    @Test
    public void uploadsAFileToOss() throws Exception {
        MockWebServer server = new MockWebServer();
        // One canned reply carrying an ETag and a request id header, enough for the upload to
        // count as done.
        server.enqueue(new MockResponse().setHeader("ETag", "\"e1\"").setHeader("x-oss-request-id", "r1"));
        server.start();
        OssToken token = new OssToken();
        token.endpoint = "http://127.0.0.1:" + server.getPort();
        token.bucketName = "bucket";
        token.objectKey = "audio/a.mp3";
        // Dummy credentials; only the security token is checked, as a request header.
        token.AccessKeyId = "id";
        token.AccessKeySecret = "secret";
        token.SecurityToken = "sts";
        token.uploadFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.mp3");
        com.jalrorix.util.FileUtils.writeString("mp3-bytes", token.uploadFile, "utf-8");
        // The upload returns a stream of events; collecting them into a list blocks until it
        // completes, and the 10-second timeout keeps a stalled upload from hanging the test.
        List<OssEvent> events = OssUploader.upload(RuntimeEnvironment.getApplication(), token)
                .timeout(10, TimeUnit.SECONDS).toList().blockingGet();
        RecordedRequest request = server.takeRequest();
        assertEquals("PUT", request.getMethod());
        // The object key ends the request path, and the body is the file's raw bytes.
        assertTrue(request.getPath().endsWith("audio/a.mp3"));
        assertEquals("mp3-bytes", request.getBody().readUtf8());
        assertEquals("sts", request.getHeader("x-oss-security-token"));
        // The final event must be the result, and it must refer to the uploaded file.
        OssEvent last = events.get(events.size() - 1);
        assertEquals(OssEvent.OssEventType.RESULT, last.type);
        assertEquals(token.uploadFile, last.file);
        server.shutdown();
    }
}
