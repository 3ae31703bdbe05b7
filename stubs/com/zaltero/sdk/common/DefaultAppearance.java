/*
 * Stand-in for the PDF library's DefaultAppearance (com.zaltero.sdk.common): the font that a form
 * field or free-text annotation draws its text with.
 */
package com.zaltero.sdk.common;

public class DefaultAppearance {
    private final Font font;

    public DefaultAppearance(Font font) {
        this.font = font;
    }

    public Font getFont() throws PDFException {
        return font;
    }
}
