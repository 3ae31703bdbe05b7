/*
 * Tests the image picker activity against a fake media provider that lists two real image files
 * and one path that does not exist. setUp writes the two files, registers the provider and grants
 * storage permission, so the activity can read the list without asking. pick starts the activity
 * with a limit of one, clicks grid cells in the given order, presses done and returns the
 * parcelled result list.
 */
package com.jalrorix.imageselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.GridView;

import com.jalrorix.commonlib.R;
import com.jalrorix.util.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ImageSelectorActivityTest {

    /**
     * Static because Robolectric creates the provider itself; setUp fills it before the provider
     * is registered.
     */
    static String[] paths = new String[2];

    /** The device's pictures: two image files, newest first. */
    public static class Pictures extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
            // Ignores the URI, selection and sort. Values are placed by position, so the caller's
            // projection must list path, width, height and MIME type in that order.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{paths[0], "40", "30", "image/jpeg"});
            cursor.addRow(new Object[]{paths[1], "40", "30", "image/jpeg"});
            // A row for a file that does not exist, which the grid must drop.
            cursor.addRow(new Object[]{"/gone.jpg", "40", "30", "image/jpeg"});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        for (int i = 0; i < 2; i++) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic" + i + ".jpg");
            // Each file is a 40 by 30 bitmap saved at quality 90, matching the sizes the provider
            // reports.
            ImageUtils.saveBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 90, file);
            paths[i] = file.getAbsolutePath();
        }
        // Registers the provider under the media authority, so the activity's media queries reach
        // it.
        Robolectric.setupContentProvider(Pictures.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private ArrayList<ImageSelectorActivity.Result> pick(boolean watermark, int... positions) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageSelectorActivity.class);
        // The extra keys are spelled as the activity reads them, including add_watermask.
        intent.putExtra("max_select_count", 1);
        intent.putExtra("add_watermask", watermark);
        ImageSelectorActivity activity = Robolectric.buildActivity(ImageSelectorActivity.class, intent).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.image_grid);
        assertEquals("files that are gone are left out", 2, grid.getAdapter().getCount());
        for (int position : positions) {
            // Clicks run in the order given, so with a limit of one the first click is kept and
            // later ones are refused.
            grid.performItemClick(null, position, position);
        }
        activity.findViewById(R.id.btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableArrayListExtra("result_list");
    }

    @Test
    public void returnsThePickedImagesUpToTheMaximum() {
        // Position 1 is picked first; the click on 0 goes over the limit of one and only raises
        // the limit toast.
        ArrayList<ImageSelectorActivity.Result> picked = pick(false, 1, 0);
        assertEquals(1, picked.size());
        assertEquals(paths[1], picked.get(0).path);
        // The width comes through as the string from the cursor, not as a number.
        assertEquals("40", picked.get(0).width);
        assertEquals("最多只能选择1张图片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWatermarkMeansACopy() {
        ArrayList<ImageSelectorActivity.Result> picked = pick(true, 0);
        // With a watermark the result is a new, non-empty file, not the original path.
        assertNotEquals(paths[0], picked.get(0).path);
        assertTrue(new File(picked.get(0).path).length() > 0);
    }
}
