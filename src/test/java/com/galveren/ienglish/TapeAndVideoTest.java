/*
 * Covers the tape and video screens, opened through the entrance facade with no local files. The
 * list comes from the online meta endpoint and each item's play url from the online url endpoint,
 * both routed on the fake server. Paid units are refused with the purchase dialog after an AUTH
 * request, and unparsable or incomplete replies end in a message dialog. The last two tests log
 * out first and open the tape with a null listener, so the login that runs before the tape opens
 * is part of the path.
 */
package com.galveren.ienglish;

import static com.galveren.flippedjxb.SdkTestSupport.await;
import static com.galveren.ienglish.BookFixture.M1;
import static com.galveren.ienglish.BookFixture.AUTH;
import static com.galveren.ienglish.BookFixture.M2;
import static com.galveren.ienglish.BookFixture.dialogMessage;
import static com.galveren.ienglish.BookFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galveren.flippedjxb.SdkTestSupport;
import com.galveren.flippedjxb.sdk.FlippedJxbRecord;
import com.galveren.flippedjxb.sdk.Help.CacheHelp;
import com.galveren.flippedjxb.sdk.Help.MediaPlayerHelp;
import com.galveren.ienglish.Listener.IFlipped;
import com.galveren.ienglish.Listener.IUser;
import com.galveren.ienglish.entrance.Flippedjxb;
import com.galveren.ienglish.recorde.ListenTapeActivity;
import com.galveren.ienglish.video.R;
import com.galveren.ienglish.video.activity.VideoListActivity;
import com.galveren.ienglish.video.activity.WatchVideoActivity;
import com.galveren.ienglish.video.model.VideoItem;
import com.galveren.ienglish.video.parser.VideoListParser;
import com.universalvideoview.UniversalVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class TapeAndVideoTest {

    private BookFixture book;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        book = new BookFixture();
        host = BookFixture.host();
    }

    @After
    public void tearDown() throws Exception {
        book.sdk.server.shutdown();
    }

    /** A list of two modules, one item each, in the form of tapes.xml (audio) or videos.xml (video). */
    private void serveList(String root, String items, String item, String first, String second) {
        // Each module gets title T and one item whose file and title are both the given name, with
        // a duration of 12.
        String xml = "<" + root + "><moduleList>";
        String[][] modules = {{M1, first}, {M2, second}};
        for (String[] module : modules) {
            xml += "<module><name>" + module[0] + "</name><title>T</title><" + items + "><" + item + " file=\"" + module[1]
                    + "\" title=\"" + module[1] + "\" duration=\"12\"/></" + items + "></module>";
        }
        xml += "</moduleList></" + root + ">";
        // The list XML goes in the data field, and url_prefix points at /res on the fake server.
        book.sdk.route("/api/v1/online/meta", 200, "{\"data\":\"" + text(xml) + "\",\"url_prefix\":\""
                + book.sdk.server.url("/res") + "\"}");
    }

    /**
     * Tape and video follow the same facade path and differ only in the method called; the
     * callback yields the intent that the screen is built from.
     */
    private <T extends Activity> T open(Class<T> screen, String bookId, boolean video) {
        IFlipped flipped = Flippedjxb.getService(IFlipped.class);
        Intent intent = BookFixture.open(host, listener -> {
            if (video) {
                flipped.openVideo(host, bookId, null, null, listener);
            } else {
                flipped.openTape(host, bookId, null, null, listener);
            }
        });
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The tape of a book with two units, each playing from url, once its list and first requests are in. */
    private ListenTapeActivity openTape(String url) throws Exception {
        serveList("tapes", "audios", "audio", "t1.mp3", "t2.mp3");
        // Every url request gets this one url, whichever unit asks.
        book.sdk.route("/api/v1/online/url", 200, "{\"url\":\"" + url + "\"}");
        // The shadow player needs a registered duration, here 5000 ms, before it can prepare the
        // url.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(book.sdk.app, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ListenTapeActivity tape = open(ListenTapeActivity.class, "1001_B", false);
        StickyListHeadersListView list = tape.findViewById(com.galveren.ienglish.recorde.R.id.sgvContent);
        await(() -> list.getAdapter() != null);
        // Waiting for five requests lets the screen's first requests finish before any test
        // clicks.
        await(() -> book.sdk.server.getRequestCount() >= 5);
        return tape;
    }

    @Test
    public void theTapeListsItsUnitsPlaysTheFreeOneOnlineAndRefusesAPaidOne() throws Exception {
        String url = book.sdk.server.url("/t1.mp3").toString();
        ListenTapeActivity tape = openTape(url);
        StickyListHeadersListView list = tape.findViewById(com.galveren.ienglish.recorde.R.id.sgvContent);
        assertEquals(2, list.getAdapter().getCount());

        BookFixture.allowTap();
        tape.onItemClick(null, null, 0, 0);
        await(() -> shadowOf(MediaPlayerHelp.getInstance()).isReallyPlaying());
        // Free unit 0 plays straight from the online url.
        assertEquals(DataSource.toDataSource(book.sdk.app, Uri.parse(url)), shadowOf(MediaPlayerHelp.getInstance()).getDataSource());

        // Recording the path count lets the assertion look only at requests made after the click.
        int asked = book.sdk.paths.size();
        BookFixture.allowTap();
        tape.onItemClick(null, null, 1, 1);
        await(() -> dialogMessage().equals("请购买本书后再进行操作"));
        // The refusal follows an authorization request sent after the click.
        assertTrue(book.sdk.askedSince(asked, AUTH));
    }

    /** Points A and B picked while a later unit plays: back from A goes to B; a drag before any track seeks nothing. */
    @Test
    public void theTapeStepsWithinTheABRangeAndADragBeforePlayingWaitsForTheTrack() throws Exception {
        // The book is bought, so both units may play.
        book.authorize("1001_B", true);
        ListenTapeActivity tape = openTape(book.sdk.server.url("/t1.mp3").toString());
        StickyListHeadersListView list = tape.findViewById(com.galveren.ienglish.recorde.R.id.sgvContent);
        android.widget.SeekBar seek = tape.findViewById(com.galveren.ienglish.recorde.R.id.sbTape);
        // The drag to 1000 happens while nothing plays; ending it is expected to start unit 0.
        tape.onProgressChanged(seek, 1000, true);
        tape.onStopTrackingTouch(seek);
        await(() -> playing(list, 0));

        BookFixture.allowTap();
        tape.onItemClick(null, null, 1, 1);
        await(() -> playing(list, 1));
        tape.findViewById(com.galveren.ienglish.recorde.R.id.ivAb).performClick();
        BookFixture.allowTap();
        tape.onItemClick(null, null, 0, 0);
        BookFixture.allowTap();
        tape.onItemClick(null, null, 1, 1);
        // After the AB tap and picks of units 0 and 1, unit 0 is expected to be playing.
        await(() -> playing(list, 0));
        tape.findViewById(com.galveren.ienglish.recorde.R.id.ivPlayBack).performClick();
        // Stepping back then moves playback to unit 1.
        await(() -> playing(list, 1));
    }

    private static boolean playing(StickyListHeadersListView list, int unit) {
        View row = list.getAdapter().getView(unit, null, list);
        // A row counts as playing when its unit text has this highlight colour.
        return ((TextView) row.findViewById(com.galveren.ienglish.recorde.R.id.tv_danyuan2)).getCurrentTextColor() == 0xFF037BFF;
    }

    @Test
    public void aTapeListThatDoesNotParseOffersItsDownload() throws Exception {
        // This tapes list is unterminated and cannot be parsed, so the screen offers its download.
        book.sdk.route("/api/v1/online/meta", 200, "{\"data\":\"" + text("<tapes><moduleList>") + "\",\"url_prefix\":\"\"}");
        open(ListenTapeActivity.class, "1001_B", false);
        await(() -> dialogMessage().equals("当前目录资源未下载，需要立即下载"));
    }

    @Test
    public void videoLessonsListPlayWithSubtitlesAndRefuseAPaidOne() throws Exception {
        serveList("videos", "videos", "video", "v1.mp4", "v2.mp4");
        String url = book.sdk.server.url("/v1.mp4").toString();
        // The url reply carries two subtitle cues, 1–2 s and 3–4 s, each with a gloss in braces
        // and separated by an escaped newline inside the JSON.
        book.sdk.route("/api/v1/online/url", 200, "{\"url\":\"" + url + "\",\"subtitle\":\"[00:00:01.00,00:00:02.00]Hello{你好}\\n"
                + "[00:00:03.00,00:00:04.00]Bye{再见}\"}");
        VideoListActivity videos = open(VideoListActivity.class, "1001_C", true);
        StickyListHeadersListView list = videos.findViewById(R.id.sgvContent);
        await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        await(() -> book.sdk.server.getRequestCount() >= 5);

        videos.onItemClick(null, null, 0, 0);
        Intent watch = shadowOf(videos).getNextStartedActivity();
        // Free unit 0 opens the watch screen.
        assertEquals(WatchVideoActivity.class.getName(), watch.getComponent().getClassName());
        WatchVideoActivity player = Robolectric.buildActivity(WatchVideoActivity.class, watch).setup().get();
        ListView captions = player.findViewById(R.id.lvContent);
        await(() -> captions.getAdapter() != null);
        UniversalVideoView view = player.findViewById(R.id.ivBanner);
        assertEquals(url, shadowOf(view).getVideoPath());
        // One caption row per cue.
        assertEquals(2, captions.getAdapter().getCount());
        // The title shown is the item's title, which serveList sets to the file name.
        assertEquals("v1.mp4", ((TextView) player.findViewById(R.id.tvTitle)).getText().toString());
        player.onItemClick(null, null, 1, 1);
        // Clicking caption row 1 seeks to that cue's start: 3.00 s is 3000 ms.
        assertEquals(3000, view.getCurrentPosition());

        int asked = book.sdk.paths.size();
        videos.onItemClick(null, null, 1, 1);
        await(() -> dialogMessage().equals("请购买本书后再进行操作"));
        assertTrue(book.sdk.askedSince(asked, AUTH));
        // The refused unit starts no activity.
        assertFalse(shadowOf(videos).getNextStartedActivity() != null);
    }

    @Test
    public void aVideoListReplyWithoutItsPrefixEndsTheSpinnerWithAMessage() throws Exception {
        // This meta reply carries data but no url_prefix.
        book.sdk.route("/api/v1/online/meta", 200, "{\"data\":\"" + text("<videos><moduleList></moduleList></videos>") + "\"}");
        open(VideoListActivity.class, "1001_C", true);
        await(() -> dialogMessage().equals("服务器未知异常!"));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // After the error, no progress dialog may still be showing.
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void aVideoUrlReplyWithoutSubtitlesIsToldToTheUser() throws Exception {
        serveList("videos", "videos", "video", "v1.mp4", "v2.mp4");
        // This url reply carries no subtitle field.
        book.sdk.route("/api/v1/online/url", 200, "{\"url\":\"" + book.sdk.server.url("/v1.mp4") + "\"}");
        VideoListActivity videos = open(VideoListActivity.class, "1001_C", true);
        StickyListHeadersListView list = videos.findViewById(R.id.sgvContent);
        await(() -> list.getAdapter() != null);
        await(() -> book.sdk.server.getRequestCount() >= 5);
        videos.onItemClick(null, null, 0, 0);
        Robolectric.buildActivity(WatchVideoActivity.class, shadowOf(videos).getNextStartedActivity()).setup();
        // The missing subtitle ends in the same server error message.
        await(() -> dialogMessage().equals("服务器未知异常!"));
    }

    @Test
    public void aVideoModuleWithoutVideosKeepsTheVideosOfTheModulesAfterIt() {
        // M1 has no videos element at all.
        ArrayList<VideoItem> videos = VideoListParser.parseVideos(text("<videos><moduleList><module><name>" + M1 + "</name></module>"
                + "<module><name>" + M2 + "</name><videos><video file=\"v2.mp4\" title=\"Class\" duration=\"4\"/></videos></module>"
                + "</moduleList></videos>"));
        // The empty M1 does not stop parsing, so M2's single video is returned under its module
        // name.
        assertEquals(1, videos.size());
        assertEquals(M2, videos.get(0).getModuleName());
    }

    @Test
    public void theTapeOpenedRightAfterLoginRecordsStudyTimeUnderTheIdTheServerGives() throws Exception {
        // The login reply gives the user id u1.
        book.sdk.route("/api/v1/users/login", 200, "{\"success\":\"true\",\"data\":{\"downloadUrl\":\"\",\"token\":\"k1\","
                + "\"userId\":\"u1\",\"appDeadLine\":\"2999-01-01\",\"needBindMobile\":false,\"needAuth\":false,\"authMessage\":\"\"}}");
        // Logging out and then setting user id t1 makes the next open log in first.
        Flippedjxb.getService(IUser.class).loginOut();
        Flippedjxb.setUserID("t1");
        // With a null listener, the facade starts the tape from host itself.
        Flippedjxb.getService(IFlipped.class).openTape(host, "1001_B", null, null, null);
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda hand back the intent it captured.
        await(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
        ActivityController<ListenTapeActivity> tape = Robolectric.buildActivity(ListenTapeActivity.class, started[0]).setup();
        SdkTestSupport.settle();
        tape.pause();
        // Study time is recorded under u1 from the login reply, not under the t1 set earlier.
        assertTrue(FlippedJxbRecord.getStudyHistory(host, "u1", "1001_B", FlippedJxbRecord.ACTION.VOICE) > 0);
    }

    @Test
    public void theTapeOpensWhenTheFirstSdkLoginFails() throws Exception {
        // Login fails with status 500.
        book.sdk.route("/api/v1/users/login", 500, "");
        Flippedjxb.getService(IUser.class).loginOut();
        Flippedjxb.setUserID("t2");
        // After logout no appDeadLine is cached.
        assertEquals(null, CacheHelp.getmAcache().getAsString("appDeadLine"));
        Flippedjxb.getService(IFlipped.class).openTape(host, "1001_B", null, null, null);
        // The tape still opens even though the login failed.
        await(() -> shadowOf(host).getNextStartedActivity() != null);
    }
}
