/*
 * Opens GuideActivity and checks that its pager holds five pictures, that back does not close it,
 * that the button on the page in view closes it with RESULT_OK, and that moving to the last page
 * closes it on its own after a short delay.
 */
package com.valletix.jalrorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.valletix.jalrorix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void guideClosesByItsButtonOrPastTheLastPicture() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.guide_pager);
        assertEquals(5, pager.getAdapter().getCount());
        guide.onBackPressed();
        assertFalse(guide.isFinishing());

        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The pager keeps neighbouring pages as children too, so every child is searched and only
        // buttons that are visible are clicked.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.button);
            if (button.getVisibility() == View.VISIBLE) {
                button.performClick();
            }
        }
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());

        GuideActivity swiped = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ((ViewPager) swiped.findViewById(R.id.guide_pager)).setCurrentItem(4);
        assertFalse(swiped.isFinishing());
        // The close after reaching the last page is delayed, so it is only seen after 200 ms of
        // looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(swiped.isFinishing());
    }
}
