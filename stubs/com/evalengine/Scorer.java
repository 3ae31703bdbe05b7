/*
 * Part of the stand-in for the speech scoring services (the online "cs" engine and the offline
 * "xs" engine), which can't be had here. Scores a recorded WAV against the sentence that was read:
 * the sentence's words are laid over the voiced stretch of the recording in proportion to their
 * length, and each word scores by how much of its stretch is voiced. It judges no pronunciation.
 */
package com.evalengine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Scorer {

    /** A frame's RMS above this (of 32767) counts as voiced. */
    static final int VOICE_LEVEL = 500;

    final List<String> words = new ArrayList<>();
    final List<Integer> wordScores = new ArrayList<>();
    int overall;
    int integrity;
    int fluency;
    int pron;

    private Scorer() {
    }

    static Scorer score(String text, File wav) throws IOException {
        Scorer s = new Scorer();
        Matcher m = Pattern.compile("[A-Za-z0-9']+|\\p{IsHan}").matcher(text == null ? "" : text);
        while (m.find()) {
            s.words.add(m.group());
        }
        if (s.words.isEmpty()) {
            s.words.add(text == null ? "" : text.trim());
        }
        boolean[] voiced = voicedFrames(wav);
        int first = -1;
        int last = -1;
        int voicedCount = 0;
        for (int i = 0; i < voiced.length; i++) {
            if (voiced[i]) {
                if (first < 0) first = i;
                last = i;
                voicedCount++;
            }
        }
        int totalChars = 0;
        for (String w : s.words) {
            totalChars += Math.max(1, w.length());
        }
        int span = first < 0 ? 0 : last - first + 1;
        int good = 0;
        int sum = 0;
        int pos = 0;
        for (String w : s.words) {
            int score = 0;
            if (span > 0) {
                int from = first + span * pos / totalChars;
                pos += Math.max(1, w.length());
                int to = Math.max(from + 1, first + span * pos / totalChars);
                int v = 0;
                for (int i = from; i < to; i++) {
                    if (voiced[i]) v++;
                }
                score = Math.min(100, Math.round(100f * v / (to - from) / 0.6f));
            }
            s.wordScores.add(score);
            sum += score;
            if (score >= 60) good++;
        }
        s.pron = sum / s.words.size();
        s.integrity = 100 * good / s.words.size();
        s.fluency = span == 0 ? 0 : Math.min(100, Math.round(100f * voicedCount / span / 0.7f));
        s.overall = (2 * s.pron + s.fluency + s.integrity) / 4;
        return s;
    }

    /** 20 ms frames of a 16-bit PCM WAV, each marked voiced or not. */
    private static boolean[] voicedFrames(File wav) throws IOException {
        byte[] data = readAll(wav);
        if (data.length < 44) {
            return new boolean[0];
        }
        int sampleRate = (data[24] & 0xff) | (data[25] & 0xff) << 8 | (data[26] & 0xff) << 16 | (data[27] & 0xff) << 24;
        int channels = Math.max(1, (data[22] & 0xff) | (data[23] & 0xff) << 8);
        int frameSamples = Math.max(1, sampleRate / 50) * channels;
        int samples = (data.length - 44) / 2;
        boolean[] frames = new boolean[samples / frameSamples];
        for (int f = 0; f < frames.length; f++) {
            double sq = 0;
            for (int i = 0; i < frameSamples; i++) {
                int at = 44 + 2 * (f * frameSamples + i);
                short sample = (short) ((data[at] & 0xff) | data[at + 1] << 8);
                sq += (double) sample * sample;
            }
            frames[f] = Math.sqrt(sq / frameSamples) > VOICE_LEVEL;
        }
        return frames;
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
