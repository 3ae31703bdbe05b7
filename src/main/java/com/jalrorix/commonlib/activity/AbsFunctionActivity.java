package com.jalrorix.commonlib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.evalengine.CsEngine;
import com.evalengine.EngineListener;
import com.evalengine.SingEngine;
import com.jalrorix.commonlib.model.ChiShengPhrasesResult;
import com.jalrorix.commonlib.model.EvalResult;
import com.jalrorix.commonlib.model.XSResult;
import com.jalrorix.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * A screen that records speech and has it scored: the online engine ("online_cs") or the offline
 * one (any other type). The recording is made here (see {@link WavRecorder}); the engine scores the
 * finished WAV against the sentence read.
 * <p>
 * Two ways to use it: the evaluation screen drives init/start/stop of each engine itself and
 * overrides the handle and on...Init hooks; a web page goes through
 * {@link #initEngineNoUI}, {@link #startEngine}, {@link #stopEngine} and {@link #cancelEngine}
 * and hears back through an {@link AiEngineCallback}.
 */
public abstract class AbsFunctionActivity extends BaseActivity {

    /** What a web page hears of its scoring. */
    public interface AiEngineCallback {
        void onEngineInit(boolean success);

        /** The loudness of the recording, 0 to 100. */
        void onVolumeChanged2(int volume);

        void onEvalResult(EvalResult response);

        void onCanceled();
    }

    /** Recordings longer than this time out. */
    static final long MAX_RECORD_MILLIS = 60 * 1000;

    /** The online engine, once made. */
    protected CsEngine engineSingleton;
    /** The offline engine, once made. */
    protected SingEngine singEngine;

    private WavRecorder recorder;
    private String recordPath;

    private AiEngineCallback aiEngineCallback;
    private String webEngineType;
    private String webCoreType;
    private String webUserId;

    @Override
    protected void onDestroy() {
        stopRecording();
        if (engineSingleton != null) {
            engineSingleton.release();
            engineSingleton = null;
        }
        if (singEngine != null) {
            singEngine.release();
            singEngine = null;
        }
        super.onDestroy();
    }

    // ---- the online engine

    protected void initCSEngine() {
        if (engineSingleton != null) {
            onCSEngineInitSuccess();
            return;
        }
        engineSingleton = new CsEngine(this, new Listener(true));
    }

    /**
     * Records the sentence read into recordPath (a WAV file) for the online engine.
     *
     * @param coreType what is read: "word", "sentence" or "phrases"
     */
    protected void startCSEngine(String text, int mode, String coreType, String recordPath) {
        if (engineSingleton == null) {
            handleEngineError("引擎未初始化");
            return;
        }
        if (startRecording(recordPath)) {
            engineSingleton.start(text, new File(recordPath));
        }
    }

    /** Ends the recording and has it scored. */
    protected void stopCSEngine() {
        stopRecording();
        if (engineSingleton != null) {
            engineSingleton.stop();
        }
    }

    // ---- the offline engine

    protected void initSingEngine(String engineType) {
        if (singEngine != null) {
            singEngine.release();
        }
        singEngine = new SingEngine(this, engineType, new Listener(false));
    }

    /** Records the sentence read into recordPath (a WAV file) for the offline engine. */
    protected void startSingEngine(String text, int mode, String coreType, String recordPath, String userId) {
        if (singEngine == null) {
            handleEngineError("引擎未初始化");
            return;
        }
        if (startRecording(recordPath)) {
            singEngine.start(text, new File(recordPath));
        }
    }

    protected void stopSingEngine() {
        stopRecording();
        if (singEngine != null) {
            singEngine.stop();
        }
    }

    // ---- what the engines tell; a web page's callback hears it unless a screen handles it

    protected void onCSEngineInitSuccess() {
        if (aiEngineCallback != null) aiEngineCallback.onEngineInit(true);
    }

    protected void onCSEngineInitError() {
        if (aiEngineCallback != null) aiEngineCallback.onEngineInit(false);
    }

    protected void onSingEngineInitSuccess() {
        if (aiEngineCallback != null) aiEngineCallback.onEngineInit(true);
    }

    protected void onSingEngineInitError() {
        if (aiEngineCallback != null) aiEngineCallback.onEngineInit(false);
    }

    /** The loudness of the recording, 0 to 100, about ten times a second. */
    protected void handleEngineVolume(int volume) {
        if (aiEngineCallback != null) aiEngineCallback.onVolumeChanged2(volume);
    }

    /** The score (JSON text) of a stopped recording. */
    protected void handleEngineStop(Object result) {
        if (aiEngineCallback != null) {
            aiEngineCallback.onEvalResult(toEvalResult(String.valueOf(result)));
        }
    }

    protected void handleEngineError(String err) {
        toast("评测失败：" + err);
    }

    /** A recording reached {@link #MAX_RECORD_MILLIS} and was dropped (a web page hears it as canceled). */
    protected void handleEngineTimeout() {
    }

    // ---- for web pages

    /** Gets an engine ready for a web page; the callback hears whether it is. */
    public void initEngineNoUI(String coreType, String engineType, String userId, AiEngineCallback callback) {
        aiEngineCallback = callback;
        webCoreType = coreType;
        webEngineType = engineType;
        webUserId = userId;
        if ("online_cs".equals(engineType)) {
            initCSEngine();
        } else {
            initSingEngine(engineType);
        }
    }

    /** Starts recording the text for the web page's engine. */
    public void startEngine(String content) {
        String path = new File(getCacheDir(), "eval_" + System.currentTimeMillis() + ".wav").getAbsolutePath();
        if ("online_cs".equals(webEngineType)) {
            startCSEngine(content, 0, webCoreType, path);
        } else {
            startSingEngine(content, 0, webCoreType, path, webUserId);
        }
    }

    /** Ends the recording and has it scored. */
    public void stopEngine() {
        if ("online_cs".equals(webEngineType)) {
            stopCSEngine();
        } else {
            stopSingEngine();
        }
    }

    /** Drops the recording without a score. */
    public void cancelEngine() {
        if ("online_cs".equals(webEngineType)) {
            if (engineSingleton != null) engineSingleton.cancel();
        } else if (singEngine != null) {
            singEngine.cancel();
        }
    }

    /** Turns either engine's JSON score into what a web page gets. */
    EvalResult toEvalResult(String json) {
        EvalResult result = new EvalResult();
        result.localpath = recordPath;
        result.detail = new ArrayList<>();
        if ("online_cs".equals(webEngineType)) {
            ChiShengPhrasesResult cs = CommonUtils.parseJson(json, ChiShengPhrasesResult.class);
            if (cs != null && cs.result != null) {
                result.score = (float) cs.result.overall;
                result.pron = (float) cs.result.pron;
                result.integrity = (float) cs.result.integrity;
                result.fluency = cs.result.fluency == null ? 0 : (float) cs.result.fluency.overall;
                if (cs.result.details != null) {
                    for (ChiShengPhrasesResult.DetailsBean d : cs.result.details) {
                        result.detail.add(detail(d.word, (int) d.score));
                    }
                }
            }
        } else {
            XSResult xs = CommonUtils.parseJson(json, XSResult.class);
            if (xs != null && xs.getResult() != null) {
                XSResult.ResultBean r = xs.getResult();
                result.score = r.getOverall();
                result.pron = r.getAccuracy();
                result.integrity = r.getIntegrity();
                result.fluency = r.getFluency() == null ? 0 : r.getFluency().getOverall();
                if (r.getDetails() != null) {
                    for (XSResult.ResultBean.DetailsBean d : r.getDetails()) {
                        result.detail.add(detail(d.getCharX(), d.getScore()));
                    }
                }
            }
        }
        return result;
    }

    private static EvalResult.Detail detail(String word, int score) {
        EvalResult.Detail detail = new EvalResult.Detail();
        detail.word = word;
        detail.score = String.valueOf(score);
        return detail;
    }

    /** Says a permission is missing; "去设置" opens the app's settings, the other button closes it (or the screen). */
    public void showPermissionDialog(String message, final boolean finishOnCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishOnCancel) {
                            finish();
                        }
                    }
                })
                .show();
    }

    // ---- recording

    private boolean startRecording(String path) {
        stopRecording();
        recordPath = path;
        recorder = new WavRecorder(new File(path), MAX_RECORD_MILLIS, new WavRecorder.Listener() {
            @Override
            public void onVolume(int volume) {
                handleEngineVolume(volume);
            }

            @Override
            public void onTimeout() {
                stopRecording();
                if (engineSingleton != null) engineSingleton.cancel();
                if (singEngine != null) singEngine.cancel();
                handleEngineTimeout();
            }
        });
        if (!recorder.start()) {
            recorder = null;
            handleEngineError("无法录音，请检查录音权限");
            return false;
        }
        return true;
    }

    private void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }
    }

    /** Passes what an engine says on to the hooks. */
    private class Listener implements EngineListener {
        private final boolean online;

        Listener(boolean online) {
            this.online = online;
        }

        @Override
        public void onInit(boolean success) {
            if (online) {
                if (success) onCSEngineInitSuccess(); else onCSEngineInitError();
            } else {
                if (success) onSingEngineInitSuccess(); else onSingEngineInitError();
            }
        }

        @Override
        public void onResult(String json) {
            handleEngineStop(json);
        }

        @Override
        public void onError(String message) {
            handleEngineError(message);
        }

        @Override
        public void onCancel() {
            stopRecording();
            if (aiEngineCallback != null) aiEngineCallback.onCanceled();
        }
    }
}
