/*
 * onCreate checks the purchase and the downloaded captions, builds the resource and record paths,
 * parses the captions and prepares the video. start plays from zero and posts a tick that runs
 * follow every 100 ms. follow marks each caption as the video reaches it, and at the user's line
 * it pauses and calls read. The scoring service's answer goes to scored, which shows the score and
 * keeps the best in the database, and then goOn resumes after the line. The flags playing and
 * reading and the index current carry this state between ticks, callbacks and button taps.
 */
package com.galveren.ienglish.speech.activity;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.utils.FileUtil;
import com.galveren.flippedjxb.utils.SDKAppManager;
import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.adapter.RoleSubtitleAdapter;
import com.galveren.ienglish.speech.audio.AudioParams;
import com.galveren.ienglish.speech.audio.SpeechPlayer;
import com.galveren.ienglish.speech.config.SpeechConfig;
import com.galveren.ienglish.speech.fragment.SpeechBaseFragment;
import com.galveren.ienglish.speech.model.AudioInfo;
import com.galveren.ienglish.speech.model.SubTitleGroup;
import com.galveren.ienglish.speech.model.SubTitleItem;
import com.galveren.ienglish.speech.score.TalkScore;
import com.galveren.ienglish.speech.util.ContentOverlay;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.ise.result.Result;
import com.iflytek.ise.result.xml.XmlResultParser;
import com.iss.access.DbAccess;
import com.iss.access.db.sqlite.Selector;
import com.iss.access.exception.DbException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Role play (扮角色) of one video: the video plays with its captions, and at each line of the
 * chosen role (every line when "rolePosition" is -1) it stops while the user reads the line to
 * the scoring service, then goes on after the line. Each line's best reading is kept in the
 * module's database (TalkScore), where RoleTalkBestScoreActivity lists it. The first unit is free;
 * any other needs the book bought (SpeechActivity.purchased, as the role screens learn it).
 */
