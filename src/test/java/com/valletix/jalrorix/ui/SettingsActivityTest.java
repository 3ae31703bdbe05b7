/*
 * Exercises SettingsActivity's preferences by calling onPreferenceTreeClick directly and answering
 * the dialogs each click shows. It covers three of them: the no-disturb hours, cache clearing
 * (which posts a CleanCacheEvent), and the update check (which asks /app/sysconfig and sends an
 * update broadcast). Background work finishes off the test thread, so each step polls with short
 * sleeps and main-looper idles, up to 100 tries. The mock server is started only by checkUpdate,
 * and tearDown always clears the base-URL property and shuts the server down.
 */
package com.valletix.jalrorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;

import com.jalrorix.util.PrefUtils;
import com.jalrorix.util.http.HttpClientHolder;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.event.CleanCacheEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Set only by onClean, and clearCache is the only test that registers for it.
     */
    private boolean cleaned;

    @Subscribe
    public void onClean(CleanCacheEvent event) {
        cleaned = true;
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(HttpClientHolder.BASE_URL_PROPERTY);
        server.shutdown();
    }

    /**
     * The clean-cache summary shows the "calculating" string until the background size count
     * finishes. The loop waits up to 100 × 20 ms, idling the main looper each time, and then
     * returns either way.
     */
    private SettingsActivity open() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int i = 0; i < 100 && settings.findPreference("pref_clean_cache").getSummary().equals(app.getString(R.string.size_calculate)); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return settings;
    }

    private void click(SettingsActivity settings, String key) {
        // Passes the click the way the preference framework would for a tap on that entry.
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference(key));
    }

    private AlertDialog dialog() {
        // The clicked preferences show a support AlertDialog, so the latest shown dialog can be
        // cast to it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The no-disturb period is chosen with two pickers; the summary follows. */
    @Test
    public void noDisturbPeriod() throws Exception {
        SettingsActivity settings = open();
        click(settings, "pref_no_disturb_time");
        AlertDialog dialog = dialog();
        ((NumberPicker) dialog.findViewById(R.id.from_time)).setValue(21);
        ((NumberPicker) dialog.findViewById(R.id.to_time)).setValue(6);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted before the stored value and the summary are
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(21, PrefUtils.getInt(app, "no_disturb_from", 0));
        assertEquals("从21点到6点", settings.findPreference("pref_no_disturb_time").getSummary().toString());
    }

    /** Clearing the cache empties it and tells the web pages to drop theirs. */
    @Test
    public void clearCache() throws Exception {
        File cached = new File(app.getCacheDir(), "page.html");
        cached.createNewFile();
        SettingsActivity settings = open();
        // Registered after open() and removed in finally, so only events from this click are
        // counted and a failure does not leave the test subscribed.
        EventBus.getDefault().register(this);
        try {
            click(settings, "pref_clean_cache");
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The file is deleted off the main thread, so the loop waits up to about two seconds
            // for it to disappear.
            for (int i = 0; i < 100 && cached.exists(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertTrue(cleaned);
        assertFalse(cached.exists());
    }

    /** Checking for an update asks the server; an offered update is announced to the main screen. */
    @Test
    public void checkUpdate() throws Exception {
        // Queued before start, so the first request, the sysconfig call, gets this update offer.
        server.enqueue(new MockResponse().setBody("{\"update_info\":{\"has_update\":true,\"version\":\"2.0\"}}"));
        server.start();
        System.setProperty(HttpClientHolder.BASE_URL_PROPERTY, server.url("/").toString());
        SettingsActivity settings = open();
        click(settings, "pref_check_update");
        // takeRequest blocks until the request arrives, proving the click reached /app/sysconfig.
        assertEquals("/app/sysconfig", server.takeRequest().getPath());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The broadcast is sent after the answer is handled, so the loop idles the main looper
        // until one shows up.
        for (int i = 0; i < 100 && sent.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("com.valletix.jalrorix.ACTION_SHOW_UPDATE", sent.get(sent.size() - 1).getAction());
    }
}
