package com.galveren.ienglish;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.galveren.flippedjxb.SdkTestSupport;
import com.galveren.flippedjxb.sdk.Help.MediaPlayerHelp;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.sdk.data.FileState;
import com.galveren.flippedjxb.sdk.db.DownloadInfo;
import com.galveren.flippedjxb.sdk.delete.SdkConfig;
import com.galveren.flippedjxb.sdk.service.DownloadService;
import com.galveren.flippedjxb.sdk.verify.Crypto;
import com.galveren.flippedjxb.utils.FileUtil;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;
import com.galveren.ienglish.Listener.OpenListener;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.function.Consumer;

/**
 * A small e-textbook on disk in the SDK's format, a logged-in user (u1/t1) on WiFi, and the SDK's
 * server answers a book needs. Book 1001_A: two covers and pages 1-3; unit 1 (free, in the book's
 * own files) holds pages 1-2 with sentences a1, a2 (page 1, with music) and a3 (page 2); unit 2
 * holds page 3 and is not downloaded.
 */
final class BookFixture {

    static final String BOOK = "1001_A";
    static final String M1 = "MODULE 1 - Unit 1";
    static final String M2 = "MODULE 2 - Unit 1";
    /** The path of the server's authorization check. */
    static final String AUTH = "/api/v1/books/auth";

    final SdkTestSupport sdk;
    final FlippedApi api = SDKClient.getService(FlippedApi.class);
    final File bookDir;

    BookFixture() throws Exception {
        sdk = new SdkTestSupport();
        MediaPlayerHelp.stop();
        SdkConfig.getInstance().setCredentials("app-1", "secret", "key-1");
        api.saveUser("u1", "t1");
        ConnectivityManager cm = (ConnectivityManager) sdk.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        bookDir = new File(sdk.savePath, Crypto.encode32("bookDown") + "/" + Crypto.encode32("1001"));
        sdk.route("/api/v1/books/modules", 200, "{\"success\":\"true\",\"data\":{\"" + M1 + "\":\"text,audio\",\""
                + M2 + "\":\"text,audio\"}}");
        sdk.route("/api/v1/devices", 200, "[\"device-1\"]");
        sdk.route("/api/v1/downloads/report", 200, "{}");
        authorize(BOOK, false);
    }

    /** The server's authorization answer: bookId until 2999, or only another book. */
    void authorize(String bookId, boolean granted) {
        sdk.route(AUTH, 200, "{\"success\":\"true\",\"data\":{\"userId\":\"u1\",\"appDeadLine\":\"2999-01-01\","
                + "\"bookAuthList\":[{\"bookCode\":\"" + (granted ? bookId : "2002_A") + "\",\"bookDeadLine\":\"2999-01-01\"}]}}");
    }

    static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Calls the entrance as BookHelper does, handing call the listener; the screen it started. */
    static Intent open(Activity host, Consumer<OpenListener> call) {
        final String[] result = new String[1];
        call.accept(new OpenListener() {
            @Override
            public void onSuccess() {
                result[0] = "ok";
            }

            @Override
            public void onError(int code, String msg) {
                result[0] = code + msg;
            }
        });
        assertEquals("ok", result[0]);
        return shadowOf(host).getNextStartedActivity();
    }

    /** The message of the SDK's alert on show, or "". */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(com.galveren.flippedjxb.sdk.R.id.alert_msg);
        return message != null && dialog.isShowing() ? message.getText().toString() : "";
    }

    /** The next tap is not taken for the second of a double tap, however soon it comes. */
    static void allowTap() throws Exception {
        Field lastClick = FlippedjxbUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.set(null, 0L);
    }

    static String text(String xml) {
        return Base64.getEncoder().encodeToString(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Writes a file of the book's folder, its name encoded as the SDK does. */
    File put(String name, String content) {
        File file = new File(bookDir, Crypto.encode32(name));
        FileUtil.saveStringTofile(content, file);
        return file;
    }

    /** A unit's file, under data/&lt;unit&gt;/ in the unit's folder. */
    static String unitEntry(String module, String path) {
        return Crypto.encode16(module) + "/" + Crypto.encode32("data/" + module + "/" + path);
    }

    File putUnit(String module, String path, String content) {
        File file = new File(bookDir, unitEntry(module, path));
        FileUtil.saveStringTofile(content, file);
        return file;
    }

    static String area(float top, String audio, String text, String translate) {
        return "<area left=\"0.1\" right=\"0.9\" top=\"" + top + "\" bottom=\"" + (top + 0.1f) + "\" audio=\"" + audio
                + "\" text=\"" + text + "\" translate=\"" + translate + "\" note=\"note " + text + "\"/>";
    }

    /** The book's own files and its download record, as a finished download leaves them. */
    void installBook(String bookXml) throws Exception {
        put("book.xml", text(bookXml));
        put("units.xml", text("<units><unit name=\"" + M1 + "\" title=\"Hello\" startPage=\"1\" endPage=\"2\"/>"
                + "<unit name=\"" + M2 + "\" title=\"School\" startPage=\"3\" endPage=\"3\"/></units>"));
        put("bookExt.xml", text("<bookExt><music file=\"song.mp3\"/></bookExt>"));
        putUnit(M1, "text/1.xml", text("<page music=\"song.mp3\">" + area(0.1f, "a1.mp3", "Hello!", "你好！")
                + area(0.5f, "a2.mp3", "Hi!", "嗨！") + "</page>"));
        putUnit(M1, "text/2.xml", text("<page>" + area(0.1f, "a3.mp3", "Bye!", "再见！") + "</page>"));
        for (String audio : new String[]{"a1.mp3", "a2.mp3", "a3.mp3", "song.mp3"}) {
            playable(putUnit(M1, "audio/" + audio, "mp3"));
        }
        DownloadInfo info = new DownloadInfo();
        info.setFileName("1001%" + SdkConfig.getInstance().getToken() + "#book");
        info.setValue("app-1");
        info.setFileSavePath(bookDir.getPath() + "/");
        info.setFileState(FileState.UNZIPSUCCESS.value());
        ArrayList<DownloadInfo> records = new ArrayList<>();
        records.add(info);
        DownloadService.getDownloadManager(sdk.app).saveDownloadInfos(records);
    }

    void installBook() throws Exception {
        installBook("<book coverPageTotal=\"1\"><page image=\"c.jpg\"/><page image=\"c.jpg\"/>"
                + "<page image=\"p1.jpg\"/><page image=\"p2.jpg\"/><page image=\"p3.jpg\"/></book>");
    }

    /** Lets the player open the file (or address) and play it for 500 ms. */
    static File playable(File file) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        return file;
    }

    /** Whether the shared book player is playing file now. */
    static boolean plays(File file) {
        ShadowMediaPlayer player = shadowOf(MediaPlayerHelp.getInstance());
        return player.isReallyPlaying() && DataSource.toDataSource(file.getPath()).equals(player.getDataSource());
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