public class RoleTalkActivity extends RoleBaseActivity implements View.OnClickListener, DbAccess.DbUpgradeListener,
        MediaPlayer.OnCompletionListener, SurfaceHolder.Callback {

    /** A tap on a read line's score. */
    public interface ScoreCallback {
        void onScoreClick(int position);
    }

    /**
     * Static so other code can reach the running screen; onDestroy clears it only while it still
     * points here.
     */
    public static RoleTalkActivity instance = null;
    /**
     * Set in onCreate to play the latest recording of the caption whose position it is given.
     */
    public static ScoreCallback scoreCallback = null;

    private String bookId;
    private AudioInfo video;
    /** The role read, or null for all. */
    private String role;
    private String classFilePath;
    private SpeechConfig records;
    private SubTitleGroup captions = new SubTitleGroup();
    /**
     * Holds one flag per caption, added as each is parsed. mark sets exactly one flag true, or
     * none for -1.
     */
    private List<Boolean> selected = new ArrayList<Boolean>();
    private RoleSubtitleAdapter adapter;
    private ListView listView;
    private TextView stateView;
    private TextView actionView;
    private MediaPlayer videoPlayer;
    private SpeechEvaluator evaluator;
    private SpeechPlayer recordPlayer;
    private DbAccess dbHelper;
    /**
     * Index of the last caption reached, -1 before the first, so follow always tests current + 1
     * next.
     */
    private int current = -1;
    private boolean playing;
    /**
     * True while the evaluator holds a line; follow and onCompletion do nothing then.
     */
    private boolean reading;
    private final Handler handler = new Handler();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            follow();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ienglish_role_talk);
        SDKAppManager.getManager().addActivity(this);
        instance = this;
        bookId = getIntent().getStringExtra("bookID");
        ArrayList<AudioInfo> videos = (ArrayList<AudioInfo>) getIntent().getSerializableExtra("mainList");
        video = videos.get(getIntent().getIntExtra("position", 0));
        String label = video.getLabel();
        // Only the unit labelled MODULE 1 - Unit 1 opens without a purchase; any other closes at
        // once.
        if (!SpeechActivity.purchased && !"MODULE 1 - Unit 1".equals(label)) {
            showMessage("请购买本书后再进行操作");
            finish();
            return;
        }
        FlippedApi api = SDKClient.getService(FlippedApi.class);
        // Downloaded content sits under the SDK save path. Each folder name is passed through
        // encode32 or encode16: first the book id without its _F suffix, then the unit label.
        String resourceDir = api.getSavePath() + api.encode32("bookDown") + File.separator + api.encode32(bookId.replace("_F", ""))
                + File.separator + api.encode16(label) + File.separator;
        String captionPath = resourceDir + api.encode32("data/" + label + "/mp4/captions/" + video.getFilePath().replace(".mp4", ".txt"));
        if (!new File(captionPath).exists()) {
            showMessage("当前" + label + "扮角色资源未下载");
            finish();
            return;
        }
        // Recordings and scores are kept per user and per book, apart from the downloaded content.
        classFilePath = api.getSavePath() + "data_cache" + File.separator + api.getUser(this).getUserID() + File.separator + bookId
                + File.separator + "yypc" + File.separator;
        records = new SpeechConfig(classFilePath + api.encode16(label) + File.separator + "role" + File.separator);
        // One learn.db per unit at version 1, so onUpgrade, which is empty, is never needed.
        dbHelper = DbAccess.create(this, classFilePath + api.encode16(label) + "/db", "learn.db", 1, this);
        parseCaptions(FileUtil.readFile(captionPath));
        int rolePosition = getIntent().getIntExtra("rolePosition", -1);
        // A missing or out-of-range position leaves role null, so every line becomes the user's.
        if (rolePosition >= 0 && rolePosition < captions.getItems().size()) {
            role = captions.getItems().get(rolePosition).getDisplayText();
        }

        findViewById(R.id.llLeft).setOnClickListener(this);
        findViewById(R.id.role_talk_best).setOnClickListener(this);
        actionView = (TextView) findViewById(R.id.role_talk_start);
        actionView.setOnClickListener(this);
        stateView = (TextView) findViewById(R.id.role_talk_state);
        stateView.setText("你的角色：" + (role == null ? "全部角色" : role));
        ((TextView) findViewById(R.id.tvTitle)).setText(video.getAudioUrl());
        listView = (ListView) findViewById(R.id.role_talk_list);
        adapter = new RoleSubtitleAdapter(this, captions, resourceDir, video.getFilePath().replace(".mp4", ""), label);
        adapter.setSelected(selected);
        listView.setAdapter(adapter);
        scoreCallback = new ScoreCallback() {
            @Override
            public void onScoreClick(int position) {
                playRecord(records.getLatestRecord(lineName(position)));
            }
        };

        SpeechUtility.createUtility(this, "appid=YOUR_APP_ID");
        evaluator = SpeechEvaluator.createEvaluator(this, null);
        videoPlayer = new MediaPlayer();
        videoPlayer.setOnCompletionListener(this);
        try {
            videoPlayer.setDataSource(resourceDir + api.encode32("data/" + label + "/mp4/" + video.getFilePath()));
            // Prepared synchronously. On failure the player is dropped, and onClick never starts
            // play while it is null.
            videoPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            videoPlayer.release();
            videoPlayer = null;
            showMessage("视频无法播放");
        }
        ((SurfaceView) findViewById(R.id.role_talk_video)).getHolder().addCallback(this);
    }

    /**
     * Caption lines as the role screens read them: "[start,end]Role:line{translation}" (the role
     * only after a "[role:1]" line), times as hh:mm:ss.ss.
     */
    private void parseCaptions(String text) {
        List<SubTitleItem> items = new ArrayList<SubTitleItem>();
        for (String line : text.split("\n")) {
            if (TextUtils.isEmpty(line) || !line.contains("[") || !line.contains("]")) {
                continue;
            }
            if (line.contains("role:")) {
                // The number between the last colon and the last ] becomes the group id. Lines
                // read before this role line get no role split.
                captions.setGroupId(Integer.parseInt(line.substring(line.lastIndexOf(":") + 1, line.lastIndexOf("]")).trim()));
                continue;
            }
            SubTitleItem item = new SubTitleItem();
            // For [00:00:01.50,00:00:03.00]Tom:Hello.{translation} the times give 1500 and 3000 ms
            // and the tag is Tom:Hello. With group 1, Tom becomes the display text and Hello. the
            // line to read.
            String[] times = line.substring(1, line.lastIndexOf("]")).split(",");
            item.setStartTime(milliseconds(times[0]));
            item.setEndTime(milliseconds(times[1]));
            int brace = line.indexOf("{");
            String tag = line.substring(line.lastIndexOf("]") + 1, brace < 0 ? line.length() : brace);
            if (brace >= 0 && tag.contains(":") && captions.getGroupId() == 1) {
                item.setDisplayText(tag.split(":")[0]);
                item.setAudioFile(tag.substring(tag.indexOf(":") + 1));
            } else {
                item.setAudioFile(tag);
            }
            // The text in braces becomes the speaker text; without braces, everything after the
            // first ] is used.
            item.setSpeaker(brace >= 0 ? line.substring(brace + 1).replace("}", "") : line.substring(line.indexOf("]") + 1));
            items.add(item);
            // Keeps selected the same length as the captions, one flag per item.
            selected.add(false);
        }
        captions.setItems(items);
    }

    /**
     * Each colon-separated part first multiplies the running total by 60: 00:01:02.5 gives
     * (0·60+1)·60+2.5 = 62.5 s, so 62500 ms. mm:ss and bare seconds work as well.
     */
    private static long milliseconds(String time) {
        String[] parts = time.trim().split(":");
        double seconds = 0;
        for (String part : parts) {
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        return Math.round(seconds * 1000);
    }

    private String lineName(int position) {
        // Names a line's recording and its score row as the video name without .mp4, then _, then
        // the caption index.
        return video.getFilePath().replace(".mp4", "") + "_" + position;
    }

    private boolean isMine(int position) {
        return role == null || role.equals(captions.getItems().get(position).getDisplayText());
    }

    /** While the video plays: marks each line as it comes, and stops at the user's. */
    private void follow() {
        if (!playing || reading) {
            return;
        }
        // Only the next caption is tested on each tick, so captions must be in start-time order,
        // and at most one is reached per tick.
        int next = current + 1;
        if (next < captions.getItems().size() && videoPlayer.getCurrentPosition() >= captions.getItems().get(next).getStartTime()) {
            mark(next);
            if (isMine(next)) {
                // Pausing stops the video from playing the user's line. reading then holds off
                // further ticks until goOn.
                videoPlayer.pause();
                read(next);
                return;
            }
        }
        // The return after read leaves no tick queued, so only goOn or start restarts the polling.
        handler.postDelayed(tick, 100);
    }

    private void mark(int position) {
        current = position;
        for (int i = 0; i < selected.size(); i++) {
            selected.set(i, i == position);
        }
        adapter.notifyDataSetChanged();
        if (position >= 0) {
            listView.setSelection(position);
        }
    }

    private void read(final int position) {
        reading = true;
        final SubTitleItem line = captions.getItems().get(position);
        actionView.setText(R.string.ienglish_role_done);
        stateView.setText("请读：" + line.getAudioFile());
        evaluator.setParameter("language", "en_us");
        evaluator.setParameter("category", "read_sentence");
        evaluator.setParameter("text_encoding", "utf-8");
        evaluator.setParameter("vad_bos", "5000");
        evaluator.setParameter("vad_eos", "2000");
        // The line's own length and two seconds more.
        evaluator.setParameter("speech_timeout", String.valueOf(line.getEndTime() - line.getStartTime() + 2000));
        evaluator.setParameter("result_level", "complete");
        // The user's audio is saved to the latest-record path of this line, the same path the
        // score tap plays back.
        evaluator.setParameter("ise_audio_path", records.getLatestRecord(lineName(position)));
        evaluator.startEvaluating(line.getAudioFile(), null, new EvaluatorListener() {
            @Override
            public void onResult(EvaluatorResult evaluatorResult, boolean isLast) {
                // Only the final result is scored.
                if (!isLast) {
                    return;
                }
                Result result = new XmlResultParser().parse(evaluatorResult.getResultString());
                if (result == null || result.is_rejected) {
                    showMessage("检测到无音量或音量小");
                } else {
                    // total_score is multiplied by 20, so 4.5 becomes 90; extractScores gives the
                    // two mark strings that scored stores.
                    scored(position, (int) (result.total_score * 20), SpeechBaseFragment.extractScores(result.sentences));
                }
                // Both a result and an error resume the video unless play was stopped meanwhile.
                goOn(line);
            }

            @Override
            public void onError(SpeechError speechError) {
                showMessage("出错了，" + speechError.getErrorDescription());
                goOn(line);
            }

            @Override
            public void onBeginOfSpeech() {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            }

            @Override
            public void onVolumeChanged(int volume, byte[] data) {
            }
        });
    }

    private void scored(int position, int score, String[] marks) {
        SubTitleItem line = captions.getItems().get(position);
        // The list always shows the latest reading; only the database keeps the best.
        line.setScore(score);
        line.setPointCnt(marks[0]);
        line.setPoint(marks[1]);
        line.setStyledText(ContentOverlay.highlight(line.getAudioFile(), marks));
        try {
            TalkScore best = dbHelper.findFirst(Selector.from(TalkScore.class).where("bookId", "==", bookId).and("testId", "==", lineName(position)));
            // A reading replaces the stored one only when it is strictly higher, so a tie keeps
            // the earlier recording.
            if (best == null || score > best.getScore()) {
                if (best == null) {
                    best = new TalkScore();
                    best.setBookId(bookId);
                    best.setTestId(lineName(position));
                }
                best.setContent(line.getAudioFile());
                best.setScore(score);
                best.setPointCnt(marks[0]);
                best.setPoint(marks[1]);
                best.setRecordFile(records.keepBest(lineName(position)));
                dbHelper.saveOrUpdate(best);
            }
        } catch (DbException e) {
            // A database failure loses only the stored best; the on-screen score stays set.
            showMessage("成绩保存失败");
        }
        adapter.notifyDataSetChanged();
    }

    /** The video goes on from the end of the line just read. */
    private void goOn(SubTitleItem line) {
        reading = false;
        // If stop or finish came while the service was scoring, the video stays paused.
        if (isFinishing() || !playing) {
            return;
        }
        actionView.setText(R.string.ienglish_role_stop);
        stateView.setText("你的角色：" + (role == null ? "全部角色" : role));
        // Resumes at the line's end, skipping the original audio of the line just read.
        videoPlayer.seekTo((int) line.getEndTime());
        videoPlayer.start();
        handler.postDelayed(tick, 100);
    }

    private void start() {
        // Clears every highlight and sets current to -1, so follow begins with caption 0.
        mark(-1);
        playing = true;
        actionView.setText(R.string.ienglish_role_stop);
        videoPlayer.seekTo(0);
        videoPlayer.start();
        handler.post(tick);
    }

    private void stop() {
        playing = false;
        // Removing the tick ends the polling, and cancelling drops a reading in progress.
        handler.removeCallbacks(tick);
        if (reading) {
            reading = false;
            evaluator.cancel();
        }
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
        }
        actionView.setText(R.string.ienglish_role_start);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A completion during a reading is ignored, since goOn restarts the video after it.
        if (playing && !reading) {
            stop();
            stateView.setText(R.string.ienglish_role_finished);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.llLeft) {
            finish();
        } else if (id == R.id.role_talk_start) {
            // During a reading, the button ends it early. Otherwise it stops or starts play, and
            // starts only when the video prepared.
            if (reading) {
                evaluator.stopEvaluating();
            } else if (playing) {
                stop();
            } else if (videoPlayer != null) {
                start();
            }
        } else if (id == R.id.role_talk_best) {
            // Stopped first, so play and reading do not go on behind the best-score screen.
            stop();
            Intent intent = new Intent(this, RoleTalkBestScoreActivity.class);
            intent.putExtra("bookId", bookId);
            intent.putExtra("classFilePath", classFilePath);
            intent.putExtra("moduleName", video.getLabel());
            startActivity(intent);
        }
    }

    private void playRecord(String path) {
        // Only one recording plays at a time; a new tap ends the one before.
        if (recordPlayer != null) {
            recordPlayer.release();
        }
        File file = new File(path);
        if (!file.isFile()) {
            showMessage("文件未找到");
            return;
        }
        // The whole file is loaded into memory and played as raw 16 kHz 16-bit mono PCM.
        byte[] data = new byte[(int) file.length()];
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                in.read(data);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            showMessage("文件未找到");
            return;
        }
        AudioParams params = new AudioParams();
        params.sampleRate = 16000;
        params.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        params.channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        // No handler is given, so this player's state changes go unreported.
        recordPlayer = new SpeechPlayer(null);
        recordPlayer.setAudioParams(params);
        recordPlayer.setAudioData(data);
        recordPlayer.prepare();
        recordPlayer.play();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (videoPlayer != null) {
            // The surface can arrive after onCreate, so the display is attached here and detached
            // when the surface goes.
            videoPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (videoPlayer != null) {
            videoPlayer.setDisplay(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops play and any reading.
        if (playing) {
            stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (videoPlayer != null) {
            videoPlayer.release();
        }
        if (evaluator != null) {
            evaluator.destroy();
        }
        if (recordPlayer != null) {
            recordPlayer.release();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
        // Another role screen may have replaced instance by now; only this screen's own references
        // are cleared.
        if (instance == this) {
            instance = null;
            scoreCallback = null;
        }
    }

    @Override
    public void onUpgrade(DbAccess db, int oldVersion, int newVersion) {
    }
}
