/*
 * Stand-in for the PDF library's native watermark calls
 * (com.zaltero.sdk.pdf.watermark.WatermarkModuleJNI): settings, text properties and watermarks
 * are records in the stand-in's handle table. A watermark's size is its content's size (text
 * measured at the font size, bitmap or page size) times the settings' scale; it can be inserted
 * into the pages of the document it was made for.
 */
package com.zaltero.sdk.pdf.watermark;

import android.graphics.Bitmap;
import android.graphics.Paint;

import com.zaltero.sdk.common.Font;
import com.zaltero.sdk.common.Handles;
import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;
import com.zaltero.sdk.pdf.PDFDoc;
import com.zaltero.sdk.pdf.PDFPage;

public class WatermarkModuleJNI {

    static final class Settings {
        int position = Watermark.e_watermarkPosCenter;
        float offsetX, offsetY;
        long flags = Watermark.e_watermarkFlagASPageContents;
        float scaleX = 1, scaleY = 1, rotation;
        int opacity = 100;

        Settings copy() {
            Settings copy = new Settings();
            copy.position = position;
            copy.offsetX = offsetX;
            copy.offsetY = offsetY;
            copy.flags = flags;
            copy.scaleX = scaleX;
            copy.scaleY = scaleY;
            copy.rotation = rotation;
            copy.opacity = opacity;
            return copy;
        }
    }

    static final class TextProperties {
        /** The properties' own handle of the font's name, 0 for none. */
        long font;
        float fontSize = 24;
        long color = 0xFF000000L;
        int style = Watermark.e_watermarkFontStyleNormal;
        float lineSpace = 1;
        int alignment = Watermark.e_watermarkTextAlignmentCenter;
    }

    static final class Mark {
        final PDFDoc doc;
        final float width, height;

        Mark(PDFDoc doc, float width, float height) {
            this.doc = doc;
            this.width = width;
            this.height = height;
        }
    }

    private static Settings settings(long cPtr) {
        return Handles.get(cPtr, Settings.class);
    }

    private static TextProperties text(long cPtr) {
        return Handles.get(cPtr, TextProperties.class);
    }

    private static Mark mark(long cPtr) {
        return Handles.get(cPtr, Mark.class);
    }

    // Watermark

    public static long new_Watermark__SWIG_0(long docPtr, PDFDoc doc, String content, long textPtr,
                                             WatermarkTextProperties textProperties, long settingsPtr,
                                             WatermarkSettings settingsObject) throws PDFException {
        if (docPtr == 0 || content == null || content.length() == 0 || textPtr == 0 || settingsPtr == 0) {
            throw new PDFException(PDFError.PARAM_INVALID);
        }
        TextProperties properties = text(textPtr);
        // This stub measures the text with a default Android Paint at the properties' font size,
        // so the font, style and alignment are ignored and add nothing to the width, whereas the
        // library lays the text out in the chosen font.
        Paint paint = new Paint();
        paint.setTextSize(properties.fontSize);
        String[] lines = content.split("\n", -1);
        float width = 0;
        for (String line : lines) width = Math.max(width, paint.measureText(line));
        float height = properties.fontSize * lines.length + properties.lineSpace * (lines.length - 1);
        return newMark(doc, width, height, settingsPtr);
    }

    public static long new_Watermark__SWIG_1(long docPtr, PDFDoc doc, Bitmap bitmap, long settingsPtr,
                                             WatermarkSettings settingsObject) throws PDFException {
        if (docPtr == 0 || bitmap == null || settingsPtr == 0) throw new PDFException(PDFError.PARAM_INVALID);
        return newMark(doc, bitmap.getWidth(), bitmap.getHeight(), settingsPtr);
    }

    public static long new_Watermark__SWIG_3(long docPtr, PDFDoc doc, long pagePtr, PDFPage page, long settingsPtr,
                                             WatermarkSettings settingsObject) throws PDFException {
        if (docPtr == 0 || pagePtr == 0 || settingsPtr == 0) throw new PDFException(PDFError.PARAM_INVALID);
        return newMark(doc, page.getWidth(), page.getHeight(), settingsPtr);
    }

