/*
 * Runs the update dialog against a local HTTP server that serves a bsdiff patch, and checks that
 * the installed package's file plus the downloaded patch gives the expected new APK. setUp writes
 * the old and new APK bytes, makes the patch with the bsdiff tool, points the installed package at
 * the old file and starts the server. offer writes an update offer into the app's files directory,
 * queues the patch, presses update_btn2 and then polls until the screen finishes or about three
 * seconds pass. Each test then checks what the screen started or left open.
 */
package com.valletix.jalrorix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalrorix.util.FileNameUtils;
import com.jalrorix.util.FileUtils;
import com.valletix.jalrorix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Expected result of patching: the bytes that the APK handed to the installer must equal.
     */
    private byte[] newApk;
    /**
     * The bsdiff output that the server sends and whose length the offer announces.
     */
    private byte[] patch;

    @Before
    public void setUp() throws Exception {
        File old = folder.newFile("old.apk");
        Files.write(old.toPath(), "the installed app, version 1".getBytes("utf-8"));
        File updated = folder.newFile("new.apk");
        newApk = "the installed app, version 2 with more".getBytes("utf-8");
        Files.write(updated.toPath(), newApk);
        File patchFile = new File(folder.getRoot(), "update.patch");
        // Needs a bsdiff executable on the PATH; waitFor blocks until the process ends, so the
        // read below sees the finished patch file.
        new ProcessBuilder("bsdiff", old.getPath(), updated.getPath(), patchFile.getPath()).inheritIO().start().waitFor();
        patch = Files.readAllBytes(patchFile.toPath());
        // Points the installed package's sourceDir at old.apk, so an intact patch applied to it
        // gives exactly newApk.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = old.getPath();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets a connected Wi-Fi network as the active one before any activity is built.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private UpdateDialogActivity offer(String md5) throws Exception {
        String url = server.url("/app-1-2.patch").toString();
        // The offer is forced, names the mock server's URL, gives the patch's byte count as
        // diff_size and carries the md5 argument, so each test chooses a matching or a wrong
        // digest.
        FileUtils.writeString("{\"update_info\":{\"has_update\":true,\"force_update\":true,\"version\":\"2\",\"log\":\"fixes\","
                + "\"diff_url\":\"" + url + "\",\"diff_size\":" + patch.length + ",\"md5\":\"" + md5 + "\"}}",
                new File(app.getFilesDir(), "sysconfig_file_15002"), "utf-8");
        // MockWebServer answers requests with its queued responses in order, so this patch goes to
        // the first request unless the test queued something before calling offer.
        server.enqueue(new MockResponse().setBody(new Buffer().write(patch)));
        UpdateDialogActivity dialog = Robolectric.buildActivity(UpdateDialogActivity.class).setup().get();
        dialog.findViewById(R.id.update_btn2).performClick();
        // At most 120 rounds of 25 ms, about 3 s: each round leaves time to other threads, then
        // runs pending main-looper tasks, and the loop stops as soon as the screen finishes; a
        // screen that stays open uses the whole wait.
        for (int i = 0; i < 120 && !dialog.isFinishing(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return dialog;
    }

    /** A forced update downloads the patch, checks its MD5, patches the installed app and offers the new one. */
    @Test
    public void deltaUpdateIsPatchedAndInstalled() throws Exception {
        UpdateDialogActivity dialog = offer(md5(patch));
        // The next started activity is a VIEW intent with the APK MIME type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file the intent points at must hold newApk's bytes, which only an intact patch
        // applied to old.apk produces.
        assertArrayEquals(newApk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertEquals(true, dialog.isFinishing());
    }

    /** A patch whose MD5 is not the one announced is not used: the retry question comes. */
    @Test
    public void wrongMd5IsRefused() throws Exception {
        // A fixed 32-hex value that is not the patch's digest.
        UpdateDialogActivity dialog = offer("0123456789abcdef0123456789abcdef");
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // After the full wait the screen is still open and nothing was started.
        assertEquals(false, dialog.isFinishing());
    }

    /** A patch damaged on the way is fetched again when the user answers the retry question. */
    @Test
    public void retryFetchesADamagedPatchAgain() throws Exception {
        // Queued before offer queues the patch, so the first download gets this body, whose MD5
        // cannot match, and the retry's request gets the real patch.
        server.enqueue(new MockResponse().setBody("damaged on the way"));
        UpdateDialogActivity dialog = offer(md5(patch));
        // The latest dialog is taken to be the retry question; its positive button asks for the
        // download again.
        android.support.v7.app.AlertDialog retry = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        retry.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 120 && !dialog.isFinishing(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // The retry's result must be the same newApk bytes as a first-try success.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertArrayEquals(newApk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    /** Started to update at once while the kept config offers no update: the screen just closes. */
    @Test
    public void skippingTheDialogWithoutAnUpdateCloses() {
        // No offer is written in this test before the screen starts with skip_show_dialog set.
        Intent start = new Intent(app, UpdateDialogActivity.class).putExtra("skip_show_dialog", true);
        UpdateDialogActivity dialog = Robolectric.buildActivity(UpdateDialogActivity.class, start).setup().get();
        assertEquals(true, dialog.isFinishing());
    }

    /**
     * fileMd5 takes a File, so the bytes are written to a temporary file first.
     */
    private static String md5(byte[] data) throws Exception {
        File file = File.createTempFile("md5", null);
        Files.write(file.toPath(), data);
        return FileNameUtils.fileMd5(file);
    }
}
