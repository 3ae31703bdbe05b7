/*
 * Tests how VideoPlayerActivity reacts to the active network. On mobile data it shows a hint with
 * the video's size and length until the user taps to continue, and a later player error offers a
 * retry. On Wi-Fi it loads the player without starting playback, and pressing back returns the
 * position. With no network it adds no player fragment, and the dialog's positive button finishes
 * with RESULT_CANCELED. network() sets the active network before start() builds the activity.
 */
package com.jalrorix.commonlib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.android.exoplayer.lib.ExoPlayerFragment;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.jalrorix.commonlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    /**
     * null means no active network; any other value gives a connected network of that type.
     */
    private static void network(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static VideoPlayerActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        intent.putExtra("video_uri", Uri.parse("http://127.0.0.1:1/v.mp4"));
        intent.putExtra("title", "第一课");
        // These extras feed the info line: 3 × 1024 × 1024 bytes shows as "约3.00M" and 125 s as
        // "02:05".
        intent.putExtra("duration", 125);
        intent.putExtra("size", 3L * 1024 * 1024);
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    @Test
    public void onMobileDataItWaitsForATap() {
        network(ConnectivityManager.TYPE_MOBILE);
        VideoPlayerActivity activity = start();
        View hint = activity.findViewById(R.id.fl_noWiFi_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("视频流量 约3.00M | 视频时长 02:05",
                ((android.widget.TextView) activity.findViewById(R.id.tv_video_info)).getText().toString());
        // Tapping continue hides the hint and sets the player fragment to play when ready.
        activity.findViewById(R.id.tv_continue_play).performClick();
        assertEquals(View.GONE, hint.getVisibility());
        ExoPlayerFragment fragment = (ExoPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("video_fragment");
        assertTrue(fragment.getPlayWhenReady());
        // a failure after that offers the retry
        fragment.onPlayerError(ExoPlaybackException.createForSource(new java.io.IOException("gone")));
        assertTrue(activity.findViewById(R.id.retry_button).isShown());
    }

    @Test
    public void onWifiItPlaysAndBackGivesThePosition() {
        network(ConnectivityManager.TYPE_WIFI);
        // The connectivity broadcast is sticky, so a receiver registered during setup still sees
        // the Wi-Fi state.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        VideoPlayerActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.fl_noWiFi_hint).getVisibility());
        ExoPlayerFragment fragment = (ExoPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("video_fragment");
        // not asked to play at once, it waits for the play button
        assertFalse(fragment.getPlayWhenReady());
        // -1 would mean no playback state, so the player is set up even though it is not playing.
        assertTrue(fragment.getPlayBackState() != -1);
        // Back finishes with RESULT_OK, "success" and the fragment's current time as a string
        // under "duration".
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("success", shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertEquals(String.valueOf(fragment.getTime()), shadowOf(activity).getResultIntent().getStringExtra("duration"));
    }

    @Test
    public void withoutNetworkItOnlyOffersToLeave() {
        network(null);
        VideoPlayerActivity activity = start();
        // Without a network no player fragment is added, and the latest dialog is the only way
        // out.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("video_fragment"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
