/*
 * Plays one video of a book next to a caption list that follows playback, taking the files from
 * disk when present and from an online URL otherwise. onCreate finds the views, then
 * loadIntentData picks the video list: the server's list when a network is available, otherwise
 * the Intent's "mainList". After that, selectCurrentVideo or the offline branch calls loadVideo,
 * setupVideoCallback and setupSeekBar, and loadVideo feeds caption text to parseSubtitles, which
 * fills captionManager and calls bindCaptions to attach the adapter and start playback. While the
 * video plays, progressHandler polls the position to move the seek bar and the highlighted
 * caption; resumePosition and userPaused carry playback across onPause and onResume, and SDK
 * messages or local broadcasts can end the screen through a dialog.
 */
package com.galveren.ienglish.video.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.iss.access.exception.HttpException;
import com.galveren.flippedjxb.dialog.AlertDialog;
import com.galveren.flippedjxb.dialog.DownloadDialog;
import com.galveren.flippedjxb.sdk.FlippedJxbRecord;
import com.galveren.flippedjxb.sdk.Listener.PhoneAuthListener;
import com.galveren.flippedjxb.sdk.Listener.PhoneBingListener;
import com.galveren.flippedjxb.sdk.Listener.SystemListener;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.utils.FileUtil;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;
import com.galveren.flippedjxb.utils.NetUtils;
import com.galveren.flippedjxb.utils.SDKAppManager;
import com.galveren.flippedjxb.utils.TimeUtils;
import com.galveren.ienglish.video.R;
import com.galveren.ienglish.video.StudyRecorder;
import com.galveren.ienglish.video.adapter.SubtitleAdapter;
import com.galveren.ienglish.video.model.ModuleGroup;
import com.galveren.ienglish.video.model.Segment;
import com.galveren.ienglish.video.model.VideoItem;
import com.galveren.ienglish.video.parser.VideoListParser;
import com.universalvideoview.UniversalMediaController;
import com.universalvideoview.UniversalVideoView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 观看视频界面
 */

public class WatchVideoActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, PhoneAuthListener, PhoneBingListener, SystemListener {

    /**
     * Set in onCreate and cleared in onDestroy only when it still refers to this activity, so an
     * older instance's teardown does not clear a newer one.
     */
    public static WatchVideoActivity instance = null;

    private UniversalVideoView videoView;
    private UniversalMediaController mediaController;

    private RelativeLayout videoLayout, seekLayout;
    private LinearLayout bottomLayout, downloadLayout;

    private TextView titleView, currentTimeView, totalTimeView;
    private ImageView backButton, playBackButton, playButton, playNextButton, playCircleButton;

    private SeekBar seekBar;
    private ListView contentList;
    /**
     * url is replaced by the server's url_prefix when online metadata loads, otherwise it keeps
     * the Intent's "url" extra; it is passed to SubtitleAdapter and to the previous and next
     * launches.
     */
    private String bookId, url, moduleName;
    private String voiceName;
    private SubtitleAdapter captionAdapter;
    private StudyRecorder statsTracker;
    /**
     * Index into videoList of the current video; it starts from the "position" extra, defaults to
     * 0, and selectCurrentVideo may replace it.
     */
    private int position;
    private Serializable serialExtra;
    private ArrayList<VideoItem> videoList = new ArrayList<VideoItem>();
    /**
     * Holds the parsed segments and role index; contentList rows, selectionStates and onItemClick
     * all use the same indices as its segment list.
     */
    private ModuleGroup captionManager = new ModuleGroup();

    private boolean verified;
    /**
     * True only after onDestroy and reset by onResume; showMessageDialog shows nothing while it is
     * true.
     */
    private boolean destroyed;
    /**
     * Set when the user pauses with the play button and cleared by any playback the user starts;
     * onResume auto-resumes only while it is false.
     */
    private boolean userPaused = false;
    /**
     * Mirrors the last onScaleChange value, so the back button leaves full screen before it
     * finishes the activity.
     */
    private boolean fullscreen;

