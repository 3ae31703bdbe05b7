/*
 * Checks how study time is stored and summed through FlippedJxbRecord and FlippedJxbRecordReWrite,
 * and how SystemService reacts when the active network becomes mobile data. Each test starts from
 * fresh SDK state; tearDown switches DEBUG off again, since one test turns it on, and stops the
 * server. The service test starts a throttled download, sets the shadow connectivity to mobile,
 * creates the service and sends a connectivity broadcast, then waits for the paused download and a
 * local system message.
 */
package com.galveren.flippedjxb;

import static com.galveren.flippedjxb.SdkTestSupport.await;
import static com.galveren.flippedjxb.SdkTestSupport.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.galveren.flippedjxb.sdk.FlippedJxbRecord;
import com.galveren.flippedjxb.sdk.FlippedJxbRecord.ACTION;
import com.galveren.flippedjxb.sdk.FlippedJxbRecordReWrite;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.sdk.data.FileType;
import com.galveren.flippedjxb.sdk.db.StudyHistory;
import com.galveren.flippedjxb.sdk.data.FlippedjxbFile;
import com.galveren.flippedjxb.sdk.delete.UserManager;
import com.galveren.flippedjxb.sdk.service.SystemService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StudyTimeAndServiceTest {

    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        FlippedJxbRecord.DEBUG(false);
        sdk.server.shutdown();
    }

    @Test
    public void studyTimeAddsUpPerUserBookActionAndDay() throws Exception {
        FlippedJxbRecord.onResume(sdk.app, "u1", ACTION.VOICE, "1001_B");
        // Sleeping 30 ms between resume and pause makes the voice time at least 30, the time being
        // counted in milliseconds.
        Thread.sleep(30);
        FlippedJxbRecord.onPause(sdk.app, "u1", ACTION.VOICE, "1001_B");
        long voice = FlippedJxbRecord.getStudyHistory(sdk.app, "u1", "1001_B", ACTION.VOICE);
        assertTrue(voice >= 30);
        // The WORD total of 60000 asserted below is 61000 minus the start value 1000.
        FlippedJxbRecord.saveStudyRecord(sdk.app, "u1", "1001_B", 1000, 61000, 61000, "2024-01-01", ACTION.WORD);
        // Neither the record under bad-id nor the one for user u2 changes u1's totals below.
        FlippedJxbRecord.saveStudyRecord(sdk.app, "u1", "bad-id", 0, 5000, 5000, "2024-01-01", ACTION.WORD);
        FlippedJxbRecord.saveStudyRecord(sdk.app, "u2", "1001_B", 0, 7000, 7000, "2024-01-01", ACTION.WORD);
        assertEquals(60000, FlippedJxbRecord.getStudyHistory(sdk.app, "u1", ACTION.WORD));
        assertEquals(voice + 60000, FlippedJxbRecord.getStudyHistory(sdk.app, "u1"));
        // A null book sums the given day across books; 2024-01-02 has no record, so it gives 0.
        assertEquals(60000, FlippedJxbRecordReWrite.getStudyHistory(sdk.app, "u1", null, ACTION.WORD, "2024-01-01"));
        assertEquals(0, FlippedJxbRecordReWrite.getStudyHistory(sdk.app, "u1", null, ACTION.WORD, "2024-01-02"));

        // With DEBUG on, a pause for KNOW, which was never resumed, throws
        // IllegalArgumentException; the message is compared exactly, double space included.
        FlippedJxbRecord.DEBUG(true);
        try {
            FlippedJxbRecord.onPause(sdk.app, "u1", ACTION.KNOW, "1001_B");
            fail("a pause without a resume is refused");
        } catch (IllegalArgumentException expected) {
            assertEquals("you should call the onPause()  after onResume()", expected.getMessage());
        }
    }

    @Test
    public void aSessionStillOpenCountsNoTimeInTheStudyList() throws Exception {
        // A resume with no pause already adds one entry to the list, with a study time of 0.
        FlippedJxbRecord.onResume(sdk.app, "u1", ACTION.VOICE, "1001_B");
        List<StudyHistory> list = FlippedJxbRecordReWrite.getStudyHistoryList(sdk.app);
        assertEquals(1, list.size());
        assertEquals(0, list.get(0).getStudyTime());
    }

    @Test
    public void aDayTotalForOneBookLeavesOtherBooksOut() throws Exception {
        FlippedJxbRecord.saveStudyRecord(sdk.app, "u1", "1001_B", 0, 60000, 60000, "2024-01-01", ACTION.WORD);
        FlippedJxbRecord.saveStudyRecord(sdk.app, "u1", "1002_B", 0, 5000, 5000, "2024-01-01", ACTION.WORD);
        // The 5000 ms of book 1002_B is left out of the 1001_B total for the same day.
        assertEquals(60000, FlippedJxbRecordReWrite.getStudyHistory(sdk.app, "u1", "1001_B", ACTION.WORD, "2024-01-01"));
    }

    @Test
    public void systemServicePausesDownloadsOnMobileDataAndReportsARefusedToken() throws Exception {
        FlippedApi api = SDKClient.getService(FlippedApi.class);
        api.saveUser("u1", "t1");
        // The token set here, not t1, is what the login request carries, as the last assert
        // checks.
        UserManager.getUser().setToken("old-token");
        final List<String> events = new CopyOnWriteArrayList<>();
        // The login answer reports failure with code 1; the token sent is recorded as an event.
        sdk.routes.put("/api/v1/users/login", r -> {
            events.add("token " + r.getRequestUrl().queryParameter("token"));
            return SdkTestSupport.json(200, "{\"success\":\"false\",\"code\":\"1\"}");
        });
        sdk.route("/api/v1/downloads/report", 200, "{}");
        byte[] zip = SdkTestSupport.zip(Charset.forName("UTF-8"), "a/b.txt", SdkTestSupport.bigText());
        // A 614400-letter zip sent 4096 bytes every 50 ms keeps the download running while the
        // network changes.
        sdk.routes.put("/api/v1/offline/data", r -> body(zip).throttleBody(4096, 50, TimeUnit.MILLISECONDS));
        new FlippedjxbFile("1001_B", "MODULE 2 - Unit 3", FileType.TEXT).downloadFile(sdk.app, false,
                SdkTestSupport.recorder(events));
        await(() -> events.contains("progress"));
        // Registered before the service is created and the broadcast sent, so the system message
        // is not missed; a missing code extra is recorded as 0.
        LocalBroadcastManager.getInstance(sdk.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add("system " + intent.getIntExtra("code", 0));
            }
        }, new IntentFilter("com.galveren.flippedjxb.SYSTEM_MESSAGE"));
        ConnectivityManager cm = (ConnectivityManager) sdk.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // Both the mobile network entry and the active network are set, so either lookup returns a
        // connected mobile network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(mobile);

        ServiceController<SystemService> service = Robolectric.buildService(SystemService.class).create();
        // The connectivity broadcast reaches the created service, and the wait below holds until
        // the download is paused and the system message with code 8001 has arrived.
        sdk.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> events.contains("pause") && events.contains("system 8001"));
        assertEquals("切换为手机流量模式，暂停所有下载", ShadowToast.getTextOfLatestToast());
        assertTrue(events.contains("token old-token"));
        service.destroy();
    }
}
