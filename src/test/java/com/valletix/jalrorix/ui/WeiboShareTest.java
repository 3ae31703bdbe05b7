/*
 * Starts the Weibo share screen with the extras the share sheet gives it and checks the request it
 * sends to Weibo, what it reports back and when it closes. setUp registers a local receiver that
 * adds the boolean "result" of each wb_msg_result broadcast to results, so tests see every report
 * in order. Weibo's reply is played by handing the open screen a new intent with a response code,
 * followed by idling the main looper. Weibo counts as installed only when a test adds a package
 * with its package name.
 */
package com.valletix.jalrorix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The Weibo target, started with what the share sheet hands it. */
@RunWith(RobolectricTestRunner.class)
public class WeiboShareTest {
    private Application app;
    /**
     * One entry per result broadcast, in the order received; a broadcast without the extra counts
     * as false.
     */
    private final List<Boolean> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getBooleanExtra("result", false));
            }
        }, new IntentFilter("jalrorix.action.wb_msg_result"));
    }

    /**
     * A null image leaves imageFilePath null, which gives a text-only share; content already ends
     * with a space.
     */
    private Intent share(File image) {
        return new Intent(app, WBShareActivity.class).putExtra("imageFilePath", image == null ? null : image.getPath())
                .putExtra("webpageUrl", "http://pages/p1").putExtra("content", "一起来读书 ");
    }

    @Test
    public void postGoesToWeiboWithTextAndPictureAndReportsWhatWeiboAnswers() throws Exception {
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = WeiboShareSDK.WEIBO_PACKAGE;
        // Installs a package carrying Weibo's package name, so the screen finds Weibo on the
        // device.
        shadowOf(app.getPackageManager()).installPackage(weibo);
        File image = new File(app.getCacheDir(), "p1.jpg");
        FileOutputStream out = new FileOutputStream(image);
        // Writes an 8 by 8 JPEG at quality 90 for the picture to be attached.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        ActivityController<WBShareActivity> controller = Robolectric.buildActivity(WBShareActivity.class, share(image)).setup();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(WeiboShareSDK.WEIBO_PACKAGE, request.getPackage());
        // The text is the content followed by the page URL; the trailing space in content keeps
        // them apart.
        assertEquals("一起来读书 http://pages/p1", request.getStringExtra(WeiboShareSDK.EXTRA_TEXT));
        assertNotNull(request.getByteArrayExtra(WeiboShareSDK.EXTRA_IMAGE));
        // Nothing is reported while the request is still with Weibo.
        assertTrue(results.isEmpty());

        // Weibo, another app, answers by starting the screen again: the screen is open to it, and its launch mode hands the answer to the open one
        ActivityInfo screen = app.getPackageManager().getActivityInfo(new ComponentName(app, WBShareActivity.class), 0);
        assertTrue(screen.exported);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, screen.launchMode);
        // Response code 0 with the request's own transaction id must give a true result and close
        // the screen.
        controller.newIntent(new Intent().putExtra(WeiboShareSDK.EXTRA_RESP_CODE, 0)
                .putExtra(WeiboShareSDK.EXTRA_TRANSACTION, request.getStringExtra(WeiboShareSDK.EXTRA_TRANSACTION)));
        // LocalBroadcastManager delivers through the main looper, so the result only reaches the
        // receiver after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertTrue(results.get(0));
        assertTrue(controller.get().isFinishing());

        ActivityController<WBShareActivity> cancelled = Robolectric.buildActivity(WBShareActivity.class, share(null)).setup();
        Intent textOnly = shadowOf(app).getNextStartedActivity();
        assertEquals(null, textOnly.getByteArrayExtra(WeiboShareSDK.EXTRA_IMAGE));
        // Response code 1 on the text-only screen must report false, so results become true then
        // false.
        cancelled.newIntent(new Intent().putExtra(WeiboShareSDK.EXTRA_RESP_CODE, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Boolean[]{true, false}, results.toArray(new Boolean[0]));
    }

    /** Recreated while Weibo has the request (rotation): the post is not asked for a second time. */
    @Test
    public void recreatedScreenDoesNotShareAgain() {
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = WeiboShareSDK.WEIBO_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(weibo);
        ActivityController<WBShareActivity> controller = Robolectric.buildActivity(WBShareActivity.class, share(null)).setup();
        // Consumes the first request, so any request found after recreating would have been a
        // second one.
        assertNotNull(shadowOf(app).getNextStartedActivity());
        controller.recreate();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /**
     * No Weibo package is installed here, so the share must fail without starting anything.
     */
    @Test
    public void withoutWeiboTheShareFailsAtOnce() {
        WBShareActivity activity = Robolectric.buildActivity(WBShareActivity.class, share(null)).setup().get();
        // Lets the queued result broadcast reach the receiver before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(1, results.size());
        assertEquals(false, results.get(0));
        assertEquals("未安装微博客户端或微博客户端不支持", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
