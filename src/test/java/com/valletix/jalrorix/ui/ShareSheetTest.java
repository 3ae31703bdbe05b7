/*
 * Opens the share screens through their ARouter paths, as the page commands do, and checks how
 * each ends. Some tests stand in for the other side directly: WeChat's answer is passed to
 * WXEntryActivity, the Weibo step is its own activity, and a QQ error is fed back as a result. In
 * each case the test checks the result code and the success and type extras the sheet returns.
 * setUp restarts the app and enables clicks before every test, and install() makes a package look
 * installed to the package manager.
 */
package com.valletix.jalrorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.tauth.Tencent;
import com.valletix.jalrorix.AppStartTest;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.book.ShelfTestSupport;
import com.valletix.jalrorix.web.ShareCZQActivity;
import com.valletix.jalrorix.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The share screens opened by their routes, as the pages' share commands open them. */
@RunWith(RobolectricTestRunner.class)
public class ShareSheetTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppStartTest.restart(app);
        ShelfTestSupport.enableClicks();
    }

    /**
     * Adds a package with one signature to the shadow package manager; the WeChat and QQ tests
     * call this before opening the screen.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{new Signature("3082")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** What the route gives the screen: the extras AbsFoundationActivity.showShare sets. */
    private Intent routed(String path, String type) throws Exception {
        ARouter.getInstance().build(path).withString("share_type", type).withString("share_imgUrl", "http://127.0.0.1:1/i.png")
                .withString("share_webpageUrl", "http://pages/p1").withString("share_title", "标题")
                .withString("share_titleFriend", "朋友圈标题").withString("share_content", "内容").navigation();
        final Intent[] started = new Intent[1];
        ShelfTestSupport.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    private static GridView grid(Activity activity) {
        GridView grid = activity.findViewById(R.id.grid);
        ShelfTestSupport.laidOut(grid);
        return grid;
    }

    @Test
    public void weChatShareEndsWithWhatWeChatAnswers() throws Exception {
        install("com.tencent.mm");
        // With WeChat installed and share_type sharefriend, the sheet hides its content view and
        // does not finish while it waits for WeChat's answer.
        ShareDialogActivity share = Robolectric.buildActivity(ShareDialogActivity.class, routed("/jalrorix/showShare", "sharefriend")).setup().get();
        assertEquals(View.GONE, share.findViewById(R.id.content).getVisibility());
        assertFalse(share.isFinishing());

        // WeChat's answer reaches its answer screen (the test's own call stands for WeChat)
        SendMessageToWX.Resp answer = new SendMessageToWX.Resp();
        answer.errCode = BaseResp.ErrCode.ERR_OK;
        // onResp with ERR_OK; after the looper runs, the sheet finishes with success=true and type
        // wx_friend.
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(share.isFinishing());
        assertTrue(shadowOf(share).getResultIntent().getBooleanExtra("success", false));
        assertEquals("wx_friend", shadowOf(share).getResultIntent().getStringExtra("type"));
    }

    @Test
    public void weiboTargetGetsTheLinkAndItsAnswerEndsTheSheet() throws Exception {
        ShareDialogActivity share = Robolectric.buildActivity(ShareDialogActivity.class, routed("/jalrorix/showShare", null)).setup().get();
        GridView grid = grid(share);
        // Position 4 of the full target list starts WBShareActivity, handing it the page URL and
        // content text.
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        final Intent[] started = new Intent[1];
        ShelfTestSupport.waitFor(() -> (started[0] = shadowOf(share).getNextStartedActivity()) != null);
        Intent weibo = started[0];
        assertEquals(WBShareActivity.class.getName(), weibo.getComponent().getClassName());
        assertEquals("http://pages/p1", weibo.getStringExtra("webpageUrl"));
        assertEquals("内容", weibo.getStringExtra("content"));

        // Setting up WBShareActivity with no Weibo answer ends the sheet with success=false and
        // type weibo.
        Robolectric.buildActivity(WBShareActivity.class, weibo).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(share.isFinishing());
        assertFalse(shadowOf(share).getResultIntent().getBooleanExtra("success", true));
        assertEquals("weibo", shadowOf(share).getResultIntent().getStringExtra("type"));
    }

    @Test
    public void liveShareOffersTheClassZone() {
        // With live_share and class_share set, the grid has three targets. Position 2 opens
        // ShareCZQActivity with the class URL as url and the page URL as url_link, and sets the
        // result type to diary.
        Intent intent = new Intent(app, ShareDialogActivity.class).putExtra("live_share", true).putExtra("class_share", "http://pages/class")
                .putExtra("share_webpageUrl", "http://pages/p1").putExtra("share_title", "标题");
        ShareDialogActivity share = Robolectric.buildActivity(ShareDialogActivity.class, intent).setup().get();
        GridView grid = grid(share);
        assertEquals(3, grid.getChildCount());
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent diary = shadowOf(share).getNextStartedActivity();
        assertEquals(ShareCZQActivity.class.getName(), diary.getComponent().getClassName());
        assertEquals("http://pages/class", diary.getStringExtra("url"));
        assertEquals("http://pages/p1", diary.getStringExtra("url_link"));
        assertEquals("diary", shadowOf(share).getResultIntent().getStringExtra("type"));
    }

    @Test
    public void dubShareSendsToQzoneAndQQWithoutClaimingSuccess() throws Exception {
        install(Tencent.QQ_PACKAGE);
        DubShareActivity dub = Robolectric.buildActivity(DubShareActivity.class, routed("/jalrorix/dubShare", null)).setup().get();
        // The Qzone button starts a request with REQUEST_QZONE_SHARE, carrying the title and the
        // image URL as the first entry of a list.
        dub.findViewById(R.id.share_qzone).performClick();
        ShadowActivity.IntentForResult qzone = shadowOf(dub).getNextStartedActivityForResult();
        assertEquals(Tencent.REQUEST_QZONE_SHARE, qzone.requestCode);
        assertEquals("标题", qzone.intent.getStringExtra("title"));
        assertEquals("http://127.0.0.1:1/i.png", qzone.intent.getStringArrayListExtra("imageUrl").get(0));

        // Runs the pending main-looper work from the Qzone click before the QQ button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        dub.findViewById(R.id.share_qq).performClick();
        ShadowActivity.IntentForResult qq = shadowOf(dub).getNextStartedActivityForResult();
        // RESULT_OK that carries error code 110 and a message shows that message as a toast. The
        // screen's own result stays RESULT_CANCELED with no result intent.
        shadowOf(dub).receiveResult(qq.intent, Activity.RESULT_OK, new Intent().putExtra(Tencent.EXTRA_ERROR_CODE, 110)
                .putExtra(Tencent.EXTRA_ERROR_MSG, "分享失败"));
        assertEquals("分享失败", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dub).getResultCode());
        assertNull(shadowOf(dub).getResultIntent());
    }
}