    /**
     * In this stub, position, offsets, flags, rotation and opacity are only stored and read back,
     * and only the scale changes the size; the library uses these settings when it places the
     * watermark on a page.
     */
    private static long newMark(PDFDoc doc, float width, float height, long settingsPtr) {
        Settings settings = settings(settingsPtr);
        return Handles.put(new Mark(doc, width * settings.scaleX, height * settings.scaleY));
    }

    public static void delete_Watermark(long cPtr) {
        Handles.free(cPtr);
    }

    public static float Watermark_getWidth(long cPtr, Watermark watermark) {
        return mark(cPtr).width;
    }

    public static float Watermark_getHeight(long cPtr, Watermark watermark) {
        return mark(cPtr).height;
    }

    /** Succeeds only on a page of the watermark's own document. */
    public static boolean Watermark_insertToPage(long cPtr, Watermark watermark, long pagePtr, PDFPage page) {
        // This stub writes nothing into the page and only compares documents, so any nonzero page
        // of the watermark's document gives true; the library inserts the watermark into that
        // page.
        return pagePtr != 0 && page.getDocument() == mark(cPtr).doc;
    }

    // WatermarkSettings

    public static long new_WatermarkSettings__SWIG_0() {
        return Handles.put(new Settings());
    }

    public static long new_WatermarkSettings__SWIG_1(int position, float offsetX, float offsetY, long flags,
                                                     float scaleX, float scaleY, float rotation, int opacity) {
        long cPtr = new_WatermarkSettings__SWIG_0();
        WatermarkSettings_set(cPtr, null, position, offsetX, offsetY, flags, scaleX, scaleY, rotation, opacity);
        return cPtr;
    }

    /** A copy of src, or the defaults when src is 0. */
    public static long new_WatermarkSettings__SWIG_2(long srcPtr, WatermarkSettings src) {
        return Handles.put(srcPtr == 0 ? new Settings() : settings(srcPtr).copy());
    }

    public static void delete_WatermarkSettings(long cPtr) {
        Handles.free(cPtr);
    }

    public static void WatermarkSettings_set(long cPtr, WatermarkSettings self, int position, float offsetX,
                                             float offsetY, long flags, float scaleX, float scaleY,
                                             float rotation, int opacity) {
        Settings settings = settings(cPtr);
        settings.position = position;
        settings.offsetX = offsetX;
        settings.offsetY = offsetY;
        settings.flags = flags;
        settings.scaleX = scaleX;
        settings.scaleY = scaleY;
        settings.rotation = rotation;
        settings.opacity = opacity;
    }

    public static void WatermarkSettings_position_set(long cPtr, WatermarkSettings self, int value) {
        settings(cPtr).position = value;
    }

    public static int WatermarkSettings_position_get(long cPtr, WatermarkSettings self) {
        return settings(cPtr).position;
    }

    public static void WatermarkSettings_offset_x_set(long cPtr, WatermarkSettings self, float value) {
        settings(cPtr).offsetX = value;
    }

    public static float WatermarkSettings_offset_x_get(long cPtr, WatermarkSettings self) {
        return settings(cPtr).offsetX;
    }

    public static void WatermarkSettings_offset_y_set(long cPtr, WatermarkSettings self, float value) {
        settings(cPtr).offsetY = value;
    }

    public static float WatermarkSettings_offset_y_get(long cPtr, WatermarkSettings self) {
        return settings(cPtr).offsetY;
    }

    public static void WatermarkSettings_flags_set(long cPtr, WatermarkSettings self, long value) {
        settings(cPtr).flags = value;
    }

    public static long WatermarkSettings_flags_get(long cPtr, WatermarkSettings self) {
        return settings(cPtr).flags;
    }

    public static void WatermarkSettings_scale_x_set(long cPtr, WatermarkSettings self, float value) {
        settings(cPtr).scaleX = value;
    }

    public static float WatermarkSettings_scale_x_get(long cPtr, WatermarkSettings self) {
        return settings(cPtr).scaleX;
    }

    public static void WatermarkSettings_scale_y_set(long cPtr, WatermarkSettings self, float value) {
        settings(cPtr).scaleY = value;
    }

    public static float WatermarkSettings_scale_y_get(long cPtr, WatermarkSettings self) {
        return settings(cPtr).scaleY;
    }

    public static void WatermarkSettings_rotation_set(long cPtr, WatermarkSettings self, float value) {
        settings(cPtr).rotation = value;
    }

