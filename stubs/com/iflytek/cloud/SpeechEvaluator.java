/*
 * Stand-in for the speech scoring service (com.iflytek.cloud.SpeechEvaluator), which can't be had
 * here. It records nothing of its own: a session starts with the text to read, ends at
 * stopEvaluating() or when "speech_timeout" runs out, and then hands the listener a result in the
 * service's XML form built from that text. The recording is the raw 16 kHz 16-bit mono PCM file
 * that the service would have written at "ise_audio_path"; whoever stands in for the microphone
 * puts it there. The text's words are laid over the voiced stretch of that file in proportion to
 * their length, and each word scores 0-5 by how much of its stretch is voiced; it judges no
 * pronunciation. A file without voice gives a rejected result, no file at all error 11401.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeechEvaluator {

    /** Nothing was recorded. */
    public static final int ERROR_NO_AUDIO = 11401;

    /** 20 ms of 16 kHz audio. */
    private static final int FRAME = 320;
    /** A frame's RMS above this (of 32767) counts as voiced. */
    private static final int VOICE_LEVEL = 500;
    private static final Pattern WORD = Pattern.compile("[A-Za-z0-9']+|\\p{IsHan}");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private EvaluatorListener listener;
    private String text;
    private int session;
    private boolean evaluating;

    private SpeechEvaluator() {
    }

    /** initListener: the service's init callback; the stand-in is ready at once and calls none. */
    public static SpeechEvaluator createEvaluator(Context context, Object initListener) {
        return new SpeechEvaluator();
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    /**
     * Unlike the service, which records from the microphone and reports its volume while it does,
     * this never calls onVolumeChanged or onEvent; the listener gets only onBeginOfSpeech here and
     * then the end and result from finish.
     */
    public void startEvaluating(String text, String params, EvaluatorListener listener) {
        cancel();
        this.text = text;
        this.listener = listener;
        evaluating = true;
        final int id = session;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (id == session && evaluating) {
                    SpeechEvaluator.this.listener.onBeginOfSpeech();
                }
            }
        });
        long timeout = number(this.params.get("speech_timeout"));
        if (timeout > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish(id);
                }
            }, timeout);
        }
    }

    public void stopEvaluating() {
        finish(session);
    }

    public boolean isEvaluating() {
        return evaluating;
    }

    public void cancel() {
        evaluating = false;
        session++;
    }

    public boolean destroy() {
        cancel();
        return true;
    }

    private void finish(final int id) {
        if (id != session || !evaluating) {
            return;
        }
        evaluating = false;
        final EvaluatorListener target = listener;
        target.onEndOfSpeech();
        String path = params.get("ise_audio_path");
        final File audio = path == null ? null : new File(path);
        final String sentence = text;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (id != session) {
                    return;
                }
                if (audio == null || !audio.isFile()) {
                    target.onError(new SpeechError(ERROR_NO_AUDIO, "没有录到声音"));
                    return;
                }
                try {
                    target.onResult(new EvaluatorResult(score(sentence, voicedFrames(audio))), true);
                } catch (IOException e) {
                    target.onError(new SpeechError(ERROR_NO_AUDIO, "录音无法读取"));
                }
            }
        });
    }

    private static long number(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean[] voicedFrames(File pcm) throws IOException {
        byte[] data = new byte[(int) pcm.length()];
        FileInputStream in = new FileInputStream(pcm);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        int samples = data.length / 2;
        boolean[] voiced = new boolean[samples / FRAME];
        for (int f = 0; f < voiced.length; f++) {
            double sum = 0;
            for (int i = f * FRAME; i < (f + 1) * FRAME; i++) {
                int sample = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
                sum += (double) sample * sample;
            }
            voiced[f] = Math.sqrt(sum / FRAME) > VOICE_LEVEL;
        }
        return voiced;
    }

    /** The result of reading text over the frames, in the service's read_sentence form. */
    static String score(String text, boolean[] voiced) {
        List<List<String>> sentences = new ArrayList<>();
        List<String> contents = new ArrayList<>();
        int totalChars = 0;
        for (String part : (text == null ? "" : text.trim()).split("(?<=[.!?])\\s+")) {
            List<String> words = new ArrayList<>();
            Matcher m = WORD.matcher(part);
            while (m.find()) {
                words.add(m.group());
                totalChars += m.group().length();
            }
            if (!words.isEmpty()) {
                sentences.add(words);
                contents.add(part);
            }
        }
        int first = -1;
        int last = -1;
        for (int i = 0; i < voiced.length; i++) {
            if (voiced[i]) {
                if (first < 0) first = i;
                last = i;
            }
        }
        boolean rejected = first < 0;
        int span = rejected ? 0 : last - first + 1;
        StringBuilder body = new StringBuilder();
        float total = 0;
        int wordCount = 0;
        int pos = 0;
        for (int s = 0; s < sentences.size(); s++) {
            StringBuilder words = new StringBuilder();
            float sentenceTotal = 0;
            int sentenceBeg = rejected ? 0 : first + span * pos / Math.max(1, totalChars);
            int index = 0;
            for (String w : sentences.get(s)) {
                float score = 0;
                int from = 0;
                int to = 0;
                if (!rejected) {
                    from = first + span * pos / totalChars;
                    pos += w.length();
                    to = Math.max(from + 1, first + span * pos / totalChars);
                    int v = 0;
                    for (int i = from; i < to && i < voiced.length; i++) {
                        if (voiced[i]) v++;
                    }
                    // A word whose stretch is at least 60% voiced gets the full 5; for example, 3
                    // voiced frames of 5 give 5 * 3 / 5 / 0.6 = 5.0, and 2 of 5 give about 3.3.
                    // The service instead scores how each word is pronounced.
                    score = Math.min(5f, 5f * v / (to - from) / 0.6f);
                }
                words.append(word(w, index++, wordCount, from, to, score));
                sentenceTotal += score;
                total += score;
                wordCount++;
            }
            int n = sentences.get(s).size();
            body.append("<sentence beg_pos=\"").append(2 * sentenceBeg).append("\" content=\"").append(escape(contents.get(s)))
                    .append("\" index=\"").append(s).append("\" total_score=\"").append(format(sentenceTotal / n))
                    .append("\" word_count=\"").append(n).append("\">")
                    .append(s == 0 ? silence(0, rejected ? 0 : first) : "")
                    .append(words)
                    .append(s == sentences.size() - 1 ? silence(rejected ? 0 : last + 1, voiced.length) : "")
                    .append("</sentence>");
        }
        // The result is always English sentence reading, whatever language or category was set
        // with setParameter, unlike the service, which follows those parameters.
        return "<?xml version=\"1.0\" ?><xml_result><read_sentence lan=\"en\" type=\"study\"><rec_paper>"
                + "<read_chapter content=\"" + escape(text == null ? "" : text) + "\" except_info=\"" + (rejected ? "28673" : "0")
                + "\" is_rejected=\"" + rejected + "\" total_score=\"" + format(wordCount == 0 ? 0 : total / wordCount)
                + "\" word_count=\"" + wordCount + "\">" + body + "</read_chapter></rec_paper></read_sentence></xml_result>";
    }

    private static String word(String content, int index, int globalIndex, int from, int to, float score) {
        return "<word beg_pos=\"" + 2 * from + "\" content=\"" + escape(content) + "\" end_pos=\"" + 2 * to
                + "\" global_index=\"" + globalIndex + "\" index=\"" + index + "\" total_score=\"" + format(score) + "\"/>";
    }

    private static String silence(int from, int to) {
        return to > from ? "<word beg_pos=\"" + 2 * from + "\" content=\"sil\" end_pos=\"" + 2 * to + "\"/>" : "";
    }

    private static String format(float score) {
        return String.format(Locale.US, "%.1f", score);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
