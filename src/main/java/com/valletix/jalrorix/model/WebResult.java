/*
 * A result record with errcode and errmsg, plus an image name and a web address, all optional
 * public fields.
 */
package com.valletix.jalrorix.model;

public class WebResult {
    public int errcode;
    public String errmsg;
    public String img_name;
    public String web_url;
}
