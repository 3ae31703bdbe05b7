/*
 * Tests book authorisation in FlippedApi against the mock server held by SdkTestSupport. setUp
 * sets the SDK credentials, gets the API service and saves user u1 with token t1, and the later
 * signing checks depend on that token. check() runs checkAuth with a message collector, waits for
 * the first message, and returns it as "code:text". The tests cover refusing server answers, a
 * stored record whose date was edited, the pay state while a server answer is pending, and a check
 * made with no network.
 */
package com.galveren.flippedjxb;

import static com.galveren.flippedjxb.SdkTestSupport.await;
import static com.galveren.flippedjxb.SdkTestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.galveren.flippedjxb.sdk.Config.DBManager;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.sdk.data.PayState;
import com.galveren.flippedjxb.sdk.db.FlippedAuthInfo;
import com.galveren.flippedjxb.sdk.delete.SdkConfig;
import com.galveren.flippedjxb.sdk.delete.SignUtil;
import com.galveren.flippedjxb.sdk.download.DownloadHelper;
import com.iss.access.DbAccess;
import com.iss.access.db.sqlite.Selector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookAuthTest {

    private static final String BOOK = "1001_B";

    private SdkTestSupport sdk;
    private FlippedApi api;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport();
        SdkConfig.getInstance().setCredentials("app-1", "secret", "key-1");
        api = SDKClient.getService(FlippedApi.class);
        api.saveUser("u1", "t1");
    }

    @After
    public void tearDown() throws Exception {
        sdk.server.shutdown();
    }

    /**
     * A successful answer that lists a single book with the given deadline, under an app deadline
     * far in the future.
     */
    private static String authAnswer(String bookCode, String deadline) {
        return "{\"success\":\"true\",\"data\":{\"userId\":\"u1\",\"appDeadLine\":\"2999-01-01\",\"bookAuthList\":"
                + "[{\"bookCode\":\"" + bookCode + "\",\"bookDeadLine\":\"" + deadline + "\"}]}}";
    }

    private String check() throws Exception {
        SdkTestSupport.Messages messages = new SdkTestSupport.Messages();
        // checkAuth reports asynchronously, so the test waits until the collector holds a message.
        api.checkAuth(sdk.app, BOOK, messages);
        await(() -> !messages.isEmpty());
        return messages.get(0);
    }

    @Test
    public void expiredUnlistedAndLostAppAnswersRefuseTheBook() throws Exception {
        // The three answers are served to three successive checks in order: an expired deadline, a
        // list without this book, and an app-level failure with code 301.
        sdk.routeAll("/api/v1/books/auth", json(200, authAnswer(BOOK, "2000-01-01")),
                json(200, authAnswer("2002_B", "2999-01-01")),
                json(200, "{\"success\":\"false\",\"code\":\"301\",\"data\":\"app expired\"}"));
        // Both the expired and the unlisted answers give 8006:false. The failure answer gives 9001
        // with the server's data text.
        assertEquals("8006:false", check());
        assertFalse(api.hasAuthorization(sdk.app, BOOK));
        assertEquals("8006:false", check());
        assertEquals("9001:app expired", check());
        assertFalse(api.hasAuthorization(sdk.app, BOOK));
    }

    @Test
    public void aLocalRecordWhoseDateWasChangedIsRefused() throws Exception {
        sdk.route("/api/v1/books/auth", 200, authAnswer(BOOK, "2000-01-01"));
        check();
        // The first check stored a FlippedAuthInfo for the book. Its sign verifies against the
        // lost date, the book code and token t1.
        DbAccess db = DbAccess.create(DBManager.getDaoConfig(sdk.app));
        FlippedAuthInfo info = db.findFirst(Selector.from(FlippedAuthInfo.class).where("flippedId", "=", BOOK));
        assertTrue(SignUtil.verify(info.getLostDate(), BOOK, "t1", info.getSign()));
        // Changing lostDate without signing it again makes hasAuthorization refuse the book.
        info.setLostDate("2999-01-01");
        db.saveOrUpdate(info);
        assertFalse(api.hasAuthorization(sdk.app, BOOK));

        // A signature made with token t1 fails to verify against token t2.
        String sign = SignUtil.sign("2999-01-01", BOOK, "t1");
        assertFalse(SignUtil.verify("2999-01-01", BOOK, "t2", sign));
        // With the third credential set to null, signing yields an empty result and an earlier
        // valid signature no longer verifies.
        SdkConfig.getInstance().setCredentials("app-1", "secret", null);
        assertEquals("", SignUtil.sign("2999-01-01", BOOK, "t1"));
        assertFalse(SignUtil.verify("2999-01-01", BOOK, "t1", sign));
    }

    @Test
    public void aPaidBookWaitsForTheServerAndStaysRefusedWhenItSaysNo() throws Exception {
        sdk.route("/api/v1/books/auth", 200, authAnswer("2002_B", "2999-01-01"));
        // NOPAY before the download record is removed. After removal the state reads WAITEAUTH and
        // one auth request goes out.
        assertEquals(PayState.NOPAY, api.getPayState(sdk.app, BOOK));
        DownloadHelper.removeDownload(sdk.app, BOOK);
        assertEquals(PayState.WAITEAUTH, api.getPayState(sdk.app, BOOK));
        await(() -> sdk.server.getRequestCount() == 1);
        // Lets handling of the answer, which lists only another book, finish before the state is
        // read again.
        SdkTestSupport.settle();
        // The state stays WAITEAUTH and the book remains unauthorised.
        assertEquals(PayState.WAITEAUTH, api.getPayState(sdk.app, BOOK));
        assertFalse(api.hasAuthorization(sdk.app, BOOK));
    }

    @Test
    public void offlineCheckAsksForTheNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) sdk.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the check answers 8008 with the network prompt and sends no
        // request.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("8008:请检查您的网络连接", check());
        assertEquals(0, sdk.server.getRequestCount());
    }
}
