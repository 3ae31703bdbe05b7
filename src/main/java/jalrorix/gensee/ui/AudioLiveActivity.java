/*
 * Loads a recorded class through the site object, then plays it with the player and mirrors the
 * player's state in the views. onCreate reads the intent extras and calls playIndex, which resets
 * the controls and asks the site for the recording. onVodObject stores the returned id and starts
 * play, onInit fills in the duration, and onPosition moves the seek bar. The play button reads the
 * playing and stopped flags, which the pause, resume and stop callbacks set, and a seek is sent
 * only when a drag ends. Each callback that touches a view or these flags does so inside
 * runOnUiThread.
 */
package jalrorix.gensee.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gensee.common.ServiceType;
import com.gensee.entity.ChatMsg;
import com.gensee.entity.DocInfo;
import com.gensee.entity.InitParam;
import com.gensee.entity.QAMsg;
import com.gensee.entity.VodObject;
import com.gensee.media.VODPlayer;
import com.gensee.vod.VodSite;

import java.util.List;
import java.util.Locale;

import jalrorix.gensee.R;
import jalrorix.gensee.VodDocFragment;
import jalrorix.gensee.bean.AudioLiveBean;

/**
 * Plays the sound of a recorded class with its documents, picked by index from the list the page
 * passes (vodlive); previous and next move along that list. Without a list entry at the index, the
 * room number and password passed beside it are played. Player and site callbacks may come from
 * another thread, so views change on the UI thread.
 */
public class AudioLiveActivity extends FragmentActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, VODPlayer.OnVodPlayListener, VodSite.OnVodListener {

    private TextView tvTitle;
    private TextView tvTimeNow;
    private TextView tvTimeAll;
    private TextView tvError;
    private ProgressBar pbLoading;
    private SeekBar seekBar;
    private ImageButton ibPlay;
    private Button btnPrev;
    private Button btnNext;

