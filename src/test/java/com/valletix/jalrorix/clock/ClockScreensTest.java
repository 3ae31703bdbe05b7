/*
 * Tests two reading-alarm screens that need no network. The server is started with nothing queued
 * and passed to configure only so the book reader has a config and a store folder. The section
 * picker reads the book.json that unpack leaves for a book. The help screen shows one entry per
 * device flag in its intent, and each entry opens a detail screen whose WebView loads a bundled
 * asset page. tearDown clears the base-URL property that configure set.
 */
package com.valletix.jalrorix.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckedTextView;

import com.jalrorix.util.http.HttpClientHolder;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.book.ShelfTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import okhttp3.mockwebserver.MockWebServer;

/** The reading alarm's section choice and its help pages, opened as the alarm settings open them. */
@RunWith(RobolectricTestRunner.class)
public class ClockScreensTest {
    private Application app;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.start();
        ShelfTestSupport.configure(app, server);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(HttpClientHolder.BASE_URL_PROPERTY);
        server.shutdown();
    }

    private static String item(String unit, String title) {
        // unit and title are pasted into the JSON unescaped, so they must not hold quotes or
        // backslashes; page and pageindex are the same for every item.
        return "{\"unit\":\"" + unit + "\",\"title\":\"" + title + "\",\"page\":\"1\",\"pageindex\":[0]}";
    }

    @Test
    public void sectionListMarksTheChosenOneAndReturnsAnother() throws Exception {
        // Two of the three items share Unit 2, which lets the test check that a unit's header
        // shows only on its first row.
        ShelfTestSupport.unpack(app, "b1", "{\"bookaudio\":{\"bookname\":\"Book\",\"bookitem\":[" + item("Unit 1", "Hello")
                + "," + item("Unit 2", "Goodbye") + "," + item("Unit 2", "Again") + "]}}");
        // selectedBookItem names Hello, so row 0 should come up checked.
        Intent intent = new Intent(app, ClockSelectSectionActivity.class).putExtra("bookid", "b1").putExtra("selectedBookItem", "Hello");
        Activity activity = Robolectric.buildActivity(ClockSelectSectionActivity.class, intent).setup().get();
        RecyclerView list = ShelfTestSupport.laidOut(ShelfTestSupport.<RecyclerView>content(activity));
        assertEquals(3, list.getChildCount());
        assertTrue(((CheckedTextView) list.getChildAt(0).findViewById(android.R.id.text2)).isChecked());
        // Row 1 is the first Unit 2 item and shows the unit text; row 2 is the second Unit 2 item
        // and hides it.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(android.R.id.text1).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(android.R.id.text1).getVisibility());

        // Choosing a row other than the selected one sets RESULT_OK and returns that row's title.
        list.getChildAt(2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Again", shadowOf(activity).getResultIntent().getStringExtra("title"));

        // A new screen from the same intent: tapping the row that is already selected gives
        // RESULT_CANCELED and finishes the screen.
        Activity again = Robolectric.buildActivity(ClockSelectSectionActivity.class, intent).setup().get();
        ShelfTestSupport.laidOut(ShelfTestSupport.<RecyclerView>content(again)).getChildAt(0).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
    }

    @Test
    public void helpShowsTheEntriesOfTheDeviceAndTheirPagesFromTheAssets() throws Exception {
        // Only miui and tencent are true, so item1 and item3 show while item2 is gone.
        Intent intent = new Intent(app, ClockHelpActivity.class).putExtra("miui", true).putExtra("qihoo", false)
                .putExtra("baidu", false).putExtra("tencent", true).putExtra("lbe", false).putExtra("liebao", false);
        Activity help = Robolectric.buildActivity(ClockHelpActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, help.findViewById(R.id.item1).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.item2).getVisibility());
        assertEquals(View.VISIBLE, help.findViewById(R.id.item3).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.divider5).getVisibility());

        String[] items = {"help_miui", "help_360", "help_tencent", "help_leb", "help_baidu", "help_liebao"};
        int[] ids = {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6};
        // items and ids pair up by index, and every entry is clicked, hidden ones too;
        // performClick calls the listener whatever the visibility.
        for (int i = 0; i < ids.length; i++) {
            help.findViewById(ids[i]).performClick();
            Intent detail = shadowOf(help).getNextStartedActivity();
            assertEquals(items[i], detail.getStringExtra("item"));
            Activity page = Robolectric.buildActivity(ClockHelpDetailActivity.class, detail).setup().get();
            // The detail screen's content view is the WebView, and its shadow records the last URL
            // loaded.
            WebView web = ShelfTestSupport.content(page);
            String url = shadowOf(web).getLastLoadedUrl();
            assertEquals("file:///android_asset/alarm_help/demo/android/" + items[i] + ".html", url);
            // The asset prefix is stripped so that AssetManager can open the same file; read
            // returns -1 for an empty file, so the check fails on a missing or empty page.
            InputStream asset = app.getAssets().open(url.substring("file:///android_asset/".length()));
            assertTrue(asset.read() > 0);
            asset.close();
        }
    }
}
