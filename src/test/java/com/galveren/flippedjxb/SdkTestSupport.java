/*
 * Sets up every SDK test: the constructor clears static state kept in the listed SDK classes,
 * grants storage and phone-state permissions, starts a MockWebServer whose dispatcher records each
 * path and answers from the routes map, and points SdkConfig at that server and at a save folder
 * under the app files dir. The dispatcher reads the map at each request, so a route added after
 * construction still answers the next call. The static helpers build responses, zip bytes and
 * listeners, and await and settle run the main looper so callbacks the SDK posts there are
 * delivered.
 */
package com.galveren.flippedjxb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.galveren.flippedjxb.sdk.Config.DBManager;
import com.galveren.flippedjxb.sdk.FlippedJxbRecord;
import com.galveren.flippedjxb.sdk.FlippedJxbRecordReWrite;
import com.galveren.flippedjxb.sdk.FlippedjxbConfig;
import com.galveren.flippedjxb.sdk.Listener.DownloadSingleFileListener;
import com.galveren.flippedjxb.sdk.delete.BookFileDeleter;
import com.galveren.flippedjxb.sdk.delete.DownloadManager;
import com.galveren.flippedjxb.sdk.delete.SdkConfig;
import com.galveren.flippedjxb.sdk.delete.UserManager;
import com.galveren.flippedjxb.sdk.service.DownloadService;
import com.galveren.flippedjxb.sdk.service.SystemService;

import org.apache.log4j.Logger;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Test setup for the SDK: a fresh save folder and SDK state per test, the server address pointed at
 * a local MockWebServer that answers by path, and a wait that runs the main looper.
 */
public final class SdkTestSupport {

    /** Answers one request. */
    public interface Route {
        MockResponse answer(RecordedRequest request) throws Exception;
    }

    public final MockWebServer server = new MockWebServer();
    public final Map<String, Route> routes = new HashMap<>();
    /** The paths asked for, in the order the server got them. */
    public final List<String> paths = new CopyOnWriteArrayList<>();
    public final Application app = RuntimeEnvironment.getApplication();
    public final String savePath;

    public SdkTestSupport() throws Exception {
        // Reference statics are set to null so instances kept by one test are not seen by the
        // next; finals are skipped because Field.set throws on them, primitives because they
        // cannot hold null, and Logger fields so logging keeps working.
        for (Class<?> type : new Class<?>[]{DBManager.class, DownloadService.class, SystemService.class,
                DownloadManager.class, BookFileDeleter.class, FlippedJxbRecord.class, FlippedJxbRecordReWrite.class, SdkConfig.class,
                UserManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()
                        && field.getType() != Logger.class) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request is recorded, including those with no route.
                paths.add(request.getRequestUrl().encodedPath());
                Route route = routes.get(request.getRequestUrl().encodedPath());
                try {
                    // No route gives 404 and a route that throws gives 500, so a broken answer
                    // reaches the SDK as a server error instead of escaping the dispatcher.
                    return route == null ? new MockResponse().setResponseCode(404) : route.answer(request);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start();
        savePath = new File(app.getFilesDir(), "jxb").getPath();
        SdkConfig config = SdkConfig.getInstance();
        config.setConfig(new FlippedjxbConfig.Builder().setSavePath(savePath).build());
        // All SDK requests go to the mock server, so any path without a route gets 404.
        config.setBaseUrl(server.url("/").toString());
        config.setCredentials("app-1", "secret", null);
        config.setDeviceId("device-1");
    }

    /** Whether path was asked for after the first `from` requests (a count of paths taken before). */
    public boolean askedSince(int from, String path) {
        // subList covers requests from index from onward: with five paths and from 2, only the
        // third to fifth are searched; a from above the current count throws
        // IndexOutOfBoundsException.
        return paths.subList(from, paths.size()).contains(path);
    }

    public void route(String path, final int code, final String body) {
        routes.put(path, request -> new MockResponse().setResponseCode(code).setBody(body));
    }

    /** Answers the path's requests in turn, the last answer over again. */
    public void routeAll(String path, final MockResponse... answers) {
        final int[] next = {0};
        // The counter lives in a one-element array because the lambda cannot change a local int;
        // with three answers it picks index 0, 1, 2, then 2 for every later request.
        routes.put(path, request -> answers[Math.min(next[0]++, answers.length - 1)]);
    }

    public static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setBody(body);
    }

    /** Records SystemListener messages as "code:obj". */
    public static class Messages extends java.util.concurrent.CopyOnWriteArrayList<String>
            implements com.galveren.flippedjxb.sdk.Listener.SystemListener {
        @Override
        public void onMessage(int code, Object obj) {
            // For example code 8005 with Boolean true is stored as "8005:true".
            add(code + ":" + obj);
        }

        @Override
        public void onUseModuleString(java.util.HashMap<String, String> moduleMap, String fileTypes) {
            // Stores the module names and types, e.g. "modules:[MODULE 2 - Unit 3]:text".
            add("modules:" + moduleMap.keySet() + ":" + fileTypes);
        }
    }

    /** Runs the main looper until the condition holds, for up to 15 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // A condition that never holds ends with fail, which throws AssertionError once 15000 ms
        // have passed.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            // idle runs messages already posted to the main looper, and the sleep gives the server
            // and download threads time to move.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for a while, so that answers already under way arrive. */
    public static void settle() throws Exception {
        // Fifty rounds of 10 ms each, about half a second in all.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** 600 KB of letters that hardly compress, the same each time. */
    public static String bigText() {
        char[] chars = new char[600 * 1024];
        // A fixed seed gives the same text every run; 600 * 1024 = 614400 random letters keep the
        // zip large enough to be throttled over many chunks.
        Random random = new Random(1);
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ('a' + random.nextInt(26));
        }
        return new String(chars);
    }

    /** A file download's listener that adds "progress", "pause", "unzipped" and "error code" to events. */
    public static DownloadSingleFileListener recorder(final List<String> events) {
        // Only these four callbacks add events; onError keeps the code but not the message.
        return new DownloadSingleFileListener() {
            @Override
            public void onDownloadProgress(long current, long total, String speed) {
                events.add("progress");
            }

            @Override
            public void onPause() {
                events.add("pause");
            }

            @Override
            public void onUnzipSuccess() {
                events.add("unzipped");
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        };
    }

    public static byte[] zip(Charset names, String... nameAndContent) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The charset sets how entry names are encoded, while contents are always written as
        // UTF-8; the stream must close before toByteArray, since closing writes the zip's central
        // directory.
        try (ZipOutputStream out = new ZipOutputStream(bytes, names)) {
            // Arguments come in name, content pairs; an odd count throws
            // ArrayIndexOutOfBoundsException at the last name.
            for (int i = 0; i < nameAndContent.length; i += 2) {
                out.putNextEntry(new ZipEntry(nameAndContent[i]));
                out.write(nameAndContent[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static MockResponse body(byte[] bytes) {
        // No code is set, so the answer uses MockResponse's default 200.
        return new MockResponse().setBody(new Buffer().write(bytes));
    }
}
