/*
 * A banner or tip record with a link, image, main and extra text, a name and an int height that
 * defaults to 0.
 */
package com.valletix.jalrorix.model;

public class TipContent {
    public String url;
    public String img;
    public String text;
    public String extratext;
    public String name;
    public int height;
}
