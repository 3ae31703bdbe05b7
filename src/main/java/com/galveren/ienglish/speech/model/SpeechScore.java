package com.galveren.ienglish.speech.model;

import java.io.Serializable;

/**
 * A sentence's best reading in a speech test: its text, its score (0-100), the words read with
 * their scores (comma lists, as SpeechBaseFragment.extractScores gives them) and the name of its
 * recording in the test's record folder.
 */
public class SpeechScore implements Serializable {

    private String content;
    private int score = -1;
    private String words;
    private String points;
    private String recordFile;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getWords() {
        return words;
    }

    public void setWords(String words) {
        this.words = words;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public String getRecordFile() {
        return recordFile;
    }

    public void setRecordFile(String recordFile) {
        this.recordFile = recordFile;
    }
}