    /**
     * Only one dialog at a time: showMessageDialog and messageReceiver both dismiss a showing one
     * before they create its replacement.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        SDKAppManager.getManager().addActivity(this);
        setContentView(R.layout.activity_ienglish_video);

        // All views are looked up before loadIntentData runs, because its offline branch uses
        // titleView, the video view and the seek layout right away.
        contentList = (ListView) findViewById(R.id.lvContent);
        videoLayout = (RelativeLayout) findViewById(R.id.rlVideoLayout);
        seekLayout = (RelativeLayout) findViewById(R.id.rlSeekLayout);

        // 重置视屏区高度
        ViewGroup.LayoutParams lp = videoLayout.getLayoutParams();
        {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // 480/640 of the screen width gives a 4:3 box, for example 1080 * 480 / 640 = 810 px;
            // multiplying before dividing keeps integer rounding to the last step.
            lp.height = FlippedjxbUtils.getScreenWidth(this) * 480 / 640;
            videoLayout.setLayoutParams(lp);
        }

        playCircleButton = (ImageView) findViewById(R.id.ivPlayCircle);
        playNextButton = (ImageView) findViewById(R.id.ivPlayNext);
        playButton = (ImageView) findViewById(R.id.ivPlay);
        playBackButton = (ImageView) findViewById(R.id.ivPlayBack);
        backButton = (ImageView) findViewById(R.id.ivBack);

        titleView = (TextView) findViewById(R.id.tvTitle);
        currentTimeView = (TextView) findViewById(R.id.tvRightTime);
        totalTimeView = (TextView) findViewById(R.id.tvTotalTime);
        bottomLayout = (LinearLayout) findViewById(R.id.llBottom);
        downloadLayout = (LinearLayout) findViewById(R.id.llDownload);

        videoView = (UniversalVideoView) findViewById(R.id.ivBanner);
        mediaController = (UniversalMediaController) findViewById(R.id.media_controller);
        videoView.setMediaController(mediaController);
        seekBar = (SeekBar) findViewById(R.id.mSeekBar);

        backButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        playBackButton.setOnClickListener(this);
        playCircleButton.setOnClickListener(this);
        playNextButton.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);

        // 加载包含数据的 Intent
        loadIntentData();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galveren.flippedjxb.SYSTEM_MESSAGE");
        // messageReceiver stays registered until onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, filter);

        //学习统计
        statsTracker = new StudyRecorder(this, SDKClient.getService(FlippedApi.class).getUser(this).getUserID());
        // Study tracking started here with "mov" is stopped in onDestroy.
        statsTracker.start("mov");

        // Results come back through onMessage, because this activity is passed as the
        // SystemListener.
        SDKClient.getService(FlippedApi.class).fetchSystemData(this, bookId, this);
    }

    @Override
    public void onMessage(int messageType, Object description) {
        // Routes SDK status codes. 8002 and any unlisted code show description in a dialog that
        // finishes the activity; 8004, 8008 and 8011 are ignored; several codes chain into further
        // SDK calls with this activity as the listener; 9001 and 8009 close the screen.
        switch (messageType) {
            case 8002:
                showMessageDialog(description.toString());
                break;
            case 8004:
            case 8008:
            case 8011:
                break;
            case 8006:
                // description must be a Boolean here, because the cast unboxes it; null or another
                // type throws.
                verified = (boolean) description;
                break;
            case 8007:
                // The outcome arrives in onPhoneAuthSuccess, onPhoneAuthError or
                // onPhoneAuthCancle.
                SDKClient.getService(FlippedApi.class).authorizePhone(this, description.toString(), this);
                break;
            case 8005:
                // The same Boolean rule as 8006 applies; checkLogin runs only when the flag is
                // true.
                if ((boolean) description) {
                    SDKClient.getService(FlippedApi.class).checkLogin(this, this);
                }
                break;
            case 9003:
                SDKClient.getService(FlippedApi.class).bindPhone(this, this);
                break;
            case 9001:
                finish();
                break;
            case 8009:
                // Shows a toast, then closes the screen.
                FlippedjxbUtils.showToast(this, "安卓系统时间不准确!", 0);
                finish();
                break;
            default:
                showMessageDialog(description.toString());
                break;
        }
    }

    @Override
    public void onPhoneAuthSuccess(String phoneInfo) {
    }

    @Override
    public void onPhoneAuthError(String msg) {
        // A failed or cancelled phone authorization closes the video screen, while
        // onPhoneAuthSuccess leaves it open.
        finish();
    }

    @Override
    public void onPhoneAuthCancle() {
        finish();
    }

    @Override
    public void onSuccess(String userId) {
        // Shows the returned user id as a toast.
        FlippedjxbUtils.showToast(this, userId, 0);
    }

    @Override
    public void onError(String msg) {
        FlippedjxbUtils.showToast(this, msg, 0);
    }

    @Override
    public void onCancle() {
        // Cancelling closes the screen, while onError above only shows the message.
        finish();
    }

    @Override
    public void onUseModuleString(HashMap<String, String> modules, String defaultModule) {
    }

    /**
     * Sizes seekLayout to the 3:4 video height plus half the thumb bitmap's height, so the layout
     * reaches half a thumb below the video area; a 1080 px wide screen and a 40 px thumb give 810
     * + 20 = 830 px. Runs at first load and again when full screen is left, which undoes the
     * MATCH_PARENT height set there.
     */
    private void setupSeekBar() {
        ViewGroup.LayoutParams lp = seekLayout.getLayoutParams();
        {
            // The bitmap is decoded on each call only to read its height.
            Bitmap thumb = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.ienglish_icon_point);
            int thumbHeight = thumb.getHeight();
            int temH = FlippedjxbUtils.getScreenWidth(this) * 3 / 4;
            int height = thumbHeight / 2 + temH;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = height;
            seekLayout.setLayoutParams(lp);
            seekBar.setVisibility(View.VISIBLE);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress is in milliseconds, because onStart sets the maximum to the video
                    // duration. Every change, including the 200 ms updates from progressHandler,
                    // refreshes the time label.
                    currentTimeView.setText(TimeUtils.toTime(progress));
                    // Programmatic setProgress calls also reach this listener, so only a drag by
                    // the user seeks; the drag also restarts paused playback.
                    if (fromUser) {
                        videoView.seekTo(progress);
                        if (!videoView.isPlaying())
                            videoView.start();
                    }
                }
            });
        }
    }

    /**
     * Installs the callback that drives the play icon, the progress loop and the switch between
     * full screen and the 4:3 inline layout.
     */
    private void setupVideoCallback() {
        videoView.setVideoViewCallback(new UniversalVideoView.VideoViewCallback() {

            @Override
            public void onScaleChange(boolean isFullscreen) {
                fullscreen = isFullscreen;
                ViewGroup.LayoutParams lp;
                // In full screen both layouts fill the parent, the custom seek bar and the bottom
                // panel hide, and the library's media controller shows.
                if (isFullscreen) {
                    lp = seekLayout.getLayoutParams();
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    seekLayout.setLayoutParams(lp);
                    seekBar.setVisibility(View.GONE);

                    lp = videoLayout.getLayoutParams();
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    videoLayout.setLayoutParams(lp);

                    mediaController.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.GONE);
                } else {
                    // Inline mode restores the 4:3 height and hides the controller; setupSeekBar
                    // then resizes seekLayout back from MATCH_PARENT and shows the bar.
                    lp = videoLayout.getLayoutParams();
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = FlippedjxbUtils.getScreenWidth(WatchVideoActivity.this) * 480 / 640;
                    videoLayout.setLayoutParams(lp);
                    mediaController.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);

                    setupSeekBar();
                }
            }

            @Override
            public void onPause(MediaPlayer mp) {
                playButton.setImageResource(R.drawable.ienglish_btn_tapeplay);
            }

            @Override
            public void onStart(MediaPlayer mp) {
                playButton.setImageResource(R.drawable.ienglish_btn_tapepause);
                // Each start sends message 1, which restarts the progress loop that stops once
                // playback stops; the duration is known at this point, so the seek bar maximum and
                // the total label are set here.
                progressHandler.sendEmptyMessage(1);
                seekBar.setMax(videoView.getDuration());
                totalTimeView.setText(TimeUtils.toTime(videoView.getDuration()));
            }

            @Override
            public void onBufferingStart(MediaPlayer player) {
            }

            @Override
            public void onBufferingEnd(MediaPlayer mp) {
            }

            @Override
            public void onCompletion(MediaPlayer mp) {
                playButton.setImageResource(R.drawable.ienglish_btn_tapeplay);
                // -1 matches no index, so every caption highlight clears.
                highlightCaption(-1);
            }
        });
    }

    /**
     * Selects each segment whose range holds the current position, inclusive at both ends: it
     * scrolls the list to that row and highlights it. highlightCaption clears the others, so with
     * overlapping segments the last match wins, and with no match the previous highlight stays. At
     * 2000 ms, for example, a 1500–3200 segment is chosen.
     */
    private void refreshCaptionHighlight() {
        for (int i = 0; i < captionManager.getSegments().size(); i++) {
            Segment seg = captionManager.getSegments().get(i);
            if (videoView.getCurrentPosition() >= seg.getStartMs() && videoView.getCurrentPosition() <= seg.getEndMs()) {
                final int id = i;
                // The handler runs on the main thread, so runOnUiThread runs the scroll at once;
                // the index is copied into a final local for the anonymous class.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        contentList.requestFocusFromTouch();
                        contentList.setSelection(id);
                        contentList.smoothScrollToPosition(id);
                    }
                });
                highlightCaption(i);
            }
        }
    }

    /**
     * Removes every "_C", not only a trailing one: "B12_C" gives "B12", and "A_CB_C" gives "AB".
     * Every use of bookId in a server request or a storage path goes through it.
     */
    private String removeCSuffix(String text) {
        return text.replace("_C", "");
    }

    /**
     * Plays videoList[position] from disk when both its video file and its caption file exist
     * there, and from an online URL otherwise. The local video path is built from the item's
     * folder name, while the caption path and the online request use its module name.
     */
    private void loadVideo() {

        // The first visibility comes from the SDK's module-downloaded flag, but the local branch
        // below hides the bar whenever both files are on disk.
        downloadLayout.setVisibility(SDKClient.getService(FlippedApi.class).isModuleDownloaded(this, bookId, moduleName) ? View.GONE : View.VISIBLE);

        VideoItem video = videoList.get(position);

        String filename = getBookDirectory(video.getModuleName())
                + "/"
                + SDKClient.getService(FlippedApi.class).encode32("data/"
                + video.getFolderName() + "/mp4/"
                + video.getFileName());
        final String captionName = SDKClient.getService(FlippedApi.class).encode32("data/" + video.getModuleName()
                + "/mp4/captions/" + video.getFileName().replace(".mp4", ".txt"));
        final String filePath = getBookDirectory(video.getModuleName()) + captionName;
        final File flag = new File(filename);
        final File captionFlag = new File(filePath);
        // Both files must exist; a video without its caption file is fetched online again.
        if (flag.exists() && captionFlag.exists()) {
            downloadLayout.setVisibility(View.GONE);
            videoView.setVideoPath(filename);
            parseSubtitles(FileUtil.readFile(filePath));
        } else {
            // Network type 0 is treated as offline, as in loadIntentData; the timeout dialog
            // finishes the activity when confirmed.
            if (NetUtils.getNetWorkType(WatchVideoActivity.this) == 0) {
                showMessageDialog(getResources().getString(R.string.timeout));
                return;
            }
            // The response JSON must carry "url" and "subtitle" strings; a missing key or a parse
            // error reaches the catch and shows a dialog.
            SDKClient.getService(FlippedApi.class).getOnlineUrl("mp4", removeCSuffix(bookId), "data/" + videoList.get(position).getModuleName() + "/mp4/" + videoList.get(position).getFileName(), new com.iss.access.http.callback.RequestCallBack<String>() {
                @Override
                public void onSuccess(final com.iss.access.http.ResponseInfo<String> response) {
                    try {
                        JSONObject json = new JSONObject(response.result);
                        String url = json.getString("url");
                        String captions = json.getString("subtitle");
                        videoView.setVideoPath(url);
                        parseSubtitles(captions);
                        // The fetched captions overwrite any cached caption file at the same path,
                        // while the video is only streamed from url.
                        if (captionFlag.exists()) {
                            FileUtil.removeFile(filePath);
                        }
                        FileUtil.saveStringTofile(captions, new File(filePath));
                    } catch (Exception e) {
                        Log.e("wk", e.toString());
                        showMessageDialog("服务器未知异常!");
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // The failure message goes into the same finishing dialog.
                    showMessageDialog(msg);
                }
            });
        }
    }

    /**
     * Shows a non-cancelable dialog whose only button finishes the activity, so every message
     * passed here ends the screen once confirmed. Nothing is shown after onDestroy, and an open
     * dialog is dismissed first.
     */
    private void showMessageDialog(String message) {
        if (!WatchVideoActivity.this.destroyed) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = new AlertDialog(WatchVideoActivity.this).builder().setMsg(message).setCancelable(false)
                    .setPositiveButton("确定", new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * Reads the extras. With a network it refreshes the list from the server before choosing the
     * video; offline it plays from the Intent's "mainList". Called from onCreate and onNewIntent.
     */
    private void loadIntentData() {
        bookId = getIntent().getStringExtra("bookID");
        url = getIntent().getStringExtra("url");
        position = getIntent().getIntExtra("position", 0);
        serialExtra = getIntent().getSerializableExtra("ser");
        // Unchecked cast; the value is null when the extra is absent, and the offline branch
        // handles that like an empty list.
        videoList = (ArrayList<VideoItem>) getIntent().getSerializableExtra("mainList");

        moduleName = getIntent().getStringExtra("moduleName");
        voiceName = getIntent().getStringExtra("voiceName");
        if (NetUtils.getNetWorkType(this) != 0) {
            SDKClient.getService(FlippedApi.class).getOnlineMeta("mp4", removeCSuffix(bookId), new com.iss.access.http.callback.RequestCallBack<String>() {
                @Override
                public void onSuccess(final com.iss.access.http.ResponseInfo<String> webResp) {
                    try {
                        JSONObject json = new JSONObject(webResp.result);
                        String data = json.getString("data");
                        String prefix = json.getString("url_prefix");

                        // The server's data replaces the Intent's list and url_prefix replaces the
                        // "url" extra; the raw data is cached by saveVideoList before
                        // selectCurrentVideo plays.
                        videoList = VideoListParser.parseVideos(data);
                        url = prefix;
                        saveVideoList(data);
                        selectCurrentVideo();
                    } catch (Exception e) {
                        showMessageDialog("服务器未知异常!");
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    showMessageDialog(msg);
                }
            });
        } else {
            // Offline with no list there is nothing to play, so the timeout dialog ends the
            // screen.
            if (videoList == null || videoList.size() == 0) {
                showMessageDialog(getResources().getString(R.string.timeout));
            } else {
                // Same steps as selectCurrentVideo without the search, because position comes
                // straight from the Intent.
                moduleName = videoList.get(position).getModuleName();
                titleView.setText(videoList.get(position).getTitle());
                loadVideo();
                setupVideoCallback();

                setupSeekBar();
            }
        }
    }

    /**
     * Scans the whole list for an item whose module name equals moduleName and whose file name
     * equals voiceName. The last such match sets position; with no match, the Intent's position
     * stays. voiceName must be non-null once any module matches, because equals is called on it.
     * The chosen item's module then becomes moduleName, which loadVideo and the download dialog
     * read.
     */
    private void selectCurrentVideo() {
        for (int i = 0; i < videoList.size(); i++) {
            if (videoList.get(i).getModuleName().equals(moduleName)) {
                if (voiceName.equals(videoList.get(i).getFileName()))
                    position = i;
            }
        }
        moduleName = videoList.get(position).getModuleName();
        titleView.setText(videoList.get(position).getTitle());
        // Plays the video, then installs the callback and the seek bar, in the same order as the
        // offline branch of loadIntentData.
        loadVideo();
        setupVideoCallback();
        setupSeekBar();
    }

    /**
     * Replaces the cached list file: an existing file is removed first, then the new text is
     * written to the path from getVideoListPath.
     */
    private void saveVideoList(String info) {
        File videoList = new File(getVideoListPath());
        if (videoList.exists()) {
            FileUtil.removeFile(getVideoListPath());
        }
        FileUtil.saveStringTofile(info, new File(getVideoListPath()));
    }

    /**
     * Uses the same save root and book folder as getBookDirectory, but ends with the list file
     * name passed through encode32 instead of a module folder.
     */
    private String getVideoListPath() {
        return SDKClient.getService(FlippedApi.class).getSavePath() + SDKClient.getService(FlippedApi.class).encode32("bookDown") + File.separator + SDKClient.getService(FlippedApi.class).encode32(removeCSuffix(bookId)) + File.separator
                + SDKClient.getService(FlippedApi.class).encode32("videos.xml");
    }

    /**
     * Message 1 drives the caption and seek bar refresh. It reschedules itself every 200 ms only
     * while videoView.isPlaying() is true. Once it is false the loop ends, and only the onStart(MediaPlayer)
     * callback sends message 1 again.
     */
    private Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The caption refresh runs before the isPlaying check, so one last update happens
            // after playback stops, while the seek bar moves only during playback.
            if (msg.what == 1) {
                refreshCaptionHighlight();
                if (videoView.isPlaying()) {
                    seekBar.setProgress(videoView.getCurrentPosition());
                    progressHandler.sendEmptyMessageDelayed(1, 200);
                }
            }
        }
    };

    /**
     * Tapping a caption row jumps to its segment's start. itemPosition indexes the segment list
     * because the adapter is built from captionManager; the start time is narrowed to int for
     * seekTo and the bar. Starting playback clears userPaused so that onResume may auto-resume.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long itemId) {
        highlightCaption(itemPosition);
        long startMs = captionManager.getSegments().get(itemPosition).getStartMs();
        videoView.seekTo((int) startMs);
        seekBar.setProgress((int) startMs);
        if (!videoView.isPlaying()) {
            userPaused = false;
            videoView.start();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivPlay) {
            if (videoView.isPlaying()) {
                userPaused = true;
                playButton.setImageResource(R.drawable.ienglish_btn_tapeplay);
                videoView.pause();
            } else {
                userPaused = false;
                playButton.setImageResource(R.drawable.ienglish_btn_tapepause);
                // A positive resumePosition is a position saved by onPause that onResume did not
                // use because userPaused was set; it is applied once, then cleared.
                if (resumePosition > 0) {
                    videoView.seekTo(resumePosition);
                    resumePosition = 0;
                }
                videoView.start();
            }
        } else if (v.getId() == R.id.ivPlayBack) {
            // Moves back only within the same module; at index 0 or across a module change a toast
            // is shown instead. The new activity gets bookID, position, the list and url as
            // extras, with no moduleName or voiceName.
            if (position != 0 && videoList.get(position - 1).getModuleName().equals(videoList.get(position).getModuleName())) {
                Intent intent = new Intent(this, WatchVideoActivity.class);
                intent.putExtra("bookID", bookId);
                intent.putExtra("position", position - 1);
                intent.putExtra("mainList", videoList);
                intent.putExtra("url", url);
                startActivity(intent);
            } else {
                FlippedjxbUtils.showToast(this, "已经是第一个了", 0);
            }
        } else if (v.getId() == R.id.ivPlayNext) {
            // Mirrors the previous button: at the last index, or when the next item is in another
            // module, a toast is shown.
            if (position != videoList.size() - 1 && videoList.get(position + 1).getModuleName().equals(videoList.get(position).getModuleName())) {
                Intent intent = new Intent(this, WatchVideoActivity.class);
                intent.putExtra("bookID", bookId);
                intent.putExtra("position", position + 1);
                intent.putExtra("mainList", videoList);
                intent.putExtra("url", url);
                startActivity(intent);
            } else {
                FlippedjxbUtils.showToast(this, "已经是最后一个了", 0);
            }
        } else if (v.getId() == R.id.ivBack) {
            // Back leaves full screen first and finishes only when inline.
            if (fullscreen) {
                videoView.setFullscreen(false);
            } else {
                finish();
            }
        } else if (v.getId() == R.id.ivPlayCircle) {
            videoView.setFullscreen(true);
        } else if (v.getId() == R.id.llDownload) {
            // A successful download hides the download bar; loadVideo also hides it when the local
            // files exist.
            DownloadDialog dialog = new DownloadDialog(this, R.style.dialog);
            dialog.setBookID(bookId);
            dialog.setDialogTitle(moduleName + " 看动画");
            dialog.setModuleName(moduleName);
            dialog.setListener(new DownloadDialog.OnDownloadListener() {
                @Override
                public void onSuccess() {
                    downloadLayout.setVisibility(View.GONE);
                }
            });
            dialog.show();
        }
    }

    /**
     * Saves the playback position for onResume or the play button; the try guards
     * getCurrentPosition. The pause is recorded with FlippedJxbRecord only when getThirdID() is
     * non-empty, the same condition as in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            resumePosition = videoView.getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(SDKClient.getService(FlippedApi.class).getUser(this).getThirdID())) {
            FlippedJxbRecord.onPause(this,
                    SDKClient.getService(FlippedApi.class).getUser(this).getUserID(), FlippedJxbRecord.ACTION.VIDEO,
                    bookId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (instance == this) instance = null;
        // Stops the tracker that onCreate started.
        statsTracker.stop();

        try {
            videoView.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The field is cleared in finally, so a repeated onDestroy skips unregistering even if the
        // unregister call threw.
        if (messageReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
            } catch (Exception e) {
            } finally {
                messageReceiver = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag set by onDestroy, so showMessageDialog stays enabled while the activity
        // is visible.
        destroyed = false;
        if (!TextUtils.isEmpty(SDKClient.getService(FlippedApi.class).getUser(this).getThirdID())) {
            FlippedJxbRecord.onResume(this,
                    SDKClient.getService(FlippedApi.class).getUser(this).getUserID(), FlippedJxbRecord.ACTION.VIDEO,
                    bookId);
        }
        try {
            // Auto-resumes only when a position was saved and the user had not paused; 0 means
            // nothing is pending. resumePosition is cleared afterwards, so the play button does
            // not seek again.
            if (resumePosition > 0 && !userPaused) {
                playButton.setImageResource(R.drawable.ienglish_btn_tapepause);
                videoView.seekTo(resumePosition);
                videoView.start();
                resumePosition = 0;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Milliseconds read from videoView in onPause; 0 means no pending position.
     */
    private int resumePosition = 0;

    /**
     * Handles the system message broadcast, and does nothing while the activity is finishing. Any
     * showing dialog is dismissed first. Codes 8001, 8002 and 9001 stop the progress loop, pause
     * the video and show a dialog that finishes the activity; a missing "code" extra counts as
     * 8002, and any other code only dismisses the dialog.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.galveren.flippedjxb.SYSTEM_MESSAGE")) {
                if (isFinishing()) {
                    return;
                }
                int msg = intent.getIntExtra("code", 8002);
                String shows = "";
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                switch (msg) {
                    case 8001:
                        shows = "你的账号已在别的设备登录，如不是你本人操作，请更改密码！";
                        break;
                    case 8002:
                        shows = "服务器繁忙，请返回重试";
                        break;
                    case 9001:
                        shows = getResources().getString(R.string.app_lost);
                        break;
                }
                if (!TextUtils.isEmpty(shows)) {
                    if (progressHandler != null) {
                        // Removing all messages ends the 200 ms loop, so the seek bar and the
                        // captions freeze under the dialog.
                        progressHandler.removeCallbacksAndMessages(null);
                    }
                    try {
                        videoView.pause();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    alertDialog = new AlertDialog(WatchVideoActivity.this).builder().setMsg(shows).setCancelable(false)
                            .setPositiveButton("确定", new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                    alertDialog.show();
                }
            }
        }
    };

    /**
     * Builds the base folder for a module's files, ending with a separator: the SDK save path,
     * encoded "bookDown", encoded bookId without "_C", then the module name through encode16.
     */
    private String getBookDirectory(String modulename) {
        return SDKClient.getService(FlippedApi.class).getSavePath() + SDKClient.getService(FlippedApi.class).encode32("bookDown") + File.separator + SDKClient.getService(FlippedApi.class).encode32(removeCSuffix(bookId)) + File.separator
                + SDKClient.getService(FlippedApi.class).encode16(modulename) + File.separator;
    }

    /**
     * Lines that are empty or lack "[" or "]" are skipped, role lines set captionManager's index,
     * and every other line becomes a segment. The new segment list replaces the old one only after
     * all lines are read, then bindCaptions starts playback. Only IOException is caught, so an
     * unchecked exception from a malformed line, such as a non-numeric role or brackets without a
     * comma, propagates and no captions are bound.
     */
    private void parseSubtitles(String text) {
        // getBytes and InputStreamReader both use the platform default charset, so the text
        // round-trips unchanged.
        byte[] bytes = text.getBytes();
        InputStream inputstream = new ByteArrayInputStream(bytes);
        InputStreamReader inputreader = new InputStreamReader(inputstream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        List<Segment> segments = new ArrayList<Segment>();
        try {
            while ((line = buffreader.readLine()) != null) {
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                if (line.contains("[")) {
                    if (line.contains("]")) {
                        if (line.contains("role:")) {
                            // The role number sits between the last ":" and the last "]", so
                            // "[role:2]" gives index 2.
                            captionManager.setIndex(Integer.parseInt(line.substring(line.lastIndexOf(":") + 1, line.lastIndexOf("]"))));
                        } else {
                            Segment s = new Segment();
                            // The bracket content is split on commas: the first part is both the
                            // label and the start time, the second both the text and the end time.
                            // For example, "[00:00:01.50,00:00:03.20]hello" gives start 1500, end
                            // 3200, and "hello" as both image URL and subtitle.
                            String[] times = line.substring(1, line.lastIndexOf("]")).split(",");
                            s.setLabel(times[0]);
                            s.setStartMs(parseTimeToMillis(times[0]));
                            s.setText(times[1]);
                            s.setEndMs(parseTimeToMillis(times[1]));
                            // With "{", the image URL is the text between the last "]" and the
                            // first "{", and the subtitle is everything after that "{" with every
                            // "}" removed; "[..]a.png{Hi}" gives "a.png" and "Hi".
                            if (line.contains("{")) {
                                s.setImageUrl(line.substring(line.lastIndexOf("]") + 1, line.indexOf("{")));
                                s.setSubtitle(line.substring(line.indexOf("{") + 1, line.length()).replace("}", ""));
                                segments.add(s);
                            } else {
                                s.setImageUrl(line.substring(line.lastIndexOf("]") + 1, line.length()));
                                // The subtitle starts after the first "]" while the image URL
                                // starts after the last "]"; the two differ only when the line
                                // holds more than one "]".
                                s.setSubtitle(line.substring(line.indexOf("]") + 1, line.length()));
                                segments.add(s);
                            }
                        }
                    }
                }
            }
            captionManager.setSegments(segments);
            bindCaptions(captionManager);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses "HH:mm:ss.SS" into milliseconds since zero. Both times are parsed on the same 1970
     * date in the same default time zone, so the subtraction cancels the zone offset. A fraction
     * shorter than three digits is padded with zeros, so "00:00:01.50" gives 1500. An unparsable
     * time yields 0.
     */
    private long parseTimeToMillis(String time) {
        int dot = time.lastIndexOf('.');
        if (dot >= 0) {
            while (time.length() - dot - 1 < 3) {
                time += "0";
            }
        }
        String sss = "1970/01/01 " + time;
        long millionSeconds = 0;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SS");
        try {
            millionSeconds = simpleDateFormat.parse(sss).getTime() -
                    simpleDateFormat.parse("1970/01/01 00:00:00.00").getTime();
        } catch (ParseException e) {
            ;
        }
        return millionSeconds;
    }

    /**
     * Builds a new adapter for the current video from the book directory, the URL prefix and the
     * file name without ".mp4". It then clears every highlight, attaches the adapter and row
     * clicks, and starts playback, the start point for both the local and the online path.
     */
    private void bindCaptions(ModuleGroup groups) {
        VideoItem video = videoList.get(position);
        String prefix = getBookDirectory(video.getModuleName());
        captionAdapter = new SubtitleAdapter(this, groups, url, prefix, video.getFileName().replace(".mp4", ""), video.getModuleName());
        // highlightCaption uses captionAdapter, so it is called only after the adapter has been
        // created.
        highlightCaption(-1);
        contentList.setAdapter(captionAdapter);
        contentList.setOnItemClickListener(this);

        videoView.start();
    }

    /**
     * Reused list: highlightCaption clears and refills it with one entry per segment.
     */
    private List<Boolean> selectionStates = new ArrayList<Boolean>();

    /**
     * Marks only the given index true, so -1 or an index past the end clears every highlight; the
     * parameter hides the position field.
     */
    private void highlightCaption(int position) {
        selectionStates.clear();
        for (int i = 0; i < captionManager.getSegments().size(); i++)
            selectionStates.add(i == position);
        captionAdapter.setSelections(selectionStates);
        captionAdapter.notifyDataSetChanged();
    }

	/**
	 * setIntent runs first, so getIntent in loadIntentData reads the new extras; the receiver, the
	 * tracker and the view setup from onCreate are not repeated.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		loadIntentData();
	}
}
