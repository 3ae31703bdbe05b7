/*
 * Replacement for the speech scoring service's result parser classes (see Result): one sentence of
 * a reading.
 */
package com.iflytek.ise.result.entity;

import java.util.ArrayList;

public class Sentence {

    public String content;
    /** The words read, leaving out the silences ("sil", "fil") that words also lists. */
    public int word_count;
    public float total_score;
    public ArrayList<Word> words = new ArrayList<>();
}
