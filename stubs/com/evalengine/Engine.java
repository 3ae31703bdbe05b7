/*
 * Part of the stand-in for the speech scoring services (see Scorer): the session logic both
 * engines share. A session starts with the sentence and the WAV file being recorded; stop() scores
 * the finished file off the calling thread (a score still on its way is delivered even after a new
 * session started), cancel() drops the session and release() every pending score.
 */
package com.evalengine;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class Engine {

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    final Handler handler = new Handler(Looper.myLooper());
    EngineListener listener;
    private String text;
    private File wav;
    private int session;
    private boolean released;

    void init(EngineListener listener) {
        this.listener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Engine.this.listener.onInit(!released && available());
            }
        });
    }

    public void start(String text, File wav) {
        this.text = text;
        this.wav = wav;
    }

    public void stop() {
        if (text == null) {
            return;
        }
        final int id = session;
        final String sentence = text;
        final File file = wav;
        text = null;
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                String json = null;
                String error = null;
                if (!available()) {
                    error = "无法连接评测服务";
                } else {
                    try {
                        json = toJson(Scorer.score(sentence, file));
                    } catch (IOException e) {
                        error = "录音文件无法读取: " + e.getMessage();
                    }
                }
                final String result = json;
                final String message = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (released || id != session) {
                            return;
                        }
                        if (result != null) {
                            listener.onResult(result);
                        } else {
                            listener.onError(message);
                        }
                    }
                });
            }
        });
    }

    public void cancel() {
        if (text == null) {
            return;
        }
        text = null;
        session++;
        listener.onCancel();
    }

    public void release() {
        released = true;
        text = null;
        session++;
    }

    /** Whether the engine can score now. */
    boolean available() {
        return true;
    }

    abstract String toJson(Scorer s);
}
