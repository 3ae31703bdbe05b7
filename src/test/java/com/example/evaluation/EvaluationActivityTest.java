/*
 * Runs EvaluationActivity under Robolectric against a MockWebServer that serves the exercise page,
 * receives the recording uploads and takes the score posts. setUp points the HTTP base URL and the
 * score URL at that server, grants the record permission, feeds ShadowAudioRecord a synthetic tone
 * and registers the ARouter route tables. open() reaches the screen through its route and waits
 * for the page to load, and read() holds a sentence's record button while the tone plays.
 * MockWebServer answers strictly in queue order, so each test enqueues responses in the order the
 * activity and EvalService make their requests. tearDown destroys any live activity, clears the
 * static audio source and system property, and stops the server.
 */
package com.example.evaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.exception.InitException;
import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.android.arouter.routes.ARouter$$Providers$$arouterapi;
import com.alibaba.android.arouter.routes.ARouter$$Providers$$evaluation;
import com.alibaba.android.arouter.routes.ARouter$$Root$$arouterapi;
import com.alibaba.android.arouter.routes.ARouter$$Root$$evaluation;
import com.example.evaluation.model.SentenceBean;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.commonlib.event.LoginStatusEvent;
import com.jalrorix.util.PrefUtils;
import com.jalrorix.util.http.HttpClientHolder;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class EvaluationActivityTest {

    /** Chunks of voice each recording gets before silence. */
    private static final int VOICED_CHUNKS = 5;

    /**
     * Counts tone chunks the fake audio source has handed out since the last read(). The recording
     * thread writes it and waitFor conditions read it on the test thread, so it is atomic.
     */
    private final AtomicInteger chunksRead = new AtomicInteger();
    private MockWebServer server;
    private Application app;
    /**
     * Set by open(). tearDown finishes the lifecycle only when it is non-null, so a test that
     * destroys the activity itself must reset it to null.
     */
    private ActivityController<EvaluationActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.start();
        // Set before any activity starts, so the shared HTTP client resolves relative requests
        // against the mock server.
        System.setProperty(HttpClientHolder.BASE_URL_PROPERTY, server.url("/").toString());
        // A static field, so it is overwritten in every test and points score posts at the same
        // server.
        EvaluationActivity.postAudioScoreUrl = server.url("/api/app/postaudioscore").toString();
        // A positive stored user id for the page. The reload test replaces it with -1 before it
        // opens the screen.
        PrefUtils.putLong(app, "user_id", 7);
        // Granted up front, so a permission check in the activity passes and recording can start
        // without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A loud tone for VOICED_CHUNKS reads, then nothing more.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // After VOICED_CHUNKS voiced reads the source returns zero samples. The short
                // sleep keeps a reader that loops on read() from spinning at full speed while it
                // waits for silence to end the take.
                if (chunksRead.get() >= VOICED_CHUNKS) {
                    SystemClock.sleep(2);
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    // A sine of amplitude 8000 that restarts at phase 0 in every chunk. For
                    // example, i = 5 gives 8000 * sin(1.5), about 7980.
                    data[offset + i] = (short) (8000 * Math.sin(i * 0.3));
                }
                // Incremented only after the buffer is filled, so when read() sees the count reach
                // VOICED_CHUNKS, all the voiced data has been delivered.
                chunksRead.incrementAndGet();
                return size;
            }
        });
        registerRoutes(app);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Runs the rest of the lifecycle so the activity's teardown happens before the next
            // test builds a new one.
            controller.pause().stop().destroy();
        }
        // The source is static in ShadowAudioRecord and would otherwise carry into the next test.
        ShadowAudioRecord.clearSource();
        System.clearProperty(HttpClientHolder.BASE_URL_PROPERTY);
        server.shutdown();
    }

    /**
     * What the app's start does for ARouter: its dex scan finds no route class here, so the route
     * tables (ARouter's own and the evaluation module's) are registered by class before init. The
     * init again binds ARouter to this test's application.
     */
    public static void registerRoutes(Application app) throws Exception {
        ARouter.openDebug();
        try {
            // destroy() throws InitException when ARouter is not yet initialised in this process.
            // Otherwise it drops state bound to the previous test's Application, so init below can
            // bind to this one.
            ARouter.getInstance().destroy();
        } catch (InitException notYet) {
            // the first test in this process
        }
        // register is not public, so it is reached by reflection and invoked statically with each
        // table's class name.
        Method register = LogisticsCenter.class.getDeclaredMethod("register", String.class);
        register.setAccessible(true);
        // The Root and Providers tables for both ARouter's API module and the evaluation module,
        // so the evaluation route path can be resolved.
        for (Class<?> table : new Class<?>[]{ARouter$$Root$$arouterapi.class, ARouter$$Providers$$arouterapi.class,
                ARouter$$Root$$evaluation.class, ARouter$$Providers$$evaluation.class}) {
            register.invoke(null, table.getName());
        }
        // Must come after registration; the tables are already in place when init runs.
        ARouter.init(app);
    }

    /**
     * Builds the page JSON for the exercise endpoint. userinfo carries the engine type, bought
     * flag and trial count, and buy_url points at the mock server. params sets the upload endpoint
     * to this server's port with bucket "bucket" and key prefix "eval/", and the page lists two
     * exercises, ids 11 and 12. For example, page("mix_xs", false, 3) gives isbuy false and
     * experience_count 3.
     */
    private String page(String engine, boolean bought, int trials) {
        return "{\"error_code\":0,\"userinfo\":{\"userid\":7,\"product_id\":\"p1\",\"isbuy\":" + bought
                + ",\"buy_url\":\"" + server.url("/buy") + "\",\"experience_count\":" + trials
                + ",\"join_count\":5,\"enginetype\":\"" + engine + "\"},\"params\":{\"endpoint\":\"http://127.0.0.1:"
                + server.getPort() + "\",\"AccessKeyId\":\"id\",\"AccessKeySecret\":\"secret\",\"SecurityToken\":\"token\","
                + "\"bucketName\":\"bucket\",\"objectKey\":\"eval/\"},\"exercises\":["
                + "{\"id\":11,\"question\":{\"content\":\"Good morning\",\"content_display\":\"Good morning!\"}},"
                + "{\"id\":12,\"question\":{\"content\":\"Thank you\",\"content_display\":\"Thank you.\"}}]}";
    }

    /** Opens the screen through its route as the click-read screen does, with the page the server sends. */
    private EvaluationActivity open(String page) throws Exception {
        // Enqueued before navigation because the activity requests EXTRA_URL as it starts, so this
        // is the first response the server hands out.
        server.enqueue(new MockResponse().setBody(page));
        // navigation() with no context starts the activity from the application. Robolectric only
        // records the Intent, which is then checked and used to build the activity.
        ARouter.getInstance().build("/jalrorixEvaluation/openEvaluation")
                .withString(EvaluationActivity.EXTRA_URL, server.url("/api/app/get_oral_exercises?book_id=b1&page=003").toString())
                .withString(EvaluationActivity.EXTRA_BOOK_ID, "b1")
                .withString(EvaluationActivity.EXTRA_PAGE_NO, "003")
                .navigation();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(EvaluationActivity.class.getName(), intent.getComponent().getClassName());
        // setup() drives create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(EvaluationActivity.class, intent).setup();
        final EvaluationActivity activity = controller.get();
        // The page arrives on another thread, so the test waits until the activity has its
        // sentence array.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSentences() != null;
            }
        });
        return activity;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 20-second wall-clock deadline. Each pass idles the main looper so posted callbacks
        // run, checks the condition, and sleeps 10 ms so background threads can progress. It fails
        // with "timed out" once the deadline passes.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static SentenceAdapter.SentenceHolder holder(EvaluationActivity activity, int index) {
        // Takes the holder by sentence index from the adapter's own holder array rather than from
        // the RecyclerView.
        return (SentenceAdapter.SentenceHolder) ((SentenceAdapter) activity.itemPicker.getAdapter()).getHolders()[index];
    }

    private static void touch(View view, int action) {
        // A single event at (10, 10) with down time and event time 0, recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Holds the record button while the tone plays, then lets go. */
    private void read(final EvaluationActivity activity, int index) throws Exception {
        // Resetting the count makes the fake source voice another VOICED_CHUNKS chunks for this
        // take.
        chunksRead.set(0);
        touch(holder(activity, index).ivRecord, MotionEvent.ACTION_DOWN);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chunksRead.get() >= VOICED_CHUNKS;
            }
        });
        // Released only once the whole tone has been read. The test then waits for the activity's
        // recording flag to clear.
        touch(holder(activity, index).ivRecord, MotionEvent.ACTION_UP);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !activity.recording;
            }
        });
    }

    @Test
    public void evaluatesEachSentenceOfThePage() throws Exception {
        EvaluationActivity activity = open(page("mix_xs", false, 0));
        // Two exercise sentences plus the commit page make a total of 3; the commit holder sits at
        // position 2 in the submit test.
        assertEquals("/3", activity.tvTotal.getText().toString());
        assertEquals("Good morning!", holder(activity, 0).tvSentence.getText().toString());

        read(activity, 0);
        SentenceBean first = activity.getSentences()[0];
        assertEquals("mix_xs", first.getEngine_used());
        assertEquals(100, first.getOverall());
        assertEquals(2, first.getWords().size());
        // The average stays empty while only one of the two sentences has a score.
        assertEquals("", activity.tvAverageScore.getText().toString());
        TextView word = holder(activity, 0).wordRecycler.getChildAt(1).findViewById(R.id.tvWord);
        assertEquals("morning", word.getText().toString());
        // The second word view, "morning", gets the top band colour when the sentence scores 100.
        assertEquals(activity.getResources().getColor(R.color.evaluation_score_exl), word.getCurrentTextColor());

        read(activity, 1);
        // Shown only once both sentences are scored; both score 100, so the average is 100.
        assertEquals("综合得分：100", activity.tvAverageScore.getText().toString());
        // The second take's upload file was written and holds more than 44 bytes.
        assertTrue(activity.getSentences()[1].getUploadFile().length() > 44);
    }

    @Test
    public void onlineEngineFailureFallsBackToOffline() throws Exception {
        EvaluationActivity activity = open(page("online_cs", false, 0));
        read(activity, 0);
        assertEquals("online_cs", activity.getSentences()[0].getEngine_used());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the online evaluation of sentence 1 fails. It leaves no bean,
        // shows the failure toast, and has not switched the fallback flag on.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        read(activity, 1);
        assertNull(activity.getSentences()[1]);
        assertEquals("评测失败，请稍后重试...", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isCsEngineFallback());

        // A retry of the same sentence after that failure is scored by offline_xs.
        read(activity, 1);
        assertEquals("offline_xs", activity.getSentences()[1].getEngine_used());
    }

    @Test
    public void onlineEngineThatCannotStartFallsBackToOffline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Taking the network away before open makes online engine start-up fail at launch with a
        // toast, and the first take then uses offline_xs.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        EvaluationActivity activity = open(page("online_cs", false, 0));
        assertTrue(ShadowToast.showedToast("初始化引擎失败"));
        read(activity, 0);
        assertEquals("offline_xs", activity.getSentences()[0].getEngine_used());
    }

    @Test
    public void onlineScoresAreCutToWholeNumbersAndColouredByBand() throws Exception {
        EvaluationActivity activity = open(page("online_cs", false, 0));
        // Starts evaluation of sentence 0 directly and feeds a hand-written online result to
        // handleEngineStop, without recording.
        activity.startSentenceEval("Good morning", 0, false);
        // Scores are cut, not rounded: overall 84.9 becomes 84 and pron 59.5 becomes rhythm 59.
        // The words score 85 and 59.9, which land in the top and failing colour bands.
        activity.handleEngineStop("{\"result\":{\"overall\":84.9,\"integrity\":90,\"pron\":59.5,\"fluency\":{\"overall\":60},"
                + "\"details\":[{\"word\":\"Good\",\"score\":85},{\"word\":\"morning\",\"score\":59.9}]}}");
        // Lets any main-thread work queued by handleEngineStop run before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        SentenceBean bean = activity.getSentences()[0];
        assertEquals(84, bean.getOverall());
        assertEquals(59, bean.getRhythm());
        SentenceAdapter.SentenceHolder holder = holder(activity, 0);
        assertEquals("84", holder.tvNormalScore.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.evaluation_score_fine), holder.tvNormalScore.getCurrentTextColor());
        assertEquals("你读的还不错哦！", holder.tvNormalComment.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.evaluation_score_exl), wordColor(holder, 0));
        assertEquals(activity.getResources().getColor(R.color.evaluation_score_fail), wordColor(holder, 1));
        // one sentence of two is scored: no total yet
        assertEquals("", activity.tvAverageScore.getText().toString());
    }

    @Test
    public void submitUploadsTheRecordingsAndPostsTheScores() throws Exception {
        final EvaluationActivity activity = open(page("mix_xs", false, 0));
        read(activity, 0);
        read(activity, 1);
        // Three responses in request order: the two object PUTs get ETags, then the score post
        // returns a result_url.
        server.enqueue(new MockResponse().setHeader("ETag", "\"e1\""));
        server.enqueue(new MockResponse().setHeader("ETag", "\"e2\""));
        server.enqueue(new MockResponse().setBody("{\"errcode\":0,\"result_url\":\"" + server.url("/result") + "\"}"));

        // Moves to the commit page at index 2. idleFor gives two seconds of main-looper time so
        // the move and any delayed UI work complete.
        activity.setCurrentSentence(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("3", activity.tvCurrent.getText().toString());
        SentenceAdapter.CommitHolder commit = (SentenceAdapter.CommitHolder) activity.itemPicker.findViewHolderForAdapterPosition(2);
        assertEquals(View.VISIBLE, commit.llEvalComplete.getVisibility());
        commit.btnCommit.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });

        // The first recorded request is the page load from open().
        server.takeRequest();
        String first = activity.getSentences()[0].getUploadFile().getName();
        RecordedRequest upload = server.takeRequest();
        assertEquals("PUT", upload.getMethod());
        // Uploads go to the params endpoint under bucketName, then the objectKey prefix, then the
        // recording's file name.
        assertEquals("/bucket/eval/" + first, upload.getPath());
        assertEquals(activity.getSentences()[0].getUploadFile().length(), upload.getBodySize());
        assertEquals("PUT", server.takeRequest().getMethod());
        RecordedRequest post = server.takeRequest();
        assertEquals("/api/app/postaudioscore", post.getPath());
        JsonObject body = new JsonParser().parse(post.getBody().readUtf8()).getAsJsonObject();
        assertEquals("b1", body.get("book_id").getAsString());
        // Both sentences scored 100, so the posted average is 100.
        assertEquals(100, body.get("avg_score").getAsInt());
        JsonObject detail = body.getAsJsonArray("detail").get(0).getAsJsonObject();
        // The first detail entry belongs to exercise 11, the first sentence, and names its
        // uploaded file.
        assertEquals(11, detail.get("exercise_id").getAsInt());
        assertEquals(first, detail.get("mp3name").getAsString());
        assertTrue(ShadowToast.showedToast("提交成功"));
    }

    @Test
    public void leavingAfterScoringUploadsInTheBackground() throws Exception {
        // Opened with three trials, a count the background score post is expected to carry.
        EvaluationActivity activity = open(page("mix_xs", false, 3));
        read(activity, 0);
        read(activity, 1);
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Destroyed by the test so the service work runs with no activity. controller is set to
        // null so tearDown does not destroy it again.
        controller.pause().stop().destroy();
        controller = null;
        // One response for each of the two service requests that follow.
        server.enqueue(new MockResponse().setBody("{\"errcode\":0}"));
        server.enqueue(new MockResponse().setBody("{\"errcode\":0}"));
        // Discards the page load from open().
        server.takeRequest();

        // Each started service Intent is run by hand. The first posts the scores with
        // experience_count 3, and the second calls update_exp_count with 3.
        runService(shadowOf(app).getNextStartedService());
        RecordedRequest post = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/app/postaudioscore", post.getPath());
        assertEquals(3, new JsonParser().parse(post.getBody().readUtf8()).getAsJsonObject().get("experience_count").getAsInt());
        runService(shadowOf(app).getNextStartedService());
        assertEquals("/api/app/update_exp_count?exp_count=3", server.takeRequest(5, TimeUnit.SECONDS).getPath());
    }

    @Test
    public void expertModeSpendsTrialsThenIsRefusedUntilBought() throws Exception {
        // With one trial, switching sentence 0 shows the purchase dialog, spends the trial to 0
        // and leaves that sentence's label showing the expert mode text.
        EvaluationActivity activity = open(page("mix_xs", false, 1));
        holder(activity, 0).tvModeSwitch.performClick();
        assertEquals("专家模式需要先购买哦！您当前专家模式的剩余体验次数为1次，是否购买？", latestDialogMessage());
        assertEquals(0, activity.getExperienceCount());
        assertEquals("专家模式", holder(activity, 0).tvModeSwitch.getText().toString());

        // With no trials left, sentence 1 gets the used-up dialog, the count stays 0, and the
        // holder stays out of expert mode.
        holder(activity, 1).tvModeSwitch.performClick();
        assertEquals("您的专家模式体验次数已用完，是否前往购买？", latestDialogMessage());
        assertEquals(0, activity.getExperienceCount());
        assertFalse(holder(activity, 1).expertMode);

        read(activity, 0);
        read(activity, 1);
        assertTrue(activity.getSentences()[0].isExpertMode());
        assertFalse(activity.getSentences()[1].isExpertMode());
        // The expert score area is hidden for the sentence read outside expert mode.
        assertEquals(View.INVISIBLE, holder(activity, 1).llExpertScore.getVisibility());
    }

    @Test
    public void reloadsAfterLoginAndAfterPayingForThisProduct() throws Exception {
        // Stored before opening, so the page is first loaded with this id.
        PrefUtils.putLong(app, "user_id", -1);
        final EvaluationActivity activity = open(page("mix_xs", false, 0));
        // Two more pages in request order: an unbought one for the reload after login, then a
        // bought one for the reload after paying for p1.
        server.enqueue(new MockResponse().setBody(page("mix_xs", false, 0)));
        server.enqueue(new MockResponse().setBody(page("mix_xs", true, 0)));

        // A login event triggers the second page load. The wait ends once the server has seen two
        // requests and the latest dialog is closed.
        EventBus.getDefault().post(new LoginStatusEvent(true));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getRequestCount() == 2 && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // A pay result for p2, which is not this page's product_id, causes no request, and the
        // activity stays unbought.
        broadcasts.sendBroadcast(new Intent("jalrorix.action.pay_result").putExtra(EvaluationActivity.EXTRA_PRODUCT_ID, "p2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, server.getRequestCount());
        assertFalse(activity.isBuy());

        // p1 matches the page's product_id, so a third page load follows and its isbuy true makes
        // isBuy() return true.
        broadcasts.sendBroadcast(new Intent("jalrorix.action.pay_result").putExtra(EvaluationActivity.EXTRA_PRODUCT_ID, "p1"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isBuy();
            }
        });
        assertEquals("专家模式", holder(activity, 0).tvModeSwitch.getText().toString());
    }

    private static String latestDialogMessage() {
        // Idles first so a dialog shown by a posted callback exists before its message view is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void runService(Intent intent) {
        // Builds and creates the service, then calls onHandleIntent on the test thread, so the
        // request is sent before this call returns.
        Robolectric.buildService(EvalService.class, intent).create().get().onHandleIntent(intent);
    }

    private static int wordColor(SentenceAdapter.SentenceHolder holder, int index) {
        return ((TextView) holder.wordRecycler.getChildAt(index).findViewById(R.id.tvWord)).getCurrentTextColor();
    }
}
