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
}
