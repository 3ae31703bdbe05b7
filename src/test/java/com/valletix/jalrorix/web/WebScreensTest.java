/*
 * Opens web screens through the helpers other code uses to route to them, then starts the activity
 * each intent named, with that same intent, to check what it shows and loads. setUp calls
 * AppStartTest.restart. startRouted takes the next started intent, asserts its target class and
 * builds that activity from it, so the screen receives its caller's extras.
 */
package com.valletix.jalrorix.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.jalrorix.commonlib.view.HackyViewPager;
import com.jalrorix.tools.NoticeHelper;
import com.valletix.jalrorix.AppStartTest;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.ui.NotificationActivity;
import com.valletix.jalrorix.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web screens reached by their routes, with the extras their callers put. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppStartTest.restart(app);
    }

    /**
     * Consumes one started intent, so each routing call must be followed by exactly one
     * startRouted.
     */
    private <T extends Activity> T startRouted(Class<T> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * The URL last loaded into the screen's WebView.
     */
    private String loaded(AbsWebViewActivity activity) {
        return shadowOf(activity.getWebViewFragment().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void tabsPageAndHiddenPage() {
        // Two tab URLs with the selected index 1, so the pager must open on the second tab and
        // load its URL.
        NoticeHelper.openTabs("search", "home", new String[]{"http://h/a", "http://h/b"}, new String[]{"a", "b"},
                new String[]{"A", "B"}, 1);
        BaseWebViewActivity tabs = startRouted(BaseWebViewActivity.class);
        assertEquals(1, ((HackyViewPager) tabs.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.segment_control).getVisibility());
        assertEquals("http://h/b", loaded(tabs));

        NoticeHelper.openBookDirectly("http://h/book", "b1");
        HideWebViewActivity hidden = startRouted(HideWebViewActivity.class);
        // The book route opens a screen whose content view is hidden.
        assertEquals(View.GONE, hidden.findViewById(R.id.content).getVisibility());
    }

    @Test
    public void audioVideoAndNotificationPages() {
        NoticeHelper.openPage("http://h/audio", "audio", 0, "va", "home", 0, 0);
        assertEquals("http://h/audio", loaded(startRouted(AudioWebViewActivity.class)));
        // A different routing argument set than the audio page's, and it must choose the video
        // screen.
        NoticeHelper.openPage("http://h/video", "video", 1.5f, "vv", "home", 1, 0);
        assertEquals("http://h/video", loaded(startRouted(VideoWebViewActivity.class)));
        // Starting from the Application context, outside any activity, needs
        // FLAG_ACTIVITY_NEW_TASK.
        app.startActivity(AppUtils.createOpenIntent(app, "http://h/push", "vp").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertEquals("http://h/push", loaded(startRouted(NotificationActivity.class)));
    }
}
