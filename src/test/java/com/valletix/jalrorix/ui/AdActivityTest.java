package com.valletix.jalrorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    private AdActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class)
                .putExtra("img", "http://ads.invalid/a.png").putExtra("countdown_time", 2);
        return Robolectric.buildActivity(AdActivity.class, intent).setup().get();
    }

    /** The ad counts down its seconds on the skip button and closes at the end; back does not close it. */
    @Test
    public void countsDownAndCloses() {
        AdActivity ad = open();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("跳过 2", ad.adSkip.getText().toString());
        ad.onBackPressed();
        assertFalse(ad.isFinishing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(ad.isFinishing());
    }

    @Test
    public void skipCloses() {
        AdActivity ad = open();
        ad.adSkip.performClick();
        // the click guard of the bindings lets clicks through again on the next main loop pass
        ShadowLooper.idleMainLooper();
        assertTrue(ad.isFinishing());
    }

    /** A tap opens the ad's target with the screen size and the tap's place, and closes the ad. */
    @Test
    public void tapOpensTarget() {
        com.valletix.jalrorix.AppStartTest.restart(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class)
                .putExtra("img", "http://ads.invalid/a.png").putExtra("url", "http://ads.invalid/go?id=1");
        AdActivity ad = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        long now = android.os.SystemClock.uptimeMillis();
        ad.adImg.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 12, 34, 0));
        ad.adImg.onTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_UP, 12, 34, 0));
        Intent page = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").startsWith("http://ads.invalid/go?id=1&sw="));
        assertTrue(page.getStringExtra("url").endsWith("&cx=12.0&cy=34.0"));
        assertTrue(ad.isFinishing());
    }
}
