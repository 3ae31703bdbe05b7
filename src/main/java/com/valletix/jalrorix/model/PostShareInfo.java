/*
 * Result of a share request: error_code and error_desc beside the post address, the share text
 * fields and an optional status bar button list. All fields are public, so any of them may be
 * unset.
 */
package com.valletix.jalrorix.model;

import java.util.ArrayList;

public class PostShareInfo {
    public int error_code;
    public String error_desc;
    public String post_url;
    public String post_content;
    public String share_content;
    public String share_friend;
    public String share_title;
    public ArrayList<PhotoViewBtnConfig> status_bar;
}
