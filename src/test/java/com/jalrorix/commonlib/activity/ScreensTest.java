/*
 * Robolectric tests cover PhotoViewActivity and ScannerActivity. The photo viewer tests check
 * paging and the page counter, a QR-code menu item for a cached image, saving that image to the
 * public Pictures directory, hiding the share item, and closing with a toast when no images are
 * given. The scanner test starts the scanner for a result from one ScannerActivity, has a second
 * one handle a QR result, and routes it back so the caller's callback gets the format and text.
 * Background work finishes on the main looper, so waitFor idles it between checks.
 */
package com.jalrorix.commonlib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.jalrorix.commonlib.R;
import com.jalrorix.tools.ToolsTest;
import com.jalrorix.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Calls the condition until it is true; after each false answer it fails with "timed out" if
     * 20 s have passed, otherwise sleeps 20 ms and idles the main looper so posted work can run.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The original-picture array has one null entry per URL, and the start position is always 2.
     */
    private PhotoViewActivity photoViewer(String... urls) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class);
        intent.putExtra("arg_large_pic", urls);
        intent.putExtra("arg_original_pic", new String[urls.length]);
        intent.putExtra("arg_start_pos", 2);
        return Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
    }

    @Test
    public void photoViewerPagesSavesAndReadsQrCodes() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // A QR image is generated and moved to the cache file the viewer uses for the second URL,
        // so that image is read from disk and its code can be found.
        File qr = ToolsTest.qrFile(cache, "https://sample-app.example/post/9");
        String url = "http://img.example/a.png";
        // renameTo returns false on failure; asserting it keeps the test from going on without the
        // cached file.
        assertTrue(qr.renameTo(FileUtils.getCacheFile(RuntimeEnvironment.getApplication(), url)));
        final PhotoViewActivity activity = photoViewer("http://img.example/0.png", url, "http://img.example/2.png");
        TextView page = (TextView) activity.findViewById(R.id.page_number);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        // The counter is the current item plus one over the URL count: item 1 of 3 shows "2/3",
        // item 2 shows "3/3".
        assertEquals("2/3", page.getText().toString());
        pager.setCurrentItem(2);
        assertEquals("3/3", page.getText().toString());

        // the cached second image gets a QR menu item once it is read, and can be saved
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The menu is rebuilt on each poll because reading the QR code finishes in the
                // background.
                activity.buildMenuItems(1);
                return activity.menuItems.contains("识别二维码");
            }
        });
        activity.loadLocalImage(1);
        // The expected copy is named after the cache file plus ".jpg" in the public Pictures
        // directory; the success toast below is awaited before checking that it exists.
        final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                FileUtils.getCacheFile(activity, url).getName() + ".jpg");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.download_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(saved.exists());
    }

    @Test
    public void photoViewerOpenedWithoutShareOffersNoShare() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class);
        intent.putExtra("arg_large_pic", new String[]{"http://img.example/0.png"});
        intent.putExtra("arg_original_pic", new String[1]);
        // With sharing turned off, the menu built for the only image must leave out the share
        // item.
        intent.putExtra("arg_show_share", false);
        PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        activity.buildMenuItems(0);
        assertFalse(activity.menuItems.contains("分享"));
    }

    @Test
    public void photoViewerWithoutImagesCloses() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class);
        // No image extras at all, so the viewer finishes at once and shows the failure toast.
        PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.photo_view_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannerReturnsTheTextToItsCaller() {
        // Camera permission is granted so starting the scanner does not stop at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScannerActivity caller = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        final String[] read = new String[2];
        caller.onStartScanner(new AbsFoundationActivity.ScanResultCallback() {
            @Override
            public void onResult(String type, String value) {
                read[0] = type;
                read[1] = value;
            }
        });
        // The caller starts a ScannerActivity for a result; that intent builds the second,
        // scanning instance.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(ScannerActivity.class.getName(), started.getComponent().getClassName());

        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, started).setup().get();
        // A QR result makes the scanner finish with RESULT_OK; passing its result intent to the
        // caller fires the callback with the format name and the text.
        scanner.handleResult(new Result("978-7-1", null, null, BarcodeFormat.QR_CODE));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadowOf(caller).receiveResult(started, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("QR_CODE", read[0]);
        assertEquals("978-7-1", read[1]);
        assertNotNull(scanner.findViewById(R.id.scanner));
    }
}
