package com.valletix.jalrorix.model;

/**
 * A push tag kept in PUSH_TAG by PushTagDao: tag_key is the key, tag_value the tag sent to the
 * push service; relate_user marks tags that belong to the signed-in user (userId) and go away on
 * logout.
 */
public class PushTag {
    private String tag_key;
    private String tag_value;
    private String userId;
    private boolean relate_user;

    public PushTag() {
    }

    public PushTag(String tag_key, String tag_value, String userId, boolean relate_user) {
        this.tag_key = tag_key;
        this.tag_value = tag_value;
        this.userId = userId;
        this.relate_user = relate_user;
    }

    public String getTag_key() {
        return tag_key;
    }

    public void setTag_key(String tag_key) {
        this.tag_key = tag_key;
    }

    public String getTag_value() {
        return tag_value;
    }

    public void setTag_value(String tag_value) {
        this.tag_value = tag_value;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean getRelate_user() {
        return relate_user;
    }

    public void setRelate_user(boolean relate_user) {
        this.relate_user = relate_user;
    }
}
