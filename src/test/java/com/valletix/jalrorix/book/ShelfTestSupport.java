package com.valletix.jalrorix.book;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.jalrorix.util.FileNameUtils;
import com.jalrorix.util.http.HttpClientHolder;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import jalrorix.booksdk.BookConfig;
import jalrorix.booksdk.BookManager;
import jalrorix.booksdk.bean.Book2;
import jalrorix.booksdk.download.DownloadManager;
import okhttp3.mockwebserver.MockWebServer;

/** The app's start as far as the book screens need it: the server address and the book reader. */
public final class ShelfTestSupport {
    private ShelfTestSupport() {
    }

    /** Points the app and the book reader at the server, with fresh reader state and folders. */
    public static void configure(Context context, MockWebServer server) throws Exception {
        System.setProperty(HttpClientHolder.BASE_URL_PROPERTY, server.url("/").toString());
        for (Class<?> singleton : new Class<?>[]{BookManager.class, DownloadManager.class}) {
            Field f = singleton.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        BookManager.getInstance().configure(new BookConfig.BookConfigBuilder().setAppId("app1").setSecret("s1")
                .setServerUrl(server.url("/").toString()).setBooksDir(new File(context.getFilesDir(), "store"))
                .setCacheDir(context.getCacheDir()).setHttpClient(HttpClientHolder.getClient()).build());
    }

    public static Book2 book(Context context, String id, String sdkId, String publishId, boolean charge) {
        Book2 book = new Book2();
        book.bookid = id;
        book.bookname = "Book " + id;
        book.sdk_id = sdkId;
        book.publish_bookid = publishId;
        book.charge = charge;
        book.downloadurl = "http://books/" + id + ".zip";
        BookManager.getInstance().saveBook(context, book);
        return book;
    }

    /** Leaves a book's files (its book.json) where a finished download puts them. */
    public static void unpack(Context context, String id, String bookJson) throws Exception {
        File dir = new File(new File(new File(context.getFilesDir(), "store"), "books"), id);
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, FileNameUtils.md5("book.json")));
        out.write(bookJson.getBytes("UTF-8"));
        out.close();
    }

    /** ButterKnife's clicks stay off when a test ends before the looper turns them on again. */
    public static void enableClicks() throws Exception {
        Field enabled = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
    }

    /** The view a screen set as its content. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T content(android.app.Activity activity) {
        return (T) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Lays a view out on a tall screen, so that a list makes its rows. */
    public static <T extends View> T laidOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 720, 4000);
        return view;
    }

    /** The message of the latest dialog while it shows and is an alert (a progress dialog may come between). */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return !(dialog instanceof AlertDialog) || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the main looper until the condition holds (background work goes on meanwhile). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
