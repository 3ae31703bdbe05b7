package com.jalrorix.simplifyspan.unit;

/**
 * A piece of text with its own color, size (in sp) and typeface style
 * (android.graphics.Typeface.BOLD, ITALIC or BOLD_ITALIC).
 */
public class TextUnit {

    private final String text;
    private Integer textColor;
    private float textSize;
    private int textStyle;

    public TextUnit(String text) {
        this.text = text;
    }

    public TextUnit setTextColor(int color) {
        textColor = color;
        return this;
    }

    public TextUnit setTextSize(float sp) {
        textSize = sp;
        return this;
    }

    public TextUnit setTextStyle(int style) {
        textStyle = style;
        return this;
    }

    public String getText() {
        return text;
    }

    public Integer getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getTextStyle() {
        return textStyle;
    }
}
