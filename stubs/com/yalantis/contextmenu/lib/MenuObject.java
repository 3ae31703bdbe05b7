/*
 * Replacement for the context menu library (com.yalantis.contextmenu, not served): one menu row,
 * an icon and an optional title.
 */
package com.yalantis.contextmenu.lib;

public class MenuObject {

    private String title;
    private int resource;
    private int bgColor;
    private int textColor;

    public MenuObject() {
        this("");
    }

    public MenuObject(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** The icon, a drawable resource. */
    public void setResource(int resource) {
        this.resource = resource;
    }

    public int getResource() {
        return resource;
    }

    /** The icon's background, a colour value. */
    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    /** The title's colour, a colour resource. */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }
}
