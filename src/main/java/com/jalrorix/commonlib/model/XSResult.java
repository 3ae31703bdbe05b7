/*
 * Holds the offline engine's score as Gson reads it from JSON: the private fields are filled by
 * name, and the getters only read them. A key that is missing leaves an int at 0 and an object or
 * list at null, so callers check the fluency and details for null.
 */
package com.jalrorix.commonlib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The offline engine's score of a read sentence (JSON): scores from 0 to 100 for the whole
 * sentence, its integrity, fluency and accuracy, and one per word ("char").
 */
public class XSResult {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private int overall;
        private int integrity;
        private int accuracy;
        private FluencyBean fluency;
        private List<DetailsBean> details;

        public int getOverall() {
            return overall;
        }

        public int getIntegrity() {
            return integrity;
        }

        public int getAccuracy() {
            return accuracy;
        }

        public FluencyBean getFluency() {
            return fluency;
        }

        public List<DetailsBean> getDetails() {
            return details;
        }

        public static class FluencyBean {
            private int overall;

            public int getOverall() {
                return overall;
            }
        }

        public static class DetailsBean {
            /**
             * The JSON key "char" is a Java keyword, so it is mapped onto charX.
             */
            @SerializedName("char")
            private String charX;
            private int score;

            public String getCharX() {
                return charX;
            }

            public int getScore() {
                return score;
            }
        }
    }
}
