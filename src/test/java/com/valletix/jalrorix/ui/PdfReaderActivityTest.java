/*
 * Tests PdfReaderActivity and PDFReaderFragment. TestPdf writes PDF files with the given page
 * sizes into a temporary folder, and openFromBridge starts the activity with path, title and video
 * extras. In these tests the activity's licence check refuses, so the reader itself is tested
 * through the fragment in a plain host, while the bottom dialog is reached through reflection on
 * the private showBottomDialog method and on private fields.
 */
package com.valletix.jalrorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalrorix.commonlib.activity.VideoPlayerActivity;
import com.valletix.jalrorix.R;
import com.zaltero.TestPdf;
import com.zaltero.sdk.PDFViewCtrl;
import com.zaltero.uiextensions.pdfreader.impl.PDFReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class PdfReaderActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The screen opened with the intent SimpleWebViewActivity.onOpenFile builds. */
    private PdfReaderActivity openFromBridge(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfReaderActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("title", "Unit 1");
        intent.putExtra("video_url", "http://127.0.0.1:1/unit1.mp4");
        intent.putExtra("video_name", "Unit 1 video");
        return Robolectric.buildActivity(PdfReaderActivity.class, intent).setup().get();
    }

    @Test
    public void theLicenceCheckRefusesAndTheScreenShowsNoReader() throws Exception {
        // A one-page file.
        File pdf = TestPdf.write(folder.getRoot(), "unit1.pdf", new float[]{595, 842});
        PdfReaderActivity activity = openFromBridge(pdf.getAbsolutePath());
        // With the licence refused there is no reader layout and no fragment, and the status bar
        // still takes the theme colour.
        assertNull(activity.findViewById(R.id.parentLayout));
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        assertEquals(ContextCompat.getColor(activity, R.color.theme_color), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void theFragmentOpensTheFileWithoutTheLibraryBars() throws Exception {
        File pdf = TestPdf.write(folder.getRoot(), "unit1.pdf", new float[]{595, 842}, new float[]{595, 842});
        // A plain FragmentActivity hosts the fragment, so no licence check is involved.
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        PDFReaderFragment fragment = new PDFReaderFragment();
        fragment.setPath(pdf.getAbsolutePath());
        // A one-element array, so the anonymous listener can record the call.
        final boolean[] finished = {false};
        fragment.setOnFinishListener(new PDFReader.OnFinishListener() {
            @Override
            public void onFinish() {
                finished[0] = true;
            }
        });
        // commitNow attaches the fragment at once, so its view and reader exist for the checks
        // below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        RelativeLayout content = fragment.mPDFReader.getContentView();
        assertSame(content, fragment.getView());
        // Top and bottom bars are gone: the page view is all that is left.
        assertEquals(1, content.getChildCount());
        PDFViewCtrl viewCtrl = (PDFViewCtrl) content.getChildAt(0);
        assertEquals(2, viewCtrl.getPageCount());
        // The two pages are laid out in continuous mode.
        assertEquals(PDFViewCtrl.PAGELAYOUTMODE_CONTINUOUS, viewCtrl.getPageLayoutMode());

        // The back key is handled (true) and reaches the finish listener.
        assertTrue(fragment.mPDFReader.onKeyDown(host, KeyEvent.KEYCODE_BACK, null));
        assertTrue(finished[0]);
    }

    @Test
    public void theMenusVideoLinkOpensThePlayerOnlyWithANetwork() throws Exception {
        PdfReaderActivity activity = openFromBridge(null);
        // Past the licence check: the extras onCreate would have read.
        set(activity, "videoUrl", "http://127.0.0.1:1/unit1.m3u8");
        set(activity, "videoName", "Unit 1 video");
        // showBottomDialog is private, so it is opened by reflection.
        Method show = PdfReaderActivity.class.getDeclaredMethod("showBottomDialog");
        show.setAccessible(true);

        // The dialog's play button acts on whether an active network is reported.
        network(true);
        show.invoke(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View play = dialog.findViewById(R.id.btn_play_ppt);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertFalse(dialog.isShowing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        // The player receives the video URL as a Uri, is_hls true for this .m3u8 address, and the
        // video name as its title.
        assertEquals(Uri.parse("http://127.0.0.1:1/unit1.m3u8"), started.getParcelableExtra("video_uri"));
        assertTrue(started.getBooleanExtra("is_hls", false));
        assertEquals("Unit 1 video", started.getStringExtra("title"));

        // Without a network, clicking play starts nothing and shows the no-network toast.
        network(false);
        show.invoke(activity);
        play.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("当前无网络，请检查网络连接！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingInTheViewerWithoutAFileKeepsTheScreen() throws Exception {
        // A package installed under the viewer's package name, so the open-in-app button finds a
        // viewer; with a null path it starts nothing and the screen stays open.
        android.content.pm.PackageInfo viewer = new android.content.pm.PackageInfo();
        viewer.packageName = "cn.wps.moffice_eng";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(viewer);
        PdfReaderActivity activity = openFromBridge(null);
        Method show = PdfReaderActivity.class.getDeclaredMethod("showBottomDialog");
        show.setAccessible(true);
        show.invoke(activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_open_app).performClick();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * getDeclaredField only sees fields declared on the runtime class itself, not inherited ones.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected means an active Wi-Fi network; otherwise no active network at all.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