    /**
     * Created in onCreate before anything else uses it. It is handed to the document fragment
     * through getVodPlayer, and it is stopped and released in onDestroy.
     */
    private VODPlayer player;
    private VodSite vodSite;
    private List<AudioLiveBean> vodLives;
    /**
     * Position in vodLives of the recording shown. It may point outside the list, and then the
     * room number and password extras are played instead.
     */
    private int index;
    private String domain;
    private String nickname;
    private String roomNumber;
    private String password;
    /**
     * Id the site returned for the current recording. It is null from each playIndex until
     * onVodObject runs, and while it is null, play taps and seeks do nothing.
     */
    private String vodId;
    /**
     * True after onInit and resume, false after pause or stop. Together with stopped it picks
     * play, pause or resume for the play button.
     */
    private boolean playing;
    private boolean stopped;
    /**
     * True while the user holds the seek bar thumb, so position updates leave the bar alone.
     */
    private boolean dragging;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_live);
        tvTitle = (TextView) findViewById(R.id.tv_audio_title);
        tvTimeNow = (TextView) findViewById(R.id.tv_audio_time_now);
        tvTimeAll = (TextView) findViewById(R.id.tv_audio_time_all);
        tvError = (TextView) findViewById(R.id.tv_audio_error);
        pbLoading = (ProgressBar) findViewById(R.id.pb_audio_loading);
        seekBar = (SeekBar) findViewById(R.id.sb_audio);
        ibPlay = (ImageButton) findViewById(R.id.ib_audio_play);
        btnPrev = (Button) findViewById(R.id.btn_audio_prev);
        btnNext = (Button) findViewById(R.id.btn_audio_next);
        findViewById(R.id.iv_audio_back).setOnClickListener(this);
        ibPlay.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        tvError.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // Any of these may be absent: getStringExtra then gives null, and index defaults to the
        // first entry.
        domain = getIntent().getStringExtra("domain");
        nickname = getIntent().getStringExtra("nickname");
        roomNumber = getIntent().getStringExtra("room_number");
        password = getIntent().getStringExtra("password");
        // Unchecked cast. It is null when no list was passed, which beanAt treats as a list with
        // no entries.
        vodLives = (List<AudioLiveBean>) getIntent().getSerializableExtra("vodlive");
        index = getIntent().getIntExtra("index", 0);

        // The player exists before the document fragment asks for it.
        player = new VODPlayer();
        vodSite = new VodSite(this);
        vodSite.setVodListener(this);
        // Added only on first creation. After recreation the fragment manager restores the
        // fragment itself, and adding it again would give two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_audio_doc, VodDocFragment.newInstance()).commit();
        }
        playIndex(index);
    }

    /**
     * Returns null for a missing list or an index out of range, e.g. index 3 of a list of size 3.
     * The previous and next buttons use this to switch off at the ends.
     */
    private AudioLiveBean beanAt(int i) {
        return vodLives != null && i >= 0 && i < vodLives.size() ? vodLives.get(i) : null;
    }

    /** Stops what plays and asks the site for the recording at i. */
    private void playIndex(int i) {
        index = i;
        AudioLiveBean bean = beanAt(i);
        tvTitle.setText(bean != null ? bean.title : "");
        // At index 0, beanAt(-1) is null, so previous is disabled; next is disabled the same way
        // at the last entry.
        btnPrev.setEnabled(beanAt(i - 1) != null);
        btnNext.setEnabled(beanAt(i + 1) != null);
        // Stopping first keeps the old recording from playing while the new one loads. Clearing
        // vodId makes the play button ignore taps until the site answers.
        player.stop();
        vodId = null;
        playing = false;
        stopped = false;
        showProgress(0);
        tvTimeAll.setText(formatTime(0));
        ibPlay.setImageResource(R.drawable.ic_live_player_play);
        tvError.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);

        InitParam param = new InitParam();
        param.setDomain(domain);
        // Falls back to the extras only when no list entry exists at this index.
        param.setNumber(bean != null ? bean.room_number : roomNumber);
        param.setVodPwd(bean != null ? bean.watch_password : password);
        param.setNickName(nickname);
        param.setServiceType(ServiceType.ST_CASTLINE);
        // The answer arrives in onVodObject or, on failure, in onVodErr.
        vodSite.getVodObject(param);
    }

    private void showProgress(int position) {
        // Skipped while dragging so the thumb under the finger is not pulled back; the time text
        // still follows the player.
        if (!dragging) {
            seekBar.setProgress(position);
        }
        tvTimeNow.setText(formatTime(position));
    }

    /** Milliseconds as mm:ss, e.g. 125000 gives 02:05; minutes are not capped. */
    private static String formatTime(int millis) {
        // Integer division drops the leftover milliseconds, so 59999 shows 00:59.
        int seconds = millis / 1000;
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public VODPlayer getVodPlayer() {
        return player;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_audio_back) {
            finish();
        } else if (id == R.id.ib_audio_play) {
            // Nothing to play until the site has named the recording.
            if (vodId == null) {
                return;
            }
            // After a stop, pause and resume no longer apply, so the recording is started again
            // from the stored id.
            if (stopped) {
                stopped = false;
                player.play(vodId, this, "", false);
            } else if (playing) {
                player.pause();
            } else {
                player.resume();
            }
        } else if (id == R.id.btn_audio_prev) {
            playIndex(index - 1);
        } else if (id == R.id.btn_audio_next) {
            playIndex(index + 1);
        } else if (id == R.id.tv_audio_error) {
            // Tapping the error text retries the same index.
            playIndex(index);
        }
    }

    @Override
    protected void onDestroy() {
        // The player is stopped before it is released. The listener is cleared so the site no
        // longer holds this activity as its listener.
        player.stop();
        player.release();
        vodSite.setVodListener(null);
        super.onDestroy();
    }

    @Override
    public void onVodObject(final String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored before play so the play button and seeking work for this recording.
                vodId = id;
                player.play(id, AudioLiveActivity.this, "", false);
            }
        });
    }

    @Override
    public void onVodErr(final int errCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pbLoading.setVisibility(View.GONE);
                // The error code is formatted into the shown message, and tapping that message
                // calls playIndex again.
                tvError.setText(getString(R.string.audio_live_error, errCode));
                tvError.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onVodDetail(VodObject vodObject) {
    }

    @Override
    public void onChatHistory(String vodId, List<ChatMsg> chatMsgs, int pageIndex, boolean more) {
    }

    @Override
    public void onQaHistory(String vodId, List<QAMsg> qaMsgs, int pageIndex, boolean more) {
    }

    @Override
    public void onInit(int pageWidth, boolean isLand, final int duration, List<DocInfo> docInfos) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pbLoading.setVisibility(View.GONE);
                // The bar's range is the duration in the same milliseconds as onPosition, so
                // positions map straight onto it. For example, 125000 ms shows 02:05.
                seekBar.setMax(duration);
                tvTimeAll.setText(formatTime(duration));
                // Play counts as running once the player reports init, so the button switches to
                // pause.
                playing = true;
                stopped = false;
                ibPlay.setImageResource(R.drawable.ic_live_player_pause);
            }
        });
    }

    @Override
    public void onPosition(final int position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(position);
            }
        });
    }

    @Override
    public void onPlayStop() {
        // Marks the recording as stopped so the next play tap calls play() instead of resume().
        setPlaying(false, true);
    }

    @Override
    public void onPlayPause() {
        setPlaying(false, false);
    }

    @Override
    public void onPlayResume() {
        setPlaying(true, false);
    }

    /** A stop makes the next tap on play start the recording again with play(). */
    private void setPlaying(final boolean isPlaying, final boolean isStop) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playing = isPlaying;
                stopped = isStop;
                ibPlay.setImageResource(isPlaying ? R.drawable.ic_live_player_pause : R.drawable.ic_live_player_play);
            }
        });
    }

    @Override
    public void onError(int errCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows a short toast only. The error code is not used, and the playing and
                // stopped flags keep their values.
                Toast.makeText(getApplicationContext(), "播放失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onCaching(final boolean isCaching) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The spinner shows while the player caches and hides when caching ends.
                pbLoading.setVisibility(isCaching ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onVideoSize(int width, int height, int dataSize) {
    }

    @Override
    public void onPageSize(int pageTimeStamp, int width, int height) {
    }

    @Override
    public void onSeek(int position) {
    }

    @Override
    public void onAudioLevel(int level) {
    }

    @Override
    public void onVideoStart() {
    }

    @Override
    public void onChat(List<ChatMsg> chatMsgs) {
    }

    @Override
    public void onDocInfo(List<DocInfo> docInfos) {
    }

    @Override
    public void onChatCensor(String id, String msgId) {
    }

    /**
     * Seeks wait for the drag to end, so progress changes during a drag send nothing.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        dragging = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Clears dragging first so the next position update moves the bar again. The bar's
        // progress is in milliseconds and goes to seekTo as it is.
        dragging = false;
        if (vodId != null) {
            player.seekTo(seekBar.getProgress());
        }
    }
}
