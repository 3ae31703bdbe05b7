/*
 * Tests the file list adapter's rows and the thumbnail cache behind PDF rows. adapter() wraps
 * items in an AdapterConfig whose check callback logs each request and returns acceptChecks, while
 * onItemUpdated logs each path the adapter reports. ThumbnailCache is a per-process instance that
 * reports renders through LoadCallback from a thread other than the test's. The tests therefore
 * reset the instance first and run Robolectric's main looper by hand.
 */
package com.zaltero.uiextensions.controls.filelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltero.TestPdf;
import com.zaltero.uiextensions.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context context;
    private final List<String> checks = new ArrayList<String>();
    private final List<String> updated = new ArrayList<String>();
    private boolean acceptChecks;
    /** Render results as "true path" / "false path". */
    private final BlockingQueue<String> renders = new ArrayBlockingQueue<String>(10);
    private final ThumbnailCache.LoadCallback callback = new ThumbnailCache.LoadCallback() {
        public void onLoadComplete(boolean succeed, String path) {
            renders.add(succeed + " " + path);
        }
    };

    @Before
    public void newCache() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the cache is one per process: each test starts with its own
        Field instance = ThumbnailCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * The row test uses these types: 0 shows as a folder, 256 as a search-path header and 257 as a
     * file. count feeds the folder's file count.
     */
    private static FileItem item(int type, String path, String name, int count) {
        FileItem item = new FileItem();
        item.type = type;
        item.path = path;
        item.name = name;
        item.size = "1 KB";
        item.count = count;
        return item;
    }

    private FileListAdapter adapter(FileItem... items) {
        return new FileListAdapter(new AdapterConfig(context, Arrays.asList(items)) {
            public boolean onCheckChange(boolean checked, int position, FileItem item) {
                checks.add(checked + " " + position);
                // The item takes the new state only when acceptChecks is set, and the check-box
                // test shows the box keeps its change only when this returns true.
                if (acceptChecks) item.checked = checked;
                return acceptChecks;
            }

            public void onItemUpdated(String path) {
                updated.add(path);
            }
        });
    }

    /** The next render's result, once the main looper has taken the render's end. */
    private String awaitRender() throws InterruptedException {
        // Waits up to ten seconds for the callback; null means no render reported.
        String result = renders.poll(10, TimeUnit.SECONDS);
        // The callback can arrive before the render's main-thread work is posted. So this waits up
        // to 500 × 10 ms while the looper is still idle, then runs whatever got queued.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static int iconRes(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.fb_item_icon)).getDrawable()).getCreatedFromResId();
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void rowsShowFoldersFilesAndSearchHeaders() {
        // The search header has a null name and count 0. It shows its path in the search layout
        // and hides the common one.
        FileListAdapter adapter = adapter(item(0, "/docs", "docs", 3), item(256, "/sdcard/docs", null, 0),
                item(257, "/docs/notes.txt", "notes.txt", 0));
        View folderRow = adapter.getView(0, null, null);
        View searchRow = adapter.getView(1, null, null);
        View fileRow = adapter.getView(2, null, null);

        assertEquals("3", ((TextView) folderRow.findViewById(R.id.fb_item_filecount)).getText().toString());
        assertEquals(View.GONE, visibility(folderRow, R.id.fb_item_size));
        assertEquals(View.GONE, visibility(folderRow, R.id.fb_item_checkbox));
        assertEquals(R.drawable.fb_file_dir, iconRes(folderRow));
        assertEquals(View.VISIBLE, visibility(searchRow, R.id.fb_item_search_layout));
        assertEquals(View.GONE, visibility(searchRow, R.id.fb_item_common_layout));
        assertEquals("/sdcard/docs", ((TextView) searchRow.findViewById(R.id.fb_item_search_path)).getText().toString());
        assertEquals(View.VISIBLE, visibility(fileRow, R.id.fb_item_size));
        assertEquals(R.drawable.fb_file_other, iconRes(fileRow));
    }

    @Test
    public void checkBoxFollowsTheOwnersAnswerAndTheRecycledRowsPosition() {
        FileListAdapter adapter = adapter(item(257, "/a.txt", "a.txt", 0), item(257, "/b.txt", "b.txt", 0));
        adapter.config.setEditState(true);
        View row = adapter.getView(0, null, null);
        CheckBox checkBox = (CheckBox) row.findViewById(R.id.fb_item_checkbox);

        assertEquals(View.VISIBLE, checkBox.getVisibility());
        // With acceptChecks false the click is logged as "true 0", but the box ends up unchecked.
        checkBox.performClick();
        assertFalse(checkBox.isChecked());
        acceptChecks = true;
        // Rebinding the same row view to position 1 must retarget the box's listener. The next
        // click is logged for position 1 and marks item 1.
        adapter.getView(1, row, null);
        checkBox.performClick();
        assertTrue(checkBox.isChecked());
        assertTrue(adapter.getItemAt(1).checked);
        assertEquals(Arrays.asList("true 0", "true 1"), checks);
    }

    @Test
    public void pdfRowShowsItsRenderedFirstPageOnceReady() throws Exception {
        String pdf = TestPdf.write(folder.getRoot(), "book.pdf", new float[]{612, 792}).getPath();
        FileListAdapter adapter = adapter(item(257, pdf, "book.pdf", 0));

        // The first bind shows the generic PDF icon. The loop then runs the main looper for up to
        // five seconds until onItemUpdated reports the path.
        assertEquals(R.drawable.fb_file_pdf, iconRes(adapter.getView(0, null, null)));
        for (int i = 0; i < 500 && updated.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList(pdf), updated);
        // After the update, a fresh bind sets both an icon drawable and a background.
        View row = adapter.getView(0, null, null);
        assertNotNull(((ImageView) row.findViewById(R.id.fb_item_icon)).getDrawable());
        assertNotNull(row.findViewById(R.id.fb_item_icon).getBackground());
    }

    @Test
    public void cacheKeepsRenderedThumbnailsOnDiskAndSkipsFailedFiles() throws Exception {
        String pdf = TestPdf.write(folder.getRoot(), "a.pdf", new float[]{300, 400}, new float[]{612, 792}).getPath();
        File broken = folder.newFile("broken.pdf");
        Files.write(broken.toPath(), "not a pdf".getBytes("UTF-8"));
        ThumbnailCache cache = ThumbnailCache.getInstance(context);

        // The first load returns null and starts a render that reports success through the
        // callback. The second load returns the bitmap directly.
        assertNull(cache.loadBitmap(pdf, callback));
        assertEquals("true " + pdf, awaitRender());
        Bitmap bitmap = cache.loadBitmap(pdf, callback);
        assertNotNull(bitmap);
        // The thumbnail also goes to disk in the cache dir's FMThumbnailCache folder, named by the
        // path with separators stripped plus ".cache". For example, /tmp/x/a.pdf becomes
        // tmpxa.pdf.cache.
        assertTrue(new File(context.getCacheDir(), "FMThumbnailCache/" + pdf.replace(File.separator, "") + ".cache").isFile());

        assertNull(cache.loadBitmap(broken.getPath(), callback));
        assertEquals("false " + broken.getPath(), awaitRender());
        // A file that failed once is not rendered again, and a .txt file is not rendered at all.
        // The 300 ms poll confirms neither call queued a callback.
        assertNull(cache.loadBitmap(broken.getPath(), callback));
        assertNull(cache.loadBitmap(folder.newFile("a.txt").getPath(), callback));
        assertNull(renders.poll(300, TimeUnit.MILLISECONDS));
        // retryLoad renders the broken file once more despite the earlier failure, and it fails
        // again.
        cache.retryLoad(broken.getPath(), callback);
        assertEquals("false " + broken.getPath(), awaitRender());
    }
}
