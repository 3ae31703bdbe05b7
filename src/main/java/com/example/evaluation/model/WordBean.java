package com.example.evaluation.model;

/**
 * One scored word of a sentence, as the engine split it.
 */
public class WordBean {

    private String word;
    private int score;

    public WordBean(String word, int score) {
        this.word = word;
        this.score = score;
    }

    public String getWord() {
        return word;
    }

    public int getScore() {
        return score;
    }
}
