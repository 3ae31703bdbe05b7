/*
 * Drives MainActivity and the splash that starts it through EventBus events and Robolectric's
 * looper clock. The splash stays visible until a ProgressEvent.DONE is posted, and the guide, the
 * cache dialog, the eye-care rest screen and the location lookup are all checked after that event.
 * Tests that set HttpClientHolder's base-URL property rely on tearDown to clear it. nextStarted
 * drains the queue of started activities while it searches, and ScreenSaveActivity's static
 * isShowing flag is reset by hand, because these tests share state beyond their own objects.
 */
package com.valletix.jalrorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.jalrorix.util.PrefUtils;
import com.jalrorix.util.http.HttpClientHolder;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.event.ProgressEvent;
import com.valletix.jalrorix.receiver.MainService;
import com.valletix.jalrorix.utils.AppUtils;
import com.valletix.jalrorix.utils.DbSessionHolder;
import com.valletix.jalrorix.web.AbsWebViewFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import jalrorix.booksdk.event.BookEvent;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        System.clearProperty(HttpClientHolder.BASE_URL_PROPERTY);
    }

    /** Launcher to main screen: permissions, config progress on the splash, the tabs' pages, back twice leaves. */
    @Test
    public void startsFromTheLauncher() {
        System.setProperty(HttpClientHolder.BASE_URL_PROPERTY, "http://127.0.0.1:9");
        // The splash runs with both permissions already granted before it starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash hands off to MainActivity, and that same intent is used to build it.
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        View splash = activity.findViewById(R.id.splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // A PROGRESS event for step 1 of 3 moves the splash's bar to 1.
        EventBus.getDefault().post(new ProgressEvent(ProgressEvent.PROGRESS, 1, 3));
        assertEquals(1, activity.progressBar.getProgress());
        EventBus.getDefault().post(new ProgressEvent(ProgressEvent.DONE));
        // After DONE the test lets 3 seconds of looper time pass before it checks that the splash
        // is gone.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, splash.getVisibility());

        AbsWebViewFragment page = activity.getWebViewFragment();
        // The first tab loads its path under the base URL set above, and the fragment's viewName
        // is the first of mainTabKeys.
        assertEquals("http://127.0.0.1:9/app/pcourse", shadowOf(page.getWebView()).getLastLoadedUrl());
        assertEquals(AppUtils.mainTabKeys[0], page.viewName);

        // The first back only shows the double-click toast; the second finishes the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.double_click_quit), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Once a day the main screen checks its cache and suggests the settings above 200 MB. */
    @Test
    public void largeCacheIsReported() throws Exception {
        // setLength makes a 201 MB file (201 × 1024 × 1024 = 210763776 bytes) without writing
        // data, which puts the cache over the 200 MB mark.
        try (java.io.RandomAccessFile big = new java.io.RandomAccessFile(new java.io.File(app.getCacheDir(), "big"), "rw")) {
            big.setLength(201L * 1024 * 1024);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventBus.getDefault().post(new ProgressEvent(ProgressEvent.DONE));
        android.app.Dialog dialog = null;
        // The dialog does not show on the first looper pass, so the loop sleeps real time and
        // idles the looper, up to 100 rounds of 20 ms, until one shows.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        }
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.cache_size_too_large), message.getText().toString());
    }

    /** The guide shows at a version's first start; after the eye-care timer's minutes of use the rest screen shows. */
    @Test
    public void guideAtFirstStartAndRestScreenAfterTheSetTime() {
        // The timer is set to "15", which comes back as arg_time 15 on the rest screen.
        PrefUtils.putString(app, "pref_save_time", "15");
        ScreenSaveActivity.isShowing = false; // an earlier test's rest screen may not have closed
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventBus.getDefault().post(new ProgressEvent(ProgressEvent.DONE));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The guide starts once the splash is done, and shouldShowGuide is false afterwards, so it
        // shows only at the version's first start.
        assertEquals(GuideActivity.class.getName(), nextStarted(activity, GuideActivity.class).getComponent().getClassName());
        assertFalse(com.jalrorix.util.CommonUtils.shouldShowGuide(app));

        // 14 minutes of use is not enough; after 2 more, 16 in all, the rest screen has started
        // with the 15 set above.
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES);
        assertEquals(null, nextStarted(activity, ScreenSaveActivity.class));
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertEquals(15, nextStarted(activity, ScreenSaveActivity.class).getIntExtra("arg_time", 0));
    }

    /** The eye-care timer holds while the app is in the background and counts again when it comes back. */
    @Test
    public void restScreenHeldInTheBackground() {
        ScreenSaveActivity.isShowing = false;
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        EventBus.getDefault().post(new ProgressEvent(ProgressEvent.DONE));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // While the screen is stopped, 31 minutes pass without a rest screen; after it resumes, 31
        // more bring one up with arg_time 30, as no timer preference was set here.
        main.pause().stop();
        ShadowLooper.idleMainLooper(31, TimeUnit.MINUTES);
        assertEquals(null, nextStarted(main.get(), ScreenSaveActivity.class));
        main.start().resume();
        ShadowLooper.idleMainLooper(31, TimeUnit.MINUTES);
        assertEquals(30, nextStarted(main.get(), ScreenSaveActivity.class).getIntExtra("arg_time", 0));
    }

    /** A kept theme that has no tab list leaves the tabs as they are; the main screen still opens. */
    @Test
    public void themeWithoutTabsStillOpens() throws Exception {
        // A kept config whose theme entry has an expiry time but no tab list.
        com.jalrorix.util.FileUtils.writeString("{\"theme\":[{\"expire_time\":\"4102444800\"}]}",
                new java.io.File(app.getFilesDir(), "sysconfig_file_15002"), "utf-8");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.isFinishing());
    }

    /** Feedback from a book that is not kept here opens the feedback page with the book's id. */
    @Test
    public void feedbackOnABookNotKeptHere() {
        System.setProperty(HttpClientHolder.BASE_URL_PROPERTY, "http://127.0.0.1:9");
        com.valletix.jalrorix.AppStartTest.restart(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The book id 9999 is one that is not kept locally.
        BookEvent event = new BookEvent(BookEvent.EVENT_FEEDBACK);
        event.bookId = "9999";
        event.type = "tape";
        EventBus.getDefault().post(event);
        String url = null;
        // Drains every started activity and keeps the url of the last one that had such an extra.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            url = intent.hasExtra("url") ? intent.getStringExtra("url") : url;
        }
        // The feedback page is the base URL plus /diary/feedback, with the event's type and book
        // id and online=0.
        assertEquals("http://127.0.0.1:9/diary/feedback?type=tape&bookid=9999&online=0", url);
    }

    /**
     * Drains started activities until one's component matches screen, discarding the ones before
     * it, so a later call sees only later starts; returns null once the queue is empty.
     */
    private static Intent nextStarted(MainActivity activity, Class<?> screen) {
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Some seconds after the start the device's province and city are kept, and as push tags. */
    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void placeKeptAsProvinceAndCityTags() {
        // Location permission, a last known GPS fix and an enabled provider let the lookup reach
        // the geocoder shadow below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.5);
        here.setLongitude(120.25);
        LocationManager locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PlaceGeocoder.place = new Address(java.util.Locale.CHINA);
        PlaceGeocoder.place.setAdminArea("江苏省");
        PlaceGeocoder.place.setLocality("无锡市");

        Robolectric.buildActivity(MainActivity.class).setup();
        EventBus.getDefault().post(new ProgressEvent(ProgressEvent.DONE));
        // The place is read some seconds after DONE, so 8 seconds of looper time pass before the
        // checks.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals("江苏省", PrefUtils.getString(app, "user_province", null));
        assertEquals("无锡市", PrefUtils.getString(app, "user_city", null));
        com.valletix.jalrorix.model.PushTagDao tags = DbSessionHolder.getInstance().getSession(app).getPushTagDao();
        // The push tag joins province and city with an underscore, as "江苏省_无锡市".
        assertEquals("江苏省_无锡市", tags.load("NATIVE_TAG_PROVINCE_CITY").getTag_value());
        tags.deleteAll(); // the database outlives the test
    }

    /** The platform's geocoder, which has no place service here: it names the place a test gives. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Static, because Robolectric creates the shadow itself; the test sets it before the
         * activity starts.
         */
        static Address place;

        /**
         * Returns the test's place whatever the coordinates and maxResults, as a one-element list.
         */
        @Implementation
        protected java.util.List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return java.util.Collections.singletonList(place);
        }
    }
}
