/*
 * Praise and share counts, with an int errcode, a string retcode and a description.
 */
package com.valletix.jalrorix.model;

public class PraiseShareCount {
    public int errcode;
    public int count_praise;
    public int count_share;
    public String retcode;
    public String description;  //网络在错误时的提示文字
}
