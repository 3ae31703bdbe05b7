/*
 * Exercises the network check run by MainService on a CHECK_NET request. The service reads the
 * safety_check config from sysconfig_file_15002 in the app's files folder, checks its domain, page
 * and resource entries, and the screen shows one result line per check. Opening CheckNetActivity
 * starts the request, and the test runs it directly, then idles the main looper for the results to
 * reach the screen.
 */
package com.valletix.jalrorix.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.jalrorix.util.FileNameUtils;
import com.jalrorix.util.FileUtils;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.ui.CheckNetActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class CheckNetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The check screen runs the service's checks of the config's files: a changed file fails its item. */
    @Test
    public void checkScreenShowsEachItem() throws Exception {
        // The server hands out queued responses in request order: the page check should get
        // "page", whose md5 matches, and the resource check "changed", which differs from
        // md5("res").
        server.enqueue(new MockResponse().setBody("page"));
        server.enqueue(new MockResponse().setBody("changed"));
        FileUtils.writeString("{\"safety_check\":{\"domain_ck\":[{\"domain\":\"localhost\"}],"
                + "\"html_ck\":[{\"url\":\"" + server.url("/p.html") + "\",\"md5\":\"" + FileNameUtils.md5("page") + "\"}],"
                + "\"static_ck\":[{\"url\":\"" + server.url("/r.js") + "\",\"md5\":\"" + FileNameUtils.md5("res") + "\"}]}}",
                new File(app.getFilesDir(), "sysconfig_file_15002"), "utf-8");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Gives the Wi-Fi manager DHCP info for the check to read.
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        CheckNetActivity screen = Robolectric.buildActivity(CheckNetActivity.class).setup().get();
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals("com.valletix.jalrorix.action.CHECK_NET", check.getAction());

        // onHandleIntent is called directly, so all the checks finish before the next line.
        Robolectric.buildService(MainService.class, check).create().get().onHandleIntent(check);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.network_check_success), text(screen, R.id.net_check_result1));
        assertEquals(app.getString(R.string.network_check_success), text(screen, R.id.net_check_result2));
        // Only the third line fails, the resource whose body changed; a failure also shows the
        // feedback button.
        assertEquals(app.getString(R.string.network_check_fail), text(screen, R.id.net_check_result3));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.feedback_btn).getVisibility());
    }

    private static String text(CheckNetActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
