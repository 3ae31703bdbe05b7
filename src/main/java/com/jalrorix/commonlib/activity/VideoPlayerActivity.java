/*
 * Plays a video described by intent extras in a player fragment that fills the screen, keeping the
 * screen on and holding audio focus from creation until destruction. Without a network it shows
 * only a non-cancelable dialog that exits with RESULT_CANCELED. Leaving by back or by the
 * fragment's navigation button returns RESULT_OK with whether playback succeeded and the played
 * time, both read from the fragment.
 */
package com.jalrorix.commonlib.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.android.exoplayer.lib.AbsPlayerFragment;
import com.google.android.exoplayer.lib.ExoPlayerFragment;
import com.jalrorix.util.NetworkUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class VideoPlayerActivity extends BaseActivity {

    private static final String TAG = "VideoPlayerActivity";

    private AudioManager audioManager;
    private Uri videoUri;
    private AbsPlayerFragment playerFragment;
    private boolean isHls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        requestAudioFocus();

        Intent intent = getIntent();
        // Defaults to landscape unless the caller asks for portrait.
        boolean needPortrait = intent.getBooleanExtra("needPortrait", false);
        if (needPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // With no network the fragment is never created, which is why onResume checks
        // playerFragment for null.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            new AlertDialog.Builder(this).setMessage("当前无网络，请检查网络连接")
                    .setCancelable(false)
                    .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                                @Override
                                @SensorsDataInstrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                    SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                                }
                            }
                    ).create().show();
        } else {
            setupPlayerFragment();
            // Black background behind the player, set only once the fragment is being added.
            findViewById(android.R.id.content).setBackgroundColor(Color.BLACK);
        }
    }

    private void setupPlayerFragment() {
        Intent intent = getIntent();
        boolean autoPlay = intent.getBooleanExtra("auto_play", false);
        boolean canSave = intent.getBooleanExtra("can_save", false);
        int seekTime = intent.getIntExtra("seek_time", 0);
        int duration = intent.getIntExtra("duration", 0);
        long size = intent.getLongExtra("size", 0);
        String videoName = intent.getStringExtra("title");
        videoUri = intent.getParcelableExtra("video_uri");
        isHls = intent.getBooleanExtra("is_hls", false);
        // After a recreation the fragment manager already holds the tagged fragment, so it is
        // reused with its state instead of being rebuilt from the extras.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("video_fragment");
        if (fragment == null) {
            // Missing extras fall back to false, 0 or null; e.g. no seek_time starts playback at
            // 0.
            fragment = ExoPlayerFragment.newInstance(autoPlay, isHls, seekTime, duration,size,videoName, videoUri, null, canSave);
        }
        playerFragment = (AbsPlayerFragment) fragment;
        playerFragment.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                onBackPressed();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // Replacing the whole content view under this tag is what lets the lookup above find the
        // fragment next time.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "video_fragment").commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playerFragment != null) {
            // Runs on every resume, so the full-screen view stays hidden after returning to the
            // screen.
            playerFragment.changeScreenState(true);
            playerFragment.setFullScreenViewVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        setResult(RESULT_OK,result);
        // isSuccess maps to "success" or "failed", and getTime is sent as a string under
        // "duration".
        result.putExtra("result", playerFragment.isSuccess() ? "success" : "failed");
        result.putExtra("duration", String.valueOf(playerFragment.getTime()));
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the focus taken in onCreate.
        abandonAudioFocus();
    }

    private boolean requestAudioFocus() {
        int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        Log.i(TAG, "requestFocus:" + result);
        // True only when the request is granted; a denied request is logged but playback setup
        // still goes ahead.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private int abandonAudioFocus() {
        int result = audioManager.abandonAudioFocus(focusListener);
        Log.i(TAG, "abandonFocus:" + result);
        return result;
    }

    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "audio focus change: " + focusChange);
            // Only a permanent loss gives focus up; transient losses are just logged.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                abandonAudioFocus();
            }
        }
    };

}
