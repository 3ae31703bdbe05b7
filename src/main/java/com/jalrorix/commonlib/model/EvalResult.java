/*
 * Score record for a posted audio file: overall pron, score, fluency and integrity, plus per-word
 * detail entries whose score is kept as a string. command defaults to "postaudioscore".
 */
package com.jalrorix.commonlib.model;

import java.util.List;

public class EvalResult {
    public String command = "postaudioscore";
    public String type;
    public String enginetype;
    public String url;
    public String localpath;
    public float pron;
    public float score;
    public float fluency;
    public float integrity;
    public String result_type;
    public List<Detail> detail;
    public String content;

    public static class Detail{
        public String score;
        public String word;
    }
}
