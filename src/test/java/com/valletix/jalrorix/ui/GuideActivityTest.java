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
        View button = pager.findViewWithTag(null) == null ? null : null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.button).getVisibility() == View.VISIBLE) {
                button = page.findViewById(R.id.button);
            }
        }
        button.performClick();
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());

        GuideActivity swiped = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager2 = swiped.findViewById(R.id.guide_pager);
        pager2.setCurrentItem(4);
        assertFalse(swiped.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(swiped.isFinishing());
    }
}
