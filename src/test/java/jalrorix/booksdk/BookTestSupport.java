package jalrorix.booksdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jalrorix.booksdk.bean.Book2;
import jalrorix.booksdk.download.DownloadManager;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockWebServer;

/** Sets the reader up as the app's start does, on a book made for the tests. */
final class BookTestSupport {
    static final String APP_ID = "app1";
    static final String SECRET = "s3cret";

    private BookTestSupport() {
    }

    /** Fresh BookManager and DownloadManager, configured with the server address and folders. */
    static void configure(Context context, MockWebServer server) throws Exception {
        String serverUrl = server.url("/").toString().replaceAll("/$", "");
        reset(BookManager.class);
        reset(DownloadManager.class);
        BookManager.getInstance().configure(new BookConfig.BookConfigBuilder().setAppId(APP_ID).setSecret(SECRET)
                .setServerUrl(serverUrl).setBooksDir(new File(context.getFilesDir(), "store"))
                .setCacheDir(context.getCacheDir()).setHttpClient(new OkHttpClient()).setToken("token1").build());
    }

    private static void reset(Class<?> singleton) throws Exception {
        Field f = singleton.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** A page of the book.json; its tracks span the page's width. */
    static String page(String name, int number, String tracks) {
        return "{\"page_name\":\"" + name + "\",\"page_url\":\"http://img/p_00" + number + ".png\",\"track_info\":[" + tracks + "]}";
    }

    static String track(int id, float top, float bottom, float start, float end, String text, String extra) {
        return "{\"track_id\":" + id + ",\"track_left\":0.1,\"track_top\":" + top + ",\"track_right\":0.9,\"track_bottom\":" + bottom
                + ",\"track_austart\":" + start + ",\"track_auend\":" + end + ",\"track_genre\":\"" + text
                + "\",\"mp3name\":\"a1.mp3\",\"mp3url\":\"http://audio/a1.mp3\"" + extra + "}";
    }

    static String item(String unit, String title, int page) {
        return "{\"unit\":\"" + unit + "\",\"title\":\"" + title + "\",\"page\":\"" + (page + 1) + "\",\"pageindex\":[" + page
                + "],\"clickread\":true,\"mp3name\":\"a1.mp3\",\"mp3url\":\"http://audio/a1.mp3\"}";
    }

    /**
     * Seven pages: page 1 holds two sentences, page 2 a sentence and a video, the rest nothing; three
     * audio items in two units.
     */
    static String bookJson(String videoUrl) {
        StringBuilder pages = new StringBuilder();
        pages.append(page("p1.png", 1, track(1, 0.1f, 0.4f, 0f, 6f, "你好！", "") + ","
                + track(2, 0.5f, 0.8f, 6f, 12f, "早上好！", "")));
        pages.append(",").append(page("p2.png", 2, track(3, 0.1f, 0.4f, 12f, 18f, "再见！", "") + ","
                + track(4, 0.5f, 0.8f, 0f, 0f, "", ",\"extend_type\":\"mp4\",\"extend_url\":\"" + videoUrl + "\",\"extend_ratio\":1")));
        for (int i = 3; i <= 7; i++) {
            pages.append(",").append(page("p2.png", i, ""));
        }
        return "{\"bookpage\":[" + pages + "],\"bookaudio\":{\"bookname\":\"Test Book\",\"itemname\":\"Grade 1\",\"subtitle\":\"Sub\",\"bookitem\":["
                + item("Unit 1", "Hello", 0) + "," + item("Unit 2", "Goodbye", 1) + "," + item("Unit 2", "Again", 6) + "]}}";
    }

    /**
     * The book's zip as a download leaves it: the demo book's pages, the given book.json, and 20 s
     * of silent MP3 (so no playing ends while a test runs).
     */
    static byte[] bookZip(Context context, String bookJson) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        ZipInputStream demo = new ZipInputStream(context.getAssets().open("tape1a_0.zip"));
        for (ZipEntry e; (e = demo.getNextEntry()) != null; ) {
            if (e.getName().startsWith("bookshow/")) {
                zip.putNextEntry(new ZipEntry(e.getName()));
                copy(demo, zip);
            }
        }
        zip.putNextEntry(new ZipEntry("a1.mp3"));
        zip.write(silentMp3(560));
        zip.putNextEntry(new ZipEntry("book.json"));
        zip.write(bookJson.getBytes("UTF-8"));
        zip.close();
        return bytes.toByteArray();
    }

    /** MPEG-1 layer III frames of silence, 36 ms each (32 kHz, 32 kbit/s, mono). */
    static byte[] silentMp3(int frames) {
        byte[] mp3 = new byte[144 * frames];
        for (int i = 0; i < mp3.length; i += 144) {
            mp3[i] = (byte) 0xff;
            mp3[i + 1] = (byte) 0xfb;
            mp3[i + 2] = 0x18;
            mp3[i + 3] = (byte) 0xc0;
        }
        return mp3;
    }

    /**
     * A GIF of one-colour frames with the given delays (1/100 s); its LZW codes stay 3 bits wide as
     * a clear code goes before every two pixels. Small images only (one data sub-block).
     */
    static byte[] gif(int width, int height, int... delays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("GIF89a".getBytes(), 0, 6);
        out.write(new byte[]{(byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8), (byte) 0x80, 0, 0,
                0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff}, 0, 13);
        for (int delay : delays) {
            out.write(new byte[]{0x21, (byte) 0xf9, 4, 0, (byte) delay, (byte) (delay >> 8), 0, 0,
                    0x2c, 0, 0, 0, 0, (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8), 0, 2}, 0, 19);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int bits = 0;
            int count = 0;
            for (int i = 0; i <= width * height; i++) {
                // a clear code (4) and a pixel (0) for even pixels, a pixel for odd ones, the end code (5) last
                boolean end = i == width * height;
                bits |= (end ? 5 : i % 2 == 0 ? 4 : 0) << count;
                count += !end && i % 2 == 0 ? 6 : 3;
                for (; count >= 8; count -= 8, bits >>>= 8) {
                    data.write(bits);
                }
            }
            if (count > 0) {
                data.write(bits);
            }
            out.write(data.size());
            out.write(data.toByteArray(), 0, data.size());
            out.write(0);
        }
        out.write(0x3b);
        return out.toByteArray();
    }

    /** Puts the book's zip where a finished download leaves it and records the book. */
    static Book2 installBook(Context context, String bookId, String bookJson) throws Exception {
        File dir = new File(new File(new File(context.getFilesDir(), "store"), "books"), bookId);
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "all"));
        out.write(bookZip(context, bookJson));
        out.close();
        Book2 book = new Book2();
        book.bookid = bookId;
        book.bookname = "Test Book";
        book.itemname = "Grade 1";
        book.downloadurl = "http://books/" + bookId + ".zip";
        book.catalogueurl = "http://books/" + bookId + "/catalog.zip";
        BookManager.getInstance().saveBook(context, book);
        return book;
    }

    private static void copy(InputStream in, java.io.OutputStream out) throws Exception {
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }

    /** Lays a list out, so that its rows exist. */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** Runs the main looper until the condition holds (background work goes on meanwhile). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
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
