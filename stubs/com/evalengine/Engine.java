/*
 * Part of the stand-in for the speech scoring services (see Scorer): the session logic both
 * engines share. A session starts with the sentence and the WAV file being recorded; stop() scores
 * the finished file off the calling thread (a score still on its way is delivered even after a new
 * session started), cancel() drops the session and release() every pending score.
 */
package com.evalengine;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class Engine {

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    final Handler handler = new Handler(Looper.myLooper());
    EngineListener listener;
    private String pronKey;
    private String wordKey;
    private String text;
    private File wav;
    private int session;
    private boolean released;

    /** pronKey and wordKey: the engine's names for the pronunciation score and a word's text. */
    void init(EngineListener listener, String pronKey, String wordKey) {
        this.listener = listener;
        this.pronKey = pronKey;
        this.wordKey = wordKey;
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

    /** The score in the service's result shape. */
    private String toJson(Scorer s) {
        JsonObject result = new JsonObject();
        result.addProperty("overall", s.overall);
        result.addProperty("integrity", s.integrity);
        result.addProperty(pronKey, s.pron);
        JsonObject fluency = new JsonObject();
        fluency.addProperty("overall", s.fluency);
        result.add("fluency", fluency);
        JsonArray details = new JsonArray();
        for (int i = 0; i < s.words.size(); i++) {
            JsonObject word = new JsonObject();
            word.addProperty(wordKey, s.words.get(i));
            word.addProperty("score", s.wordScores.get(i));
            details.add(word);
        }
        result.add("details", details);
        JsonObject root = new JsonObject();
        root.add("result", result);
        return root.toString();
    }
}
