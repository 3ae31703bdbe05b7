package com.jalrorix.commonlib.model;

import java.util.List;

/**
 * The online engine's score of a read sentence (JSON): scores from 0 to 100 for the whole
 * sentence, its fluency and pronunciation, and one per word.
 */
public class ChiShengPhrasesResult {
    public ResultBean result;

    public static class ResultBean {
        public double overall;
        public double integrity;
        public double pron;
        public FluencyBean fluency;
        public List<DetailsBean> details;
    }

    public static class FluencyBean {
        public double overall;
    }

    public static class DetailsBean {
        public String word;
        public double score;
    }
}
