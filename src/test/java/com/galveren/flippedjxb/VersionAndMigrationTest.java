/*
 * Covers two SDK tasks. The first test stores a downloaded module with local version 1, lets
 * fetchSystemData learn that the server has version 2, and checks that the update list holds that
 * module until DownloadByModuleActivity in downloadByUpdate mode downloads the update zip and the
 * version file reads 2. The second builds an old downloadInfo table in external storage and runs
 * DownloadHelper.migrateData twice: a broken finished row makes the first run fail with the table
 * untouched, and once it is deleted the second run moves the finished rows into the SDK's download
 * records and removes them from the old table.
 */
package com.galveren.flippedjxb;

import static com.galveren.flippedjxb.SdkTestSupport.await;
import static com.galveren.flippedjxb.SdkTestSupport.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.ListView;

import com.galveren.flippedjxb.activity.DownloadByModuleActivity;
import com.galveren.flippedjxb.sdk.Listener.SynDownloadListener;
import com.galveren.flippedjxb.sdk.R;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.sdk.bean.FileDownload;
import com.galveren.flippedjxb.sdk.data.FileState;
import com.galveren.flippedjxb.sdk.db.DownloadInfo;
import com.galveren.flippedjxb.sdk.db.FileVersionInfo;
import com.galveren.flippedjxb.sdk.delete.BookAuthManager;
import com.galveren.flippedjxb.sdk.download.DownloadHelper;
import com.galveren.flippedjxb.sdk.manager.DownloadManager;
import com.galveren.flippedjxb.sdk.service.DownloadService;
import com.galveren.flippedjxb.sdk.verify.Crypto;
import com.galveren.flippedjxb.utils.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VersionAndMigrationTest {

    private static final String BOOK = "1001_B";
    private static final String MODULE = "MODULE 2 - Unit 3";

    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        sdk.server.shutdown();
    }

    @Test
    public void aNewerServerVersionIsFoundAndTheUpdateListDownloadsIt() throws Exception {
        FlippedApi api = SDKClient.getService(FlippedApi.class);
        api.saveUser("u1", "");
        // The version file is encoded like the module files: the module name with encode16, then
        // the data path with encode32.
        String versionFile = Crypto.encode16(MODULE) + "/" + Crypto.encode32("data/" + MODULE + "/text.version");
        File bookDir = new File(sdk.savePath, Crypto.encode32("bookDown") + "/" + Crypto.encode32("1001"));
        // The local version 1, which the server's 2 must exceed.
        FileUtil.saveStringTofile("1", new File(bookDir, versionFile));
        DownloadInfo downloaded = new DownloadInfo();
        // The record name joins book id, module and type as 1001%module#text; its value app-1
        // matches the app id the support class configures.
        downloaded.setFileName("1001%" + MODULE + "#text");
        downloaded.setValue("app-1");
        downloaded.setFileSavePath(bookDir.getPath() + "/");
        downloaded.setFileState(FileState.UNZIPSUCCESS.value());
        ArrayList<DownloadInfo> records = new ArrayList<>();
        records.add(downloaded);
        DownloadService.getDownloadManager(sdk.app).saveDownloadInfos(records);
        // One module with only the text type, so the update list and the activity list each hold
        // one row.
        sdk.route("/api/v1/books/modules", 200, "{\"success\":\"true\",\"data\":{\"" + MODULE + "\":\"text\"}}");
        sdk.route("/api/v1/offline/version", 200, "{\"text\":{\"" + MODULE + "\":2}}");
        // The book answer has a deadline far ahead and no book entries.
        sdk.route("/api/v1/books/auth", 200, "{\"success\":\"true\",\"data\":{\"userId\":\"u1\",\"appDeadLine\":"
                + "\"2999-01-01\",\"bookAuthList\":[]}}");
        // The device list contains the configured device-1.
        sdk.route("/api/v1/devices", 200, "[\"device-1\"]");
        sdk.route("/api/v1/downloads/report", 200, "{}");
        // The update zip writes "2" into the same version file, overwriting the local 1.
        sdk.routes.put("/api/v1/offline/update", request ->
                body(SdkTestSupport.zip(Charset.forName("UTF-8"), versionFile, "2")));

        SdkTestSupport.Messages messages = new SdkTestSupport.Messages();
        api.fetchSystemData(sdk.app, BOOK, messages);
        // The three messages come from separate answers, so the wait holds until each has arrived.
        await(() -> messages.contains("8004:true") && messages.contains("8006:false") && messages.contains("8005:false"));
        assertTrue(messages.contains("modules:[" + MODULE + "]:text"));
        // The single update carries the local version 1, not the server's 2.
        List<FileVersionInfo> updates = BookAuthManager.getFileVersions(sdk.app, BOOK);
        assertEquals(1, updates.size());
        assertEquals("1", updates.get(0).getVersion());

        Intent intent = new Intent(sdk.app, DownloadByModuleActivity.class)
                .putExtra("bookID", BOOK).putExtra("action", "downloadByUpdate");
        DownloadByModuleActivity activity = Robolectric.buildActivity(DownloadByModuleActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.activity_download_lv);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                && ((FileDownload) list.getAdapter().getItem(0)).getFileState() == FileState.UNZIPSUCCESS);
        assertEquals("2", FileUtil.readFile(new File(bookDir, versionFile).getPath()));
        // Finishing the update removes it from the version list, and a later 8004 message reports
        // false.
        assertTrue(BookAuthManager.getFileVersions(sdk.app, BOOK).isEmpty());
        await(() -> messages.contains("8004:false"));
    }

    @Test
    public void finishedRecordsOfTheOldDownloadTableMoveIntoTheSdk() throws Exception {
        // The old database sits at a fixed place in external storage, under flippednse/db.
        File dir = new File(Environment.getExternalStorageDirectory(), "flippednse/db");
        dir.mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(dir, "xutils_ienglish_db"), null);
        old.execSQL("CREATE TABLE downloadInfo (id INTEGER PRIMARY KEY, fileName TEXT, type TEXT, bookId TEXT,"
                + " targetPath TEXT, unZipState TEXT)");
        String kept = sdk.savePath + "/old/";
        // Columns are fileName, type, bookId, targetPath, unZipState: a finished book row inside
        // the save path, a finished grammar row with no type or book, a finished row outside the
        // save path, and a row still loading.
        Object[][] rows = {{"Book", MODULE, "1001", kept, "success"}, {"语法库", "", "", kept + "g/", "success"},
                {"Book", MODULE, "2002", "/elsewhere/", "success"}, {"Book", MODULE, "3003", kept, "loading"}};
        for (Object[] row : rows) {
            old.execSQL("INSERT INTO downloadInfo (fileName, type, bookId, targetPath, unZipState) VALUES (?,?,?,?,?)", row);
        }
        // a finished row without its folder fails the run, and nothing is taken from the old table
        old.execSQL("INSERT INTO downloadInfo (fileName, type, bookId, unZipState) VALUES ('Book', 'x', '4004', 'success')");
        old.close();

        final List<String> events = new CopyOnWriteArrayList<>();
        SynDownloadListener listener = new SynDownloadListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onProgress(int current, int total) {
                events.add(current + "/" + total);
            }

            @Override
            public void onSuccess() {
                events.add("success");
            }

            @Override
            public void onError(String message) {
                events.add(message);
            }
        };
        DownloadHelper.migrateData(sdk.app, listener);
        await(() -> events.contains("非常抱歉，数据迁移异常，部分资源可能需要重新下载"));
        old = SQLiteDatabase.openDatabase(new File(dir, "xutils_ienglish_db").getPath(), null, 0);
        // The failed run leaves all five rows in place.
        assertEquals(5, android.database.DatabaseUtils.queryNumEntries(old, "downloadInfo"));
        old.execSQL("DELETE FROM downloadInfo WHERE bookId = '4004'");
        old.close();

        events.clear();
        DownloadHelper.migrateData(sdk.app, listener);
        // More than six events also ends the wait, so an unexpected sequence fails the assert at
        // once instead of after 15 s.
        await(() -> events.contains("success") || events.size() > 6);
        // The total 3 matches the three finished rows; the loading row is not counted.
        assertEquals("[start, 0/3, 1/3, 2/3, 3/3, success]", events.toString());
        DownloadManager manager = DownloadService.getDownloadManager(sdk.app);
        // The book row becomes a pdf record marked UNZIPSUCCESS that keeps its old folder as save
        // path.
        DownloadInfo pdf = manager.findDownload("1001%" + MODULE + "#pdf");
        assertEquals(FileState.UNZIPSUCCESS.value(), pdf.getFileState());
        assertEquals(kept, pdf.getFileSavePath());
        // The grammar row is stored under its own fixed name.
        assertNotNull(manager.findDownload("grammers%book#grammers"));
        // The row at /elsewhere/ gets no record.
        assertNull(manager.findDownload("2002%" + MODULE + "#pdf"));
        old = SQLiteDatabase.openDatabase(new File(dir, "xutils_ienglish_db").getPath(), null, 0);
        // Only the 3003 row, still loading, remains in the old table, so the other finished rows
        // were removed even where no record was made.
        Cursor left = old.rawQuery("SELECT bookId FROM downloadInfo", null);
        assertTrue(left.moveToFirst());
        assertEquals("3003", left.getString(0));
        assertEquals(1, left.getCount());
        left.close();
        old.close();
    }
}
