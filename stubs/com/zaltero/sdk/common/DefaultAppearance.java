/*
 * Stand-in for the PDF library's DefaultAppearance (com.zaltero.sdk.common): the font, size and
 * colour that a form field or free-text annotation draws its text with.
 */
package com.zaltero.sdk.common;

public class DefaultAppearance {
    private Font font;
    private float textSize;
    private long textColor;

    public DefaultAppearance(Font font, float textSize, long textColor) {
        this.font = font;
        this.textSize = textSize;
        this.textColor = textColor;
    }

    public Font getFont() throws PDFException {
        return font;
    }
}
