/*
 * Holds a page's scoring summary, meaning a count and an integer average, plus one Detail per
 * exercise with its text, audio name and sub-scores; both classes are Serializable so the whole
 * tree can be serialized.
 */
package com.example.evaluation.model;

import java.io.Serializable;

public class EvaluationBody implements Serializable {

    public String book_id;
    public String page_id;
    public int experience_count;
    public int avg_score;
    public String engineType;

    /**
     * Null until assigned; every element type must stay Serializable for the body to serialize.
     */
    public Detail[] detail;

    public static class Detail implements Serializable{

        public String text;
        public int exercise_id;
        public String mp3name;
        public int score;
        public int pron;
        public int integrity;
        public int fluency;
        public String engine_used;

    }
}
