/*
 * Drives PhotoViewPlusActivity against a MockWebServer that picks its answer by request path. The
 * tests open the viewer with the extras from photos() and check four things: the post_info answer
 * replaces the intent's two-entry bar with three counts, a like and a QQ share each send a
 * post_action and update their count, and a comment travels through PhotoCommentActivity as one
 * post_comment. Each server call's path and body land in a queue that the tests poll. setUp sets
 * the EventBus subscription and the base-URL system property, and tearDown removes both with the
 * server.
 */
package com.valletix.jalrorix.ui;

import static com.valletix.jalrorix.book.ShelfTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrorix.commonlib.event.MessageEvent;
import com.jalrorix.util.PrefUtils;
import com.jalrorix.util.http.HttpClientHolder;
import com.like.LikeButton;
import com.tencent.tauth.Tencent;
import com.valletix.jalrorix.AppStartTest;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.book.ShelfTestSupport;
import com.valletix.jalrorix.model.PhotoViewBtnConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** A photo post opened as the page's view_photos command opens it; its like and its comment. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPostTest {
    private Application app;
    private MockWebServer server;
    /**
     * Holds "path body" for every post_action and post_comment request. Those requests arrive on
     * the server's thread, so the tests use poll with a timeout instead of reading a list.
     */
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    /**
     * Filled by onNotice while this test is registered; the comment test reads only the last
     * entry.
     */
    private final List<MessageEvent> notices = new ArrayList<>();
    /**
     * The body returned for every post_action that is not a share. Each test sets it just before
     * clicking like, so one dispatcher serves both the accepted and the refused like.
     */
    private String praiseAnswer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        // Choosing by path prefix instead of enqueuing responses means the viewer's requests may
        // arrive in any order and be repeated without shifting the answers.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // The server's counts (likes 5, comments 2, shares 1) differ from the intent's
                // likes 3. Later assertions can therefore tell the server's values from the launch
                // values.
                if (path.startsWith("/diary/post_info?object_id=o1")) {
                    return new MockResponse().setBody("{\"error_code\":0,\"post_content\":\"春天的花\",\"share_title\":\"T\","
                            + "\"status_bar\":[" + button("likes", 5, "post") + "," + button("comments", 2, null) + ","
                            + button("shares", 1, "post") + "]}");
                }
                // The body is read once and stored before the answer is chosen. Comments always
                // get error_code 0, bodies containing action=share get count_share 2, and anything
                // else gets praiseAnswer.
                if (path.startsWith("/diary/post_action") || path.startsWith("/diary/post_comment")) {
                    String body = request.getBody().readUtf8();
                    posts.add(path + " " + body);
                    return new MockResponse().setBody(path.startsWith("/diary/post_comment") ? "{\"error_code\":0}"
                            : body.contains("action=share") ? "{\"errcode\":0,\"retcode\":\"SUCC\",\"count_share\":2}" : praiseAnswer);
                }
                // Every other path gets a 404, including the picture and head-image URLs.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // Set before any activity is built, so the viewer's requests go to this server's root URL.
        System.setProperty(HttpClientHolder.BASE_URL_PROPERTY, server.url("/").toString());
        PrefUtils.putLong(app, "user_id", 7);
        EventBus.getDefault().register(this);
        ShelfTestSupport.enableClicks();
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        System.clearProperty(HttpClientHolder.BASE_URL_PROPERTY);
        server.shutdown();
    }

    @Subscribe
    public void onNotice(MessageEvent event) {
        notices.add(event);
    }

    /**
     * Builds one status_bar entry. For example, button("comments", 2, null) gives
     * {"name":"comments","count":2} with no object_type key, while a non-null type appends
     * ,"object_type":"post".
     */
    private static String button(String name, int count, String type) {
        return "{\"name\":\"" + name + "\",\"count\":" + count + (type == null ? "" : ",\"object_type\":\"" + type + "\"") + "}";
    }

    /**
     * The launch-time bar entry; every entry built here carries object_type "post", the same as
     * the server's likes and shares entries.
     */
    private static PhotoViewBtnConfig config(String name, int count) {
        PhotoViewBtnConfig config = new PhotoViewBtnConfig();
        config.name = name;
        config.count = count;
        config.object_type = "post";
        return config;
    }

    /** What AbsWebViewActivity.openPhotoView sends. */
    private Intent photos() {
        ArrayList<PhotoViewBtnConfig> bar = new ArrayList<>();
        bar.add(config("likes", 3));
        bar.add(config("comments", 2));
        String[] pics = {server.url("/p1.jpg").toString(), server.url("/p2.jpg").toString()};
        // The post URL given here comes back later as the QQ share's targetUrl and as the message
        // of the notice sent after a comment.
        return new Intent(app, PhotoViewPlusActivity.class).putExtra("arg_start_pos", 1).putExtra("arg_thumbnail", pics)
                .putExtra("arg_large_pic", pics).putExtra("arg_original_pic", pics).putExtra("arg_status_bar", bar)
                .putExtra("arg_head_img", server.url("/head.png").toString()).putExtra("arg_user_id", "42")
                .putExtra("arg_object_id", "o1").putExtra("arg_post_url", server.url("/post/o1").toString())
                .putExtra("arg_comment_obj_type", "post");
    }

    @Test
    public void postShowsItsPicturesAndCountsAndTakesALike() throws Exception {
        PhotoViewPlusActivity activity = Robolectric.buildActivity(PhotoViewPlusActivity.class, photos()).setup().get();
        final LinearLayout bar = activity.findViewById(R.id.status_bar_layout);
        final TextView content = activity.findViewById(R.id.content);
        // Waits until the post_info answer has been applied: the content line shows the position
        // and the post text, and the bar has grown from the intent's two children to three.
        waitFor(() -> content.getText().toString().equals("1/2 春天的花") && bar.getChildCount() == 3);
        assertEquals("5", ((TextView) bar.getChildAt(0).findViewById(R.id.count)).getText().toString());
        assertEquals("2", ((TextView) bar.getChildAt(1).findViewById(R.id.count)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inputLayout).getVisibility());

        // This answer puts count_praise 6 in place of the server's 5; it is set before the click
        // because the request goes out right away.
        praiseAnswer = "{\"errcode\":0,\"retcode\":\"SUCC\",\"count_praise\":6}";
        final LikeButton like = bar.getChildAt(0).findViewById(R.id.anim_button);
        like.performClick();
        // The button shows liked as soon as it is clicked. Only the count waits for the server,
        // which is why the count is checked with waitFor after the request is seen.
        assertTrue(like.isLiked());
        String praise = posts.poll(5, TimeUnit.SECONDS);
        // post_action bodies are form-encoded, in the order object_id, action, object_type.
        assertTrue(praise, praise.startsWith("/diary/post_action object_id=o1&action=praise&object_type=post"));
        final TextView likes = bar.getChildAt(0).findViewById(R.id.count);
        waitFor(() -> likes.getText().toString().equals("6"));

        // A second click on an accepted like does not unlike: a toast appears and the button stays
        // liked.
        like.performClick();
        assertEquals("暂不支持取消您的赞", ShadowToast.getTextOfLatestToast());
        assertTrue(like.isLiked());

        // a refused like is taken back
        PhotoViewPlusActivity other = Robolectric.buildActivity(PhotoViewPlusActivity.class, photos()).setup().get();
        final LinearLayout otherBar = other.findViewById(R.id.status_bar_layout);
        waitFor(() -> otherBar.getChildCount() == 3);
        // A fresh viewer is used because the first one's button is already liked. A FAIL retcode
        // without a count makes the viewer clear the like and show the failure toast.
        praiseAnswer = "{\"errcode\":0,\"retcode\":\"FAIL\"}";
        final LikeButton otherLike = otherBar.getChildAt(0).findViewById(R.id.anim_button);
        otherLike.performClick();
        waitFor(() -> !otherLike.isLiked());
        assertEquals("点赞失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentIsPostedUnlessTooShortOrBlank() throws Exception {
        PhotoViewPlusActivity viewer = Robolectric.buildActivity(PhotoViewPlusActivity.class, photos()).setup().get();
        // Tapping the input row starts PhotoCommentActivity. The captured intent is then used to
        // build that screen, so it gets exactly the extras the viewer put in.
        viewer.findViewById(R.id.inputLayout).performClick();
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(PhotoCommentActivity.class.getName(), intent.getComponent().getClassName());

        PhotoCommentActivity activity = Robolectric.buildActivity(PhotoCommentActivity.class, intent).setup().get();
        EditText edit = activity.findViewById(R.id.commentEt);
        View send = activity.findViewById(R.id.commentTv);
        edit.setText("好看");
        // Two characters fall below the five-character minimum named in the toast.
        send.performClick();
        assertEquals("最少输入5个字", ShadowToast.getTextOfLatestToast());
        // Idling the main looper after each refused click runs its pending work before the next
        // text is set.
        shadowOf(Looper.getMainLooper()).idle();
        edit.setText("     ");
        send.performClick();
        assertEquals("评论不能全为空格", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // Neither refused input closes the screen. The assertNull at the end shows neither one
        // reached the server either.
        assertFalse(activity.isFinishing());

        edit.setText("这张照片真好看");
        send.performClick();
        String comment = posts.poll(5, TimeUnit.SECONDS);
        assertTrue(comment, comment.startsWith("/diary/post_comment "));
        // Unlike post_action, the comment body is JSON. object_id and object_subtype come from the
        // extras the viewer passed on.
        assertTrue(comment, comment.contains("\"comment\":\"这张照片真好看\"") && comment.contains("\"object_id\":\"o1\"")
                && comment.contains("\"object_subtype\":\"post\""));
        waitFor(activity::isFinishing);
        // After a successful post the screen finishes and posts a MessageEvent whose message is
        // the post URL from arg_post_url.
        assertEquals(server.url("/post/o1").toString(), notices.get(notices.size() - 1).message);
        // Exactly one comment request was sent; a duplicate or a refused attempt would still be in
        // the queue here.
        assertNull(posts.poll());
    }

    @Test
    public void postSharedToQQCountsTheShare() throws Exception {
        AppStartTest.restart(app);
        PhotoViewPlusActivity activity = Robolectric.buildActivity(PhotoViewPlusActivity.class, photos()).setup().get();
        final LinearLayout bar = activity.findViewById(R.id.status_bar_layout);
        waitFor(() -> bar.getChildCount() == 3);
        // The third bar entry is shares; clicking it starts ShareDialogActivity for a result.
        bar.getChildAt(2).findViewById(R.id.anim_button).performClick();
        final ShadowActivity.IntentForResult[] sheet = new ShadowActivity.IntentForResult[1];
        // The one-element array lets the lambda keep the started intent once the viewer has
        // launched it.
        waitFor(() -> (sheet[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(ShareDialogActivity.class.getName(), sheet[0].intent.getComponent().getClassName());

        PackageInfo qq = new PackageInfo();
        qq.packageName = Tencent.QQ_PACKAGE;
        // Registering QQ's package with the shadow package manager makes the sheet treat QQ as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(qq);
        ShareDialogActivity share = Robolectric.buildActivity(ShareDialogActivity.class, sheet[0].intent).setup().get();
        GridView grid = share.findViewById(R.id.grid);
        ShelfTestSupport.laidOut(grid);
        // The sheet shows five targets here, and position 2 is the one whose request is addressed
        // to QQ's package.
        assertEquals(5, grid.getChildCount());
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        ShadowActivity.IntentForResult request = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(Tencent.QQ_PACKAGE, request.intent.getPackage());
        // The title is the share_title "T" from post_info, and the image is the first picture URL.
        assertEquals("T", request.intent.getStringExtra("title"));
        assertEquals(server.url("/post/o1").toString(), request.intent.getStringExtra("targetUrl"));
        assertEquals(server.url("/p1.jpg").toString(), request.intent.getStringExtra("imageUrl"));
        assertFalse(share.isFinishing());

        // Returning RESULT_OK for the QQ request finishes the sheet with its own RESULT_OK and
        // extras success=true and type=qq.
        shadowOf(share).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertTrue(share.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        assertTrue(shadowOf(share).getResultIntent().getBooleanExtra("success", false));
        assertEquals("qq", shadowOf(share).getResultIntent().getStringExtra("type"));

        // Handing the sheet's result back to the viewer sends the action=share report. The
        // dispatcher answers with count_share 2, which replaces the server's earlier count of 1.
        shadowOf(activity).receiveResult(sheet[0].intent, Activity.RESULT_OK, shadowOf(share).getResultIntent());
        String report = posts.poll(5, TimeUnit.SECONDS);
        assertTrue(report, report.startsWith("/diary/post_action object_id=o1&action=share&object_type=post"));
        final TextView shares = bar.getChildAt(2).findViewById(R.id.count);
        waitFor(() -> shares.getText().toString().equals("2"));
    }
}
