/*
 * Shows the best speaking scores passed in by the launching intent and plays back whichever
 * recording the user picks from the list. The custom score layout reports a pick through
 * onRecordSelected, which runs playRecord: it releases any earlier player, reads the whole
 * recording file into memory and hands the bytes to a new SpeechPlayer with fixed audio
 * parameters. The player posts its state changes to a Handler, and onPlayStateChanged clears the
 * playing flag when playback stops or is uninitialised. playRecord and onDestroy both lock on the
 * activity, so teardown cannot interleave with building a new player.
 */
package com.galveren.ienglish.speech.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.galveren.flippedjxb.utils.FlippedjxbUtils;
import com.galveren.flippedjxb.utils.SDKAppManager;
import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.audio.AudioParams;
import com.galveren.ienglish.speech.audio.SpeechPlayer;
import com.galveren.ienglish.speech.config.SpeechConfig;
import com.galveren.ienglish.speech.model.SpeechScore;
import com.galveren.ienglish.speech.view.SpeechBestScoreLl;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class SpeechBestScoreActivity extends Activity implements View.OnClickListener, SpeechBestScoreLl.SpeechBestScoreListener {

    /**
     * Filled from the "speechBestScore" extra, which SpeechTestScoreActivity puts when it opens
     * this screen.
     */
    private ArrayList<SpeechScore> scores;
    private SpeechBestScoreLl scoreLayout;
    /**
     * Created on the first playback and reused by every later player, so all state messages reach
     * the same handleMessage.
     */
    private Handler handler;
    private SpeechPlayer player;
    private SpeechConfig config;
    /**
     * Set true just before play() and set false on stop, on uninit, on a missing file and in
     * onDestroy.
     */
    public boolean playing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKAppManager.getManager().addActivity(this);
        setContentView(R.layout.activity_ienglish_speech_bestscore);
        findViewById(R.id.btn_leftTop_back).setOnClickListener(this);
        scores = (ArrayList<SpeechScore>) getIntent().getSerializableExtra("speechBestScore");
        config = (SpeechConfig) getIntent().getSerializableExtra("speechConfig");
        scoreLayout = (SpeechBestScoreLl) findViewById(R.id.speech_score_ll);
        scoreLayout.setSpeechBestScoreListener(this);
        // The layout builds the rows from these scores and calls back onRecordSelected with a
        // recording file path.
        scoreLayout.setSpeechBestSores(scores);
        scoreLayout.setSpeechConfig(config);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // The back button is the only view given this listener in onCreate, so any click here
        // closes the screen.
        finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    protected void onDestroy() {
        // Uses the same monitor as the synchronized playRecord, so a player that is being built is
        // never released halfway.
        synchronized(this) {
            if(player != null) {
                try{
                    // A failing release is ignored; the reference is still cleared below, so a
                    // later playRecord starts from a fresh player.
                    player.release();
                } catch(Exception e) {
                }
                player = null;
            }
            playing = false;
        }
        super.onDestroy();
    }

    @Override
    public void onRecordSelected(String record) {
        playRecord(record);
    }

    /**
     * Synchronized so two quick selections cannot build two players at once; each call replaces
     * the previous player rather than queueing.
     */
    public synchronized void playRecord(String record) {
        try{
            // On the first call player is still null, and the empty catch absorbs the resulting
            // exception; on later calls this stops the previous recording.
            player.release();
        } catch(Exception e) {
        }
        if(handler == null) {
            // A Handler built with no arguments binds to the looper of the thread that first calls
            // playRecord, and every later player posts through it.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch(msg.what) {
                        // Only message code 16 is handled; it carries the new player state as a
                        // boxed int in msg.obj.
                        case 16:
                            onPlayStateChanged((int) msg.obj);
                            break;
                    }
                }
            };
        }
        player = new SpeechPlayer(handler);
        player.setAudioParams(createAudioParams());
        byte[] data = readFileBytes(record);
        player.setAudioData(data);
        // prepare runs even when the data is null; only the branch below decides whether playback
        // starts.
        player.prepare();
        // Null means the file could not be opened or read; a toast reports it and the playing flag
        // stays false.
        if(data != null) {
            startPlayback();
        } else {
            playing = false;
            FlippedjxbUtils.showToast(this, "文件未找到", 1000);
        }
    }

    public void startPlayback(){
        playing = true;
        player.play();
    }

    /**
     * 播放状态改变
     *
     * @param state 状态
     */
    public void onPlayStateChanged(int state) {
        // Maps states 0 to 4 to names; any other value leaves the name empty and the flag
        // untouched. Example: state 4 gives "MPS_STOP" and clears playing, while state 2 leaves
        // playing as startPlayback set it.
        String stateName = "";
        switch(state) {
            case 0:
                stateName = "MPS_UNINIT";
                break;
            case 1:
                stateName = "MPS_PREPARE";
                break;
            case 2:
                stateName = "MPS_PLAYING";
                break;
            case 3:
                stateName = "MPS_PAUSE";
                break;
            case 4:
                stateName = "MPS_STOP";
                break;
        }
        if(stateName.equals("MPS_STOP")) {
            playing = false;
        }else if (stateName.equals("MPS_UNINIT")){
            playing = false;
        }
    }


    /**
     * Every recording gets the same parameters; 0x3E80 is 16000 in decimal.
     */
    public AudioParams createAudioParams() {
        AudioParams par;
        par = new AudioParams();
        par.sampleRate = 0x3E80;
        par.channelConfig = 2;
        par.audioFormat = 2;
        return par;
    }

    /**
     * Returns the whole file as one array sized from file.length(), or null when the file cannot
     * be opened or read. Example: a 3200-byte file yields a 3200-byte array, while an empty file
     * yields a zero-length array rather than null, so playRecord still starts playback.
     */
    public byte[] readFileBytes(String filePath) {
        byte[] data = null;
        File file = new File(filePath);
        if(file != null) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
            } catch(FileNotFoundException ffe) {
                ffe.printStackTrace();
                return data;
            }
            if(in != null){
                data = new byte[(int)file.length()];
                try{
                    in.read(data);
                }catch(IOException re){
                    re.printStackTrace();
                    return null;
                } finally {
                    try {
                        in.close();
                    } catch (IOException ce) {
                        // nothing more to do if closing fails
                    }
                }
            }
        }
        return data;
    }

}
