/*
 * Tests the reading alarm from its settings screen to what MainService does with it. Saving from
 * ClockSettingActivity starts a MainService request, and run executes such a request on the test
 * thread by calling the protected onHandleIntent through reflection. The PendingIntent that the
 * request puts on AlarmManager is then run the same way to see what ringing does. setUp gives
 * every test a saved book b1 with a two-section book.json and sets both no_disturb prefs to 0. The
 * boot test sends the system broadcast and runs every service request it leads to.
 */
package com.valletix.jalrorix.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.jalrorix.util.PrefUtils;
import com.jalrorix.util.http.HttpClientHolder;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.book.CheckTokenActivity;
import com.valletix.jalrorix.book.ShelfTestSupport;
import com.valletix.jalrorix.receiver.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Calendar;

import okhttp3.mockwebserver.MockWebServer;

/** The reading alarm, set on a book from the page's "openclock" command, and what the service makes of it. */
@RunWith(RobolectricTestRunner.class)
public class ClockSettingTest {
    private Application app;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.start();
        ShelfTestSupport.configure(app, server);
        // Empty sdk id, publish id p1, not charged; the helper names it "Book b1", which the
        // settings screen shows as the book.
        ShelfTestSupport.book(app, "b1", "", "p1", false);
        // Writing book.json makes b1 count as downloaded, so its sections can be picked; b2 in the
        // second test gets no such file.
        ShelfTestSupport.unpack(app, "b1", "{\"bookaudio\":{\"bookitem\":[{\"unit\":\"Unit 1\",\"title\":\"Hello\"},"
                + "{\"unit\":\"Unit 2\",\"title\":\"Goodbye\"}]}}");
        PrefUtils.putInt(app, "no_disturb_from", 0);
        PrefUtils.putInt(app, "no_disturb_to", 0);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(HttpClientHolder.BASE_URL_PROPERTY);
        server.shutdown();
    }

    /** Runs a request of the service as its worker does. */
    private void run(Intent request) throws Exception {
        // create() attaches the service to the app before onHandleIntent is invoked on it.
        MainService service = Robolectric.buildService(MainService.class, request).create().get();
        Method handle = MainService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, request);
    }

    @Test
    public void alarmIsSavedScheduledAndOpensTheChosenSection() throws Exception {
        Intent intent = new Intent(app, ClockSettingActivity.class).putExtra("bookid", "b1");
        ClockSettingActivity activity = Robolectric.buildActivity(ClockSettingActivity.class, intent).setup().get();
        assertEquals("Book b1", ((TextView) activity.findViewById(R.id.clock_book)).getText().toString());
        // Defaults before any edit: Monday to Friday and 07:00.
        assertEquals("周一 周二 周三 周四 周五", ((TextView) activity.findViewById(R.id.clock_repeat)).getText().toString());
        assertEquals("07:00", ((TextView) activity.findViewById(R.id.clock_time)).getText().toString());
        ((SwitchCompat) activity.findViewById(R.id.clock_switch)).setChecked(true);

        activity.findViewById(R.id.clock_book_item_layout).performClick();
        Intent choose = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClockSelectSectionActivity.class.getName(), choose.getComponent().getClassName());
        // The picker is never launched; receiveResult returns Goodbye to the settings screen as if
        // it had been chosen there.
        shadowOf(activity).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("title", "Goodbye"));

        activity.findViewById(R.id.clock_repeat_layout).performClick();
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        // Items 5 and 6 are ticked on top of the five days already checked, giving all seven. The
        // expected text then ends in a space, which the five-day default does not.
        days.getListView().performItemClick(null, 5, 5);
        days.getListView().performItemClick(null, 6, 6);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's result is applied through the main looper, so it is idled before the text
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("周一 周二 周三 周四 周五 周六 周日 ", ((TextView) activity.findViewById(R.id.clock_repeat)).getText().toString());

        activity.findViewById(R.id.clock_time_layout).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is set on the dialog before its positive button is pressed, so the saved time
        // is 06:30.
        time.updateTime(6, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("06:30", ((TextView) activity.findViewById(R.id.clock_time)).getText().toString());

        // The menu item with this id saves and finishes the screen; the save's service request is
        // then run so that it schedules the alarm.
        shadowOf(activity).clickMenuItem(0x3e2);
        assertTrue(activity.isFinishing());
        run(shadowOf(app).getNextStartedService());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Only hour, minute and second are checked against local time, so the test holds on any
        // day it runs.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertEquals(0, at.get(Calendar.SECOND));

        // the alarm opens the book at the chosen section through the book gate
        Intent ring = shadowOf(alarm.operation).getSavedIntent();
        // The saved intent is a service request; running it starts CheckTokenActivity with the
        // book, the chosen section, the mode and the clock flag.
        run(ring);
        Intent gate = shadowOf(app).getNextStartedActivity();
        assertEquals(CheckTokenActivity.class.getName(), gate.getComponent().getClassName());
        assertEquals("b1", gate.getStringExtra("bookId"));
        assertEquals("Goodbye", gate.getStringExtra("section"));
        assertEquals("连续播放", gate.getStringExtra("mode"));
        assertTrue(gate.getBooleanExtra("clock", false));

        // on a day that was not chosen it stays silent; switched off, it is taken off the alarm clock
        PrefUtils.putString(app, "selected_book_repeat", "");
        run(ring);
        assertNull(shadowOf(app).getNextStartedActivity());
        PrefUtils.putBoolean(app, "clock_state", false);
        // With clock_state false, the set-alarm request takes the alarm off, leaving nothing
        // scheduled.
        MainService.startSetReadAlarm(app);
        run(shadowOf(app).getNextStartedService());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void aBookNotDownloadedIsOfferedForDownloadFirst() throws Exception {
        // b2 is saved but never unpacked, so it counts as not downloaded.
        ShelfTestSupport.book(app, "b2", "", "p2", false);
        ClockSettingActivity activity = Robolectric.buildActivity(ClockSettingActivity.class,
                new Intent(app, ClockSettingActivity.class).putExtra("bookid", "b2")).setup().get();
        activity.findViewById(R.id.clock_book_item_layout).performClick();
        assertEquals("要设置本书定时播放，请先下载书本", ShelfTestSupport.dialogMessage());
        shadowOf(activity).clickMenuItem(0x3e2);
        // Saving with no section chosen only shows a toast and starts no service.
        assertEquals("请先选择章节", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** At boot the system hands its broadcast to the app's receiver, which arms the reading alarm again. */
    @Test
    public void bootArmsTheReadingAlarmAgain() throws Exception {
        // The clock is marked on, so there is an alarm for the boot run to arm again.
        PrefUtils.putBoolean(app, "clock_state", true);
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.RECEIVE_BOOT_COMPLETED));
        // The broadcast reaches the app's receiver only when the main looper is idled.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Requests are drained until none is left, including any started by the runs themselves.
        for (Intent request; (request = shadowOf(app).getNextStartedService()) != null; ) {
            run(request);
        }
        assertEquals(AlarmManager.RTC_WAKEUP, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getType());
    }
}
