/*
 * Seeds the download table with a stored state for five file types of one module, checks what
 * DownloadManager reports for each, and then runs downloads whose outcomes depend on that stored
 * state or on the server's answer. download() starts one download and returns the first listener
 * event, either "unzipped" or "code message", once it arrives. Each stored record key is "1001%",
 * the module name, "#" and the file type value.
 */
package com.galveren.flippedjxb;

import static com.galveren.flippedjxb.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galveren.flippedjxb.sdk.Config.DBManager;
import com.galveren.flippedjxb.sdk.Listener.DownloadSingleFileListener;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.sdk.data.FileState;
import com.galveren.flippedjxb.sdk.data.FileType;
import com.galveren.flippedjxb.sdk.data.FlippedjxbFile;
import com.galveren.flippedjxb.sdk.db.DownloadInfo;
import com.galveren.flippedjxb.sdk.manager.DownloadManager;
import com.galveren.flippedjxb.sdk.service.DownloadService;
import com.iss.access.DbAccess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadStateTest {

    private static final String MODULE = "MODULE 2 - Unit 3";

    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport();
        // Saves user u1 with an empty token.
        SDKClient.getService(FlippedApi.class).saveUser("u1", "");
    }

    @After
    public void tearDown() throws Exception {
        sdk.server.shutdown();
    }

    private String download(FileType type) throws Exception {
        final List<String> events = new CopyOnWriteArrayList<>();
        new FlippedjxbFile("1001_B", MODULE, type).downloadFile(sdk.app, false, new DownloadSingleFileListener() {
            @Override
            public void onUnzipSuccess() {
                events.add("unzipped");
            }

            @Override
            public void onError(int code, String message) {
                events.add(code + " " + message);
            }
        });
        // The listener is called from another thread, so the test waits until the list holds an
        // event.
        await(() -> !events.isEmpty());
        return events.get(0);
    }

    @Test
    public void storedStatesDecideHowADownloadStartsAndFailuresAreReported() throws Exception {
        DbAccess db = DbAccess.create(DBManager.getDaoConfig(sdk.app));
        // Pairs of file type and the state stored for it.
        Object[][] stored = {{FileType.TEXT, FileState.STARTEDDOWNLOAD}, {FileType.AUDIO, FileState.DOWNLOADLOADING},
                {FileType.PDF, FileState.UNZIPLOADING}, {FileType.MP4, FileState.DOWNLOADSUCCESS},
                {FileType.WORD, FileState.UNZIPSUCCESS}};
        for (Object[] row : stored) {
            DownloadInfo info = new DownloadInfo();
            info.setFileName("1001%" + MODULE + "#" + ((FileType) row[0]).value());
            // Each record carries the value "app-1" and the support's save path.
            info.setValue("app-1");
            info.setFileSavePath(sdk.savePath);
            info.setFileState(((FileState) row[1]).value());
            db.saveOrUpdate(info);
        }
        DownloadManager manager = DownloadService.getDownloadManager(sdk.app);
        // What findDownload reports for each row in order. The three in-progress states all read
        // back as 3, while the success states read back as 6 and 8.
        int[] expected = {3, 3, 3, 6, 8};
        for (int i = 0; i < stored.length; i++) {
            String name = "1001%" + MODULE + "#" + ((FileType) stored[i][0]).value();
            assertEquals(name, expected[i], manager.findDownload(name).getFileState());
        }

        // A file stored as downloaded but not yet unzipped fails at once with code 107. One stored
        // as unzipped reports success, and neither sends a request.
        assertEquals("107 请等待解压完成！", download(FileType.MP4));
        assertEquals("unzipped", download(FileType.WORD));
        assertEquals(0, sdk.server.getRequestCount());

        // The route fails text requests with 401 and answers every other type with a body that is
        // not a zip.
        sdk.routes.put("/api/v1/offline/data", request -> "text".equals(request.getRequestUrl().queryParameter("type"))
                ? SdkTestSupport.json(401, "") : SdkTestSupport.json(200, "not a zip"));
        // A 401 is reported as 9005 and leaves the text record in DOWNLOADERROR.
        assertEquals("9005 unauthorized", download(FileType.TEXT));
        assertEquals(FileState.DOWNLOADERROR.value(), manager.findDownload("1001%" + MODULE + "#text").getFileState());
        // A body that cannot be unzipped is reported as 204, and the voice record is gone
        // afterwards.
        assertEquals("204 decompression failed", download(FileType.VOICE));
        assertNull(manager.findDownload("1001%" + MODULE + "#voice"));
    }
}
