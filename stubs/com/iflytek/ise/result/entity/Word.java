/*
 * Replacement for the speech scoring service's result parser classes (see Result): one word of a
 * sentence, or a silence ("sil", "fil").
 */
package com.iflytek.ise.result.entity;

public class Word {

    public String content;
    /** 0-5 for English. */
    public float total_score;
}
