/*
 * Drives the SDK's download flow against the mock server: one test opens the module list for a
 * book, waits for both file types of one module to download and unpack, then deletes them; the
 * other pauses a single file download and resumes it with an HTTP Range request. setUp builds
 * fresh SDK state, saves user u1 and answers the download report path with an empty JSON object,
 * and tearDown stops the server. bookDir and entry rebuild where the SDK puts files, so the tests
 * can read what was unpacked.
 */
package com.galveren.flippedjxb;

import static com.galveren.flippedjxb.SdkTestSupport.await;
import static com.galveren.flippedjxb.SdkTestSupport.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.galveren.flippedjxb.activity.DownloadByModuleActivity;
import com.galveren.flippedjxb.sdk.Listener.DownloadSingleFileListener;
import com.galveren.flippedjxb.sdk.R;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.sdk.bean.FileDownload;
import com.galveren.flippedjxb.sdk.data.FileState;
import com.galveren.flippedjxb.sdk.data.FileType;
import com.galveren.flippedjxb.sdk.data.FlippedjxbFile;
import com.galveren.flippedjxb.sdk.service.DownloadService;
import com.galveren.flippedjxb.sdk.verify.Crypto;
import com.galveren.flippedjxb.utils.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ModuleDownloadTest {

    static final String BOOK = "1001_B";
    static final String MODULE = "MODULE 2 - Unit 3";

    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport();
        SDKClient.getService(FlippedApi.class).saveUser("u1", "");
        sdk.route("/api/v1/downloads/report", 200, "{}");
    }

    @After
    public void tearDown() throws Exception {
        sdk.server.shutdown();
    }

    private File bookDir() {
        // The folder is named from the encoded book id 1001, without the _B suffix that BOOK
        // carries, below an encoded bookDown folder in the save path.
        return new File(sdk.savePath, Crypto.encode32("bookDown") + File.separator + Crypto.encode32("1001"));
    }

    private static String entry(String type) {
        // The same string is both the zip entry name the server sends and the path of the unpacked
        // file below bookDir, so entry("text") locates the file the text download wrote.
        return Crypto.encode16(MODULE) + "/" + Crypto.encode32("data/" + MODULE + "/" + type + "/p1.xml");
    }

    private static FileState state(ListView list, int row) {
        return ((FileDownload) list.getAdapter().getItem(row)).getFileState();
    }

    @Test
    public void bookModulesDownloadAndUnzipThenTheModuleIsDeletedFromTheList() throws Exception {
        FlippedApi api = SDKClient.getService(FlippedApi.class);
        // One module offering two types, text and audio, which is why the list holds two rows.
        sdk.route("/api/v1/books/modules", 200, "{\"success\":\"true\",\"data\":{\"" + MODULE + "\":\"text,audio\"}}");
        sdk.routes.put("/api/v1/offline/data", request -> {
            // Each type's request gets a zip whose single entry holds <type/>, so the text and
            // audio files differ.
            String type = request.getRequestUrl().queryParameter("type");
            return body(SdkTestSupport.zip(Charset.forName("UTF-8"), entry(type), "<" + type + "/>"));
        });
        Intent intent = new Intent(sdk.app, DownloadByModuleActivity.class)
                .putExtra("title", "Book").putExtra("bookID", BOOK).putExtra("action", "downloadByBook");
        DownloadByModuleActivity activity = Robolectric.buildActivity(DownloadByModuleActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.activity_download_lv);

        // The adapter is checked first because it is set after the activity starts, and getItem on
        // a null adapter would throw.
        await(() -> list.getAdapter() != null && state(list, 0) == FileState.UNZIPSUCCESS
                && state(list, 1) == FileState.UNZIPSUCCESS);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(api.isModuleDownloaded(activity, BOOK, MODULE));
        File text = new File(bookDir(), entry("text"));
        assertEquals("<text/>", FileUtil.readFile(text.getPath()));

        // This call deletes the module's files: afterwards both rows are UNDOWNLOAD, the unpacked
        // text file is gone and isModuleDownloaded turns false.
        activity.onUserType(1, 0);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(FileState.UNDOWNLOAD, state(list, 0));
        assertEquals(FileState.UNDOWNLOAD, state(list, 1));
        assertFalse(text.exists());
        assertFalse(api.isModuleDownloaded(activity, BOOK, MODULE));
    }

    @Test
    public void aPausedDownloadResumesFromWhereItStopped() throws Exception {
        String content = SdkTestSupport.bigText();
        byte[] zip = SdkTestSupport.zip(Charset.forName("UTF-8"), entry("text"), content);
        List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
        sdk.routes.put("/api/v1/offline/data", request -> {
            String range = request.getHeader("Range");
            // String.valueOf records a missing header as "null", so index 1 holds the resumed
            // request's header.
            ranges.add(String.valueOf(range));
            if (range == null) {
                // The full zip is sent in 8192-byte chunks every 50 ms, leaving time to pause
                // while the file is only partly written.
                return body(zip).throttleBody(8192, 50, TimeUnit.MILLISECONDS);
            }
            // Stripping non-digits turns "bytes=40000-" into 40000, and the 206 answer sends the
            // zip from that byte to its end.
            int from = Integer.parseInt(range.replaceAll("\\D", ""));
            return new MockResponse().setResponseCode(206).setBody(new Buffer().write(zip, from, zip.length - from));
        });
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        DownloadSingleFileListener listener = SdkTestSupport.recorder(events);
        FlippedjxbFile file = new FlippedjxbFile(BOOK, MODULE, FileType.TEXT);
        file.downloadFile(sdk.app, false, listener);
        await(() -> events.contains("progress"));
        file.stopDownload(sdk.app, listener);
        await(() -> events.contains("pause"));
        // The download record's name, which is also the partial file's name inside bookDir.
        String key = "1001%" + MODULE + "#text";
        assertEquals(FileState.PAUSEDOWNLOAD.value(),
                DownloadService.getDownloadManager(sdk.app).findDownload(key).getFileState());
        long partial = new File(bookDir(), key).length();
        // A length strictly between zero and the zip size shows the stop came mid-transfer.
        assertTrue(partial > 0 && partial < zip.length);

        file.downloadFile(sdk.app, false, listener);
        await(() -> events.contains("unzipped"));
        // The resumed request must ask from exactly the bytes already on disk.
        assertEquals("bytes=" + partial + "-", ranges.get(1));
        assertEquals(content, FileUtil.readFile(new File(bookDir(), entry("text")).getPath()));
        assertFalse(events.toString(), events.toString().contains("error"));
    }
}
