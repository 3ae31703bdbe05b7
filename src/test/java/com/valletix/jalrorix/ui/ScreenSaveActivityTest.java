/*
 * Checks that ScreenSaveActivity can only be closed once its countdown ends, and what the
 * brightness variant shows instead. Robolectric's paused main looper is advanced by idleFor, so
 * the countdown runs on simulated time and the test never sleeps. The static isShowing flag is
 * checked while the screen is up and after it is destroyed.
 */
package com.valletix.jalrorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.valletix.jalrorix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenSaveActivityTest {

    @Test
    public void restScreenClosesOnlyAfterItsCountdown() {
        // An arg_time of 30 shows up as "30分钟" in the tips text.
        Intent timer = new Intent(RuntimeEnvironment.getApplication(), ScreenSaveActivity.class).putExtra("arg_time", 30);
        ActivityController<ScreenSaveActivity> controller = Robolectric.buildActivity(ScreenSaveActivity.class, timer).setup();
        ScreenSaveActivity activity = controller.get();
        TextView close = activity.findViewById(R.id.close_btn);
        assertTrue(((TextView) activity.findViewById(R.id.tips_text)).getText().toString().contains("30分钟"));
        assertTrue(ScreenSaveActivity.isShowing);
        // After one simulated second the close button shows only digits and is disabled, and back
        // does not finish the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(close.getText().toString(), close.getText().toString().matches("\\d+"));
        assertFalse(close.isEnabled());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Sixteen simulated seconds in total is enough for the countdown to end and the close text
        // to appear; a click then finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("关闭", close.getText().toString());
        close.performClick();
        assertTrue(activity.isFinishing());
        // Destroying the screen is what clears the static isShowing flag; finishing alone is not
        // checked for that.
        controller.destroy();
        assertFalse(ScreenSaveActivity.isShowing);

        // With arg_brightness false the close button is enabled at once, and the tips carry the
        // brightness message instead of a countdown.
        Intent brightness = new Intent(RuntimeEnvironment.getApplication(), ScreenSaveActivity.class).putExtra("arg_time", 45)
                .putExtra("arg_brightness", false);
        ScreenSaveActivity second = Robolectric.buildActivity(ScreenSaveActivity.class, brightness).setup().get();
        assertTrue(((TextView) second.findViewById(R.id.close_btn)).isEnabled());
        assertTrue(((TextView) second.findViewById(R.id.tips_text)).getText().toString().contains("太高或太低"));
    }
}
