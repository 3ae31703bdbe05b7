package com.example.evaluation.model;

import java.util.List;

/**
 * A page's evaluation data as the server sends it: the user's purchase and trial state, the upload
 * credentials and the sentences to read.
 */
public class Exercise {

    private int error_code;
    private String error_desc;
    private UserinfoBean userinfo;
    private ParamsBean params;
    private List<ExercisesBean> exercises;

    public int getError_code() {
        return error_code;
    }

    public String getError_desc() {
        return error_desc;
    }

    public UserinfoBean getUserinfo() {
        return userinfo;
    }

    public ParamsBean getParams() {
        return params;
    }

    public List<ExercisesBean> getExercises() {
        return exercises;
    }

    public static class UserinfoBean {
        private int userid;
        private String product_id;
        /** Whether expert mode is bought. */
        private boolean isbuy;
        private String buy_url;
        /** The expert mode trials left. */
        private int experience_count;
        /** How many users have taken part. */
        private int join_count;
        /** "online_cs", "offline_xs" or "mix_xs". */
        private String enginetype;
        private String rule_url;

        public int getUserid() {
            return userid;
        }

        public String getProduct_id() {
            return product_id;
        }

        public boolean isbuy() {
            return isbuy;
        }

        public String getBuy_url() {
            return buy_url;
        }

        public int getExperience_count() {
            return experience_count;
        }

        public int getJoin_count() {
            return join_count;
        }

        public String getEnginetype() {
            return enginetype;
        }

        public String getRule_url() {
            return rule_url;
        }
    }

    /** The STS token for uploading the recordings. */
    public static class ParamsBean {
        private String endpoint;
        private String AccessKeyId;
        private String AccessKeySecret;
        private String SecurityToken;
        private String Expiration;
        private String bucketName;
        /** The prefix of the recordings' object keys. */
        private String objectKey;

        public String getEndpoint() {
            return endpoint;
        }

        public String getAccessKeyId() {
            return AccessKeyId;
        }

        public String getAccessKeySecret() {
            return AccessKeySecret;
        }

        public String getSecurityToken() {
            return SecurityToken;
        }

        public String getExpiration() {
            return Expiration;
        }

        public String getBucketName() {
            return bucketName;
        }

        public String getObjectKey() {
            return objectKey;
        }
    }

    public static class ExercisesBean {
        private int id;
        private QuestionBean question;

        public int getId() {
            return id;
        }

        public QuestionBean getQuestion() {
            return question;
        }
    }

    public static class QuestionBean {
        /** The text scored. */
        private String content;
        /** The text shown. */
        private String content_display;
        /** The address of the model reading; may be empty. */
        private String audio;

        public String getContent() {
            return content;
        }

        public String getContent_display() {
            return content_display;
        }

        public String getAudio() {
            return audio;
        }
    }
}
