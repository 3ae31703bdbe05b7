/*
 * Checks two helpers of the app: the quiet period read from preferences, and push tags stored,
 * sent and dropped. quietFrom writes the start and end hour and asks AppUtils whether now lies in
 * the period. The tag test stores tags under a user, sends them, waits for the answer that clears
 * PushHelper.busy, and logs the user out.
 */
package com.valletix.jalrorix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.jalrorix.util.PrefUtils;
import com.valletix.jalrorix.model.PushTag;
import com.valletix.jalrorix.model.PushTagDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes both hours to preferences, so each call also replaces what the summary below reads.
     */
    private boolean quietFrom(int from, int to) {
        PrefUtils.putInt(app, "no_disturb_from", from);
        PrefUtils.putInt(app, "no_disturb_to", to);
        return AppUtils.isInNoDisturbPeriod(app);
    }

    /** The period holds from its start hour up to its end hour, across midnight when it ends earlier. */
    @Test
    public void noDisturbPeriod() {
        int h;
        boolean[] quiet;
        // The four cases must see the same hour; the loop runs again if the clock reached a new
        // hour during them.
        do { // again when the hour turned meanwhile
            h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // At hour 14 the periods are 13 to 15 (quiet), 14 to 15 (quiet, the start hour
            // counts), 15 to 16 (not), and 15 to 14, which wraps midnight and covers every hour
            // but 14 (not).
            quiet = new boolean[]{quietFrom((h + 23) % 24, (h + 1) % 24), quietFrom(h, (h + 1) % 24),
                    quietFrom((h + 1) % 24, (h + 2) % 24), quietFrom((h + 1) % 24, h)};
        } while (h != Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        assertArrayEquals(new boolean[]{true, true, false, false}, quiet);
        // Built from the last call's hours, (h + 1) % 24 then h.
        assertEquals("从" + (h + 1) % 24 + "点到" + h + "点", AppUtils.getNoDisturbSummary(app));
    }

    /** Tags are kept (the user's under the user), sent to the push service, and a logout drops the user's. */
    @Test
    public void pushTagsSavedSyncedAndDroppedOnLogout() {
        // Cleared first so the sync below is not held back by an earlier unanswered operation.
        PushHelper.busy = false; // an earlier test's operation may have had no answer
        PrefUtils.putLong(app, "user_id", 42);
        // Only the grade tag has relate_user set, so only it is stored under user 42.
        AppUtils.savePushTags(app, Arrays.asList(new PushTag("NATIVE_TAG_PROVINCE", "p1", "", false),
                new PushTag("grade", "g3", "", true)));
        PushTagDao dao = DbSessionHolder.getInstance().getSession(app).getPushTagDao();
        assertEquals("42", dao.load("grade").getUserId());

        AppUtils.syncPushTags(app);
        assertTrue(PushHelper.busy);
        // Both tags are sent, sorted so the order they were put in does not matter.
        assertArrayEquals(new String[]{"g3", "p1"}, sentTags());
        ShadowLooper.idleMainLooper();
        // Idling the main looper delivers the push service's answer.
        assertFalse("the push service's answer frees the next operation", PushHelper.busy);

        AppUtils.logout(app, "42");
        List<PushTag> left = dao.loadAll();
        // The logout drops only the user's tag, leaving the province tag p1.
        assertEquals(1, left.size());
        assertEquals("p1", left.get(0).getTag_value());
    }

    /**
     * Reads the tags of the most recent broadcast and sorts that array in place.
     */
    private String[] sentTags() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        String[] tags = sent.get(sent.size() - 1).getStringArrayExtra("tags");
        Arrays.sort(tags);
        return tags;
    }
}