    public static float WatermarkSettings_rotation_get(long cPtr, WatermarkSettings self) {
        return settings(cPtr).rotation;
    }

    public static void WatermarkSettings_opacity_set(long cPtr, WatermarkSettings self, int value) {
        settings(cPtr).opacity = value;
    }

    public static int WatermarkSettings_opacity_get(long cPtr, WatermarkSettings self) {
        return settings(cPtr).opacity;
    }

    // WatermarkTextProperties

    public static long new_WatermarkTextProperties__SWIG_0() {
        return Handles.put(new TextProperties());
    }

    public static long new_WatermarkTextProperties__SWIG_1(long fontPtr, Font font, float fontSize, long color,
                                                           int style, float lineSpace, int alignment) {
        long cPtr = new_WatermarkTextProperties__SWIG_0();
        WatermarkTextProperties_set(cPtr, null, fontPtr, font, fontSize, color, style, lineSpace, alignment);
        return cPtr;
    }

    /** A copy of src (with its own font handle), or the defaults when src is 0. */
    public static long new_WatermarkTextProperties__SWIG_2(long srcPtr, WatermarkTextProperties src) {
        if (srcPtr == 0) return new_WatermarkTextProperties__SWIG_0();
        TextProperties from = text(srcPtr);
        long cPtr = new_WatermarkTextProperties__SWIG_0();
        WatermarkTextProperties_set(cPtr, null, from.font, null, from.fontSize, from.color, from.style,
                from.lineSpace, from.alignment);
        return cPtr;
    }

    public static void delete_WatermarkTextProperties(long cPtr) {
        Handles.free(text(cPtr).font);
        Handles.free(cPtr);
    }

    public static void WatermarkTextProperties_set(long cPtr, WatermarkTextProperties self, long fontPtr, Font font,
                                                   float fontSize, long color, int style, float lineSpace,
                                                   int alignment) {
        TextProperties properties = text(cPtr);
        WatermarkTextProperties_font_set(cPtr, self, fontPtr, font);
        properties.fontSize = fontSize;
        properties.color = color;
        properties.style = style;
        properties.lineSpace = lineSpace;
        properties.alignment = alignment;
    }

    /** Keeps a handle of its own to the font's name, so releasing the Font leaves it in place. */
    public static void WatermarkTextProperties_font_set(long cPtr, WatermarkTextProperties self, long fontPtr, Font font) {
        TextProperties properties = text(cPtr);
        Handles.free(properties.font);
        properties.font = (fontPtr == 0) ? 0 : Handles.put(Handles.get(fontPtr, String.class));
    }

    public static long WatermarkTextProperties_font_get(long cPtr, WatermarkTextProperties self) {
        return text(cPtr).font;
    }

    public static void WatermarkTextProperties_font_size_set(long cPtr, WatermarkTextProperties self, float value) {
        text(cPtr).fontSize = value;
    }

    public static float WatermarkTextProperties_font_size_get(long cPtr, WatermarkTextProperties self) {
        return text(cPtr).fontSize;
    }

    public static void WatermarkTextProperties_color_set(long cPtr, WatermarkTextProperties self, long value) {
        text(cPtr).color = value;
    }

    public static long WatermarkTextProperties_color_get(long cPtr, WatermarkTextProperties self) {
        return text(cPtr).color;
    }

    public static void WatermarkTextProperties_font_style_set(long cPtr, WatermarkTextProperties self, int value) {
        text(cPtr).style = value;
    }

    public static int WatermarkTextProperties_font_style_get(long cPtr, WatermarkTextProperties self) {
        return text(cPtr).style;
    }

    public static void WatermarkTextProperties_line_space_set(long cPtr, WatermarkTextProperties self, float value) {
        text(cPtr).lineSpace = value;
    }

    public static float WatermarkTextProperties_line_space_get(long cPtr, WatermarkTextProperties self) {
        return text(cPtr).lineSpace;
    }

    public static void WatermarkTextProperties_alignment_set(long cPtr, WatermarkTextProperties self, int value) {
        text(cPtr).alignment = value;
    }

    public static int WatermarkTextProperties_alignment_get(long cPtr, WatermarkTextProperties self) {
        return text(cPtr).alignment;
    }
}
