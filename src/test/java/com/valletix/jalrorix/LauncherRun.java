/*
 * Drives the app's own start path under Robolectric and prints what the last screen shows. A mock
 * server answers the one config request, each activity reached from the launcher intent is built
 * in turn, and any service it starts is run by hand. The main looper is then advanced before the
 * visible views of the last screen built are dumped as text.
 */
package com.valletix.jalrorix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalrorix.util.http.HttpClientHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Starts the app as a launcher would (the manifest's Application, then its launcher activity and
 * the screens it opens) against a local server, and prints what the first screen shows. Run:
 * mvn -B test -Dtest=LauncherRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {

    @Test
    public void run() throws Exception {
        MockWebServer server = new MockWebServer();
        // Only one response is queued, so a second request to this server gets no answer.
        server.enqueue(new MockResponse().setBody("{\"theme_color\":\"#2E7D32\"}"));
        server.start();
        // Points the app's HTTP base URL at the mock server; it has to be set before any screen is
        // built.
        System.setProperty(HttpClientHolder.BASE_URL_PROPERTY, server.url("/").toString());
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        // Each pass builds the activity the previous one started, so the loop follows the chain of
        // screens until one starts nothing; at most one started service is taken per screen.
        while (intent != null) {
            screen = Robolectric.buildActivity(classOf(intent), intent).setup().get();
            System.out.println("started: " + screen.getClass().getName());
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                // Robolectric only records startService calls, so the service is created and
                // started here by hand.
                Robolectric.buildService(com.valletix.jalrorix.receiver.MainService.class, service).create().get().onStart(service, 1);
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
        // the config comes in the background; the main screen's clock runs on while it is awaited
        for (int i = 0; i < 100; i++) {
            // 100 rounds of a 30 ms real sleep and 100 ms of looper time give background threads
            // about 3 s and posted or delayed work 10 s.
            Thread.sleep(30);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        print(screen.getWindow().getDecorView(), "");
        server.shutdown();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        // Needs an explicit component, so the chain only follows explicit intents.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void print(View view, String indent) {
        // The return comes before the recursion, so a hidden view's whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof WebView) {
            System.out.println(indent + "page " + name + ": " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text " + name + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children get the same indent, so the output is a flat list.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
