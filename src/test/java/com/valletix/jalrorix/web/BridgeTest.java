/*
 * Drives the web screen's JavaScript bridge as a page script would and checks each command's
 * effect: activities started, pages loaded, preferences written, notifications, and the JavaScript
 * sent back to the page. setUp calls AppStartTest.restart, grants camera and location permissions,
 * and opens a screen as view v1. post finds the bridge object registered on the WebView, calls its
 * postMessage by reflection and idles the main looper, so each command has been handled when post
 * returns. Later checks read the shadow WebView, the started-activity queue and preferences.
 */
package com.valletix.jalrorix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.jalrorix.commonlib.activity.PhotoViewActivity;
import com.jalrorix.commonlib.activity.ScannerActivity;
import com.jalrorix.util.CommonUtils;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.clock.ClockSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BaseWebViewActivity activity;
    private AbsWebViewFragment page;

    @Before
    public void setUp() {
        com.valletix.jalrorix.AppStartTest.restart(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        open("http://127.0.0.1:9/page");
    }

    /**
     * Replaces activity and page, so later posts go to the newly opened screen.
     */
    private void open(String url) {
        Intent intent = new Intent(app, BaseWebViewActivity.class).putExtra("url", url).putExtra("view_name", "v1");
        activity = Robolectric.buildActivity(BaseWebViewActivity.class, intent).setup().get();
        page = activity.getWebViewFragment();
    }

    private void post(String json) throws Exception {
        post(page, json);
    }

    /** What the page's script does: posts a command through the bridge. */
    public static void post(AbsWebViewFragment page, String json) throws Exception {
        // The bridge's type is not used here, so postMessage is looked up by reflection on
        // whatever object was registered under JS_INTERFACE.
        Object bridge = shadowOf(page.getWebView()).getJavascriptInterface(AbsWebViewFragment.JS_INTERFACE);
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, json);
        ShadowLooper.idleMainLooper();
    }

    private ShadowWebView web() {
        return shadowOf(page.getWebView());
    }

    /**
     * Each call takes one intent off the started queue, so it must come right after the command
     * that starts it; null when nothing was started.
     */
    private String started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void commandsReachTheirHandlers() throws Exception {
        post("{\"command\":\"openview\",\"url\":\"http://127.0.0.1:9/next\",\"view_name\":\"v2\"}");
        // openview starts another instance of the same web screen class.
        assertEquals(BaseWebViewActivity.class.getName(), started());
        post("{\"command\":\"view_photos\",\"large_pic\":[\"http://127.0.0.1:9/a.jpg\"]}");
        assertEquals(PhotoViewActivity.class.getName(), started());
        post("{\"command\":\"scanQRCode\"}");
        assertEquals(ScannerActivity.class.getName(), started());
        post("{\"command\":\"app_action\",\"name\":\"openclock\",\"bookid\":\"b1\"}");
        assertEquals(ClockSettingActivity.class.getName(), started());
        post("{\"command\":\"refreshview\",\"dest_view_name\":\"v1\",\"url\":\"http://127.0.0.1:9/fresh\"}");
        // refreshview aimed at v1, the open screen's own name, reloads it with the given URL.
        assertEquals("http://127.0.0.1:9/fresh", web().getLastLoadedUrl());
        post("{\"command\":\"loginstatus\",\"status\":\"login\",\"userid\":\"7\"}");
        assertEquals("7", CommonUtils.getUserId(app));
        // The alias stored after a login must be the MD5 of the user id.
        assertEquals("the push alias is the user's", com.jalrorix.util.FileNameUtils.md5("7"),
                com.jalrorix.util.PrefUtils.getString(app, "alias_operator_result", null));
        post("{\"command\":\"notify\",\"msgid\":5,\"title\":\"t\",\"subtitle\":\"s\",\"url\":\"http://127.0.0.1:9/n\"}");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // notify must post exactly one notification.
        assertEquals(1, shadowOf(notifications).size());
        post("{\"command\":\"closeview\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageHearsBack() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.5);
        here.setLongitude(120.25);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix at 31.5, 120.25 with the provider on, so the position command has a location
        // to report.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        post("{\"command\":\"getcurposition\"}");
        // An extra idle in case the answer is posted again after post's own idle.
        ShadowLooper.idleMainLooper();
        String answer = web().getLastEvaluatedJavascript();
        // The answer goes back through evaluated JavaScript, naming the command and giving the
        // latitude as the string "31.5".
        assertTrue(answer, answer.contains("\"command\":\"getcurposition\"") && answer.contains("\"latitude\":\"31.5\""));
        post("{\"command\":\"context\"}");
        ShadowLooper.idleMainLooper();
        // context answers with the name the screen was opened with.
        assertTrue(web().getLastEvaluatedJavascript().contains("\"view_name\":\"v1\""));
    }

    /** An unknown command takes the custom-event path (nothing happens); a page without address shows its error. */
    @Test
    public void unknownCommandAndMissingAddress() throws Exception {
        // Snapshot taken before the unknown command and the non-JSON text, so any JavaScript run
        // for them would change it.
        String before = web().getLastEvaluatedJavascript();
        post("{\"command\":\"no_such_command\"}");
        post("not json");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(before, web().getLastEvaluatedJavascript());
        // A null URL must show the web_error view.
        open(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_error).getVisibility());
    }

    /** A page file of a downloaded package is served from the device, for the server's address only. */
    @Test
    public void offlinePagesServedFromThePackages() throws Exception {
        // A page file placed under the download page directory, in its appschool folder.
        java.io.File file = new java.io.File(com.jalrorix.util.FileUtils.getDownloadPageDir(app), "appschool/index.html");
        file.getParentFile().mkdirs();
        file.createNewFile();
        String base = com.jalrorix.util.http.HttpClientHolder.getInstance().getBaseUrl();
        // Canonical paths are compared so two spellings of the same file still match; only the
        // base URL with an existing file maps to a local file.
        assertEquals(file.getCanonicalPath(), page.findOfflineFile(base + "/appschool/index.html").getCanonicalPath());
        assertNull(page.findOfflineFile("http://elsewhere.invalid/appschool/index.html"));
        assertNull(page.findOfflineFile(base + "/appschool/missing.html"));
    }

    /** Pay never succeeds by itself: without WeChat the page hears a failure, and Alipay is refused. */
    @Test
    public void payIsRefusedWithoutTheWallet() throws Exception {
        // A WeChat pay request must be answered with a fail result under wxpayRsp.
        post("{\"command\":\"wxpayReq\",\"payreq\":{\"prepayid\":\"p1\",\"return_url\":\"http://h/r\"}}");
        ShadowLooper.idleMainLooper();
        String answer = web().getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("\"command\":\"wxpayRsp\"") && answer.contains("\"result\":\"fail\""));
        // The Alipay command must also get a fail result, under alipay_result.
        post("{\"command\":\"alipay\",\"paydata\":{\"order\":\"o1\"}}");
        ShadowLooper.idleMainLooper();
        answer = web().getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("\"command\":\"alipay_result\"") && answer.contains("\"result\":\"fail\""));
    }

    /** A logout from the page drops the user's push alias and sends the tags without the user's. */
    @Test
    public void logoutDropsTheAliasAndTheUsersTags() throws Exception {
        // Cleared so the tag sync sent on logout is not held back by an earlier unanswered
        // operation.
        com.valletix.jalrorix.utils.PushHelper.busy = false; // an earlier test's operation may have had no answer
        post("{\"command\":\"loginstatus\",\"status\":\"login\",\"userid\":\"7\"}");
        post("{\"command\":\"set_push_tag\",\"push_tags\":[{\"tag_key\":\"grade\",\"tag_value\":\"g3\",\"relate_user\":true}]}");
        post("{\"command\":\"loginstatus\",\"status\":\"logout\"}");
        // The logout removes the stored alias.
        assertNull(com.jalrorix.util.PrefUtils.getString(app, "alias_operator_result", null));
        String[] tags = null;
        // Keeps the tags of the last broadcast that carries a tags extra, which is the sync sent
        // after the logout.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            tags = sent.hasExtra("tags") ? sent.getStringArrayExtra("tags") : tags;
        }
        assertFalse(java.util.Arrays.asList(tags).contains("g3"));
    }
}
