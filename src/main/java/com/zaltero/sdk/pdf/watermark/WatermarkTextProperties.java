/*
 * Wraps a native watermark text-properties object reached through a SWIG handle, forwarding every
 * getter and setter to WatermarkModuleJNI with the handle and this wrapper. The public
 * constructors allocate a native object and mark it owned; delete frees it only when owned and
 * always zeroes the handle. Each accessor checks for a zero handle first and throws HANDLER_ERROR,
 * so use after release fails in Java before any native call. Font arguments are unwrapped to their
 * native pointer through NativeReflector.invokeStatic.
 */
package com.zaltero.sdk.pdf.watermark;

import com.zaltero.sdk.common.Font;
import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;

public class WatermarkTextProperties {
    /**
     * Native pointer; zero means released or never allocated, which every public method tests
     * before doing any work.
     */
    private transient long nativeHandle;
    /**
     * True only when this wrapper must free the native object itself; wrappers built with false
     * just view memory owned elsewhere.
     */
    protected transient boolean swigCMemOwn;


    protected WatermarkTextProperties(long j, boolean z) {
        this.swigCMemOwn = z;
        this.nativeHandle = j;
    }

    /**
     * Maps a null wrapper to pointer 0 so native code receives a null pointer instead of the Java
     * side failing.
     */
    protected static long getCPtr(WatermarkTextProperties watermarkTextProperties) {
        if (watermarkTextProperties == null) {
            return 0;
        }
        return watermarkTextProperties.nativeHandle;
    }

    /**
     * Unlike delete, a second call is rejected: releasing an already released object throws
     * HANDLER_ERROR.
     */
    public void release() throws PDFException {
        if (nativeHandle == 0) {
            throw new PDFException(PDFError.HANDLER_ERROR);
        }
        delete();
    }

    /**
     * Synchronized so two threads cannot both pass the checks; clearing swigCMemOwn before the
     * native delete means a repeated call never frees the same object again.
     */
    protected synchronized void delete() {
        if (nativeHandle != 0) {
            if (swigCMemOwn) {
                swigCMemOwn = false;
                WatermarkModuleJNI.delete_WatermarkTextProperties(nativeHandle);
            }
            // The handle is zeroed even when not owned, so a non-owning wrapper also becomes
            // unusable after delete.
            nativeHandle = 0;
        }
    }

    public WatermarkTextProperties() {
        this(WatermarkModuleJNI.new_WatermarkTextProperties__SWIG_0(), true);
    }

    public WatermarkTextProperties(Font font, float font_size, long color, int style, float line_space, int align) throws PDFException {
        // font is dereferenced for getClass before any check, so a null font raises
        // NullPointerException here rather than the PARAM_INVALID that set throws.
        this(WatermarkModuleJNI.new_WatermarkTextProperties__SWIG_1((long) NativeReflector.invokeStatic(font.getClass(), "getCPtr", font), font, font_size, color, style, line_space, align), true);
    }

    public WatermarkTextProperties(WatermarkTextProperties copy) {
        // Builds a new owned native object from the native object of copy; a null copy passes
        // handle 0 to native code.
        this(WatermarkModuleJNI.new_WatermarkTextProperties__SWIG_2(getCPtr(copy), copy), true);
    }

    public void set(Font font, float font_size, long color, int style, float line_space, int align) throws PDFException {
        if (font == null) {
            throw new PDFException(PDFError.PARAM_INVALID);
        }
        if (nativeHandle == 0) {
            throw new PDFException(PDFError.HANDLER_ERROR);
        }
        // The getCPtr lookup uses the font's runtime class, whereas setFont looks it up on Font
        // itself, so a Font subclass argument behaves differently in the two methods.
        WatermarkModuleJNI.WatermarkTextProperties_set(nativeHandle, this, (long) NativeReflector.invokeStatic(font.getClass(), "getCPtr", font), font, font_size, color, style, line_space, align);
    }

    public void setFont(Font font) throws PDFException {
        if (font == null) {
            throw new PDFException(PDFError.PARAM_INVALID);
        }

        if (nativeHandle == 0) {
            throw new PDFException(PDFError.HANDLER_ERROR);
        }
        WatermarkModuleJNI.WatermarkTextProperties_font_set(nativeHandle, this, (long) NativeReflector.invokeStatic(Font.class, "getCPtr", font), font);
    }

    public Font getFont() throws PDFException {
        if (nativeHandle == 0) {
            throw new PDFException(PDFError.HANDLER_ERROR);
        }
        long cPtr = WatermarkModuleJNI.WatermarkTextProperties_font_get(nativeHandle, this);
        // A zero pointer means no font is set and yields null; otherwise the Font wrapper is built
        // with ownership false, so releasing it never frees the native font.
        return (cPtr == 0) ? null : (Font) NativeReflector.createNative(Font.class, cPtr, false);
    }

    public void setFontSize(float size) throws PDFException {
        if (nativeHandle == 0) {
            throw new PDFException(PDFError.HANDLER_ERROR);
        }
        WatermarkModuleJNI.WatermarkTextProperties_font_size_set(nativeHandle, this, size);
    }

    public float getFontSize() throws PDFException {
        if (nativeHandle == 0) {
            throw new PDFException(PDFError.HANDLER_ERROR);
        }
        return WatermarkModuleJNI.WatermarkTextProperties_font_size_get(nativeHandle, this);
    }

    public void setColor(long color) throws PDFException {
        if (nativeHandle == 0) {
            throw new PDFException(PDFError.HANDLER_ERROR);
        }
        WatermarkModuleJNI.WatermarkTextProperties_color_set(nativeHandle, this, color);
    }

    public long getColor() throws PDFException {
        if (nativeHandle == 0) {
            throw new PDFException(PDFError.HANDLER_ERROR);
        }
        return WatermarkModuleJNI.WatermarkTextProperties_color_get(nativeHandle, this);
    }

    public void setFontStyle(int style) throws PDFException {
        if (nativeHandle == 0) {
            throw new PDFException(PDFError.HANDLER_ERROR);
        }
        WatermarkModuleJNI.WatermarkTextProperties_font_style_set(nativeHandle, this, style);
    }

    public int getFontStyle() throws PDFException {
        if (nativeHandle == 0) {
            throw new PDFException(PDFError.HANDLER_ERROR);
        }
        return WatermarkModuleJNI.WatermarkTextProperties_font_style_get(nativeHandle, this);
    }

    public void setLineSpace(float line_space) throws PDFException {
        if (nativeHandle == 0) {
            throw new PDFException(PDFError.HANDLER_ERROR);
        }
        WatermarkModuleJNI.WatermarkTextProperties_line_space_set(nativeHandle, this, line_space);
    }

    public float getLineSpace() throws PDFException {
        if (nativeHandle == 0) {
            throw new PDFException(PDFError.HANDLER_ERROR);
        }
        return WatermarkModuleJNI.WatermarkTextProperties_line_space_get(nativeHandle, this);
    }

    public void setAlignment(int align) throws PDFException {
        if (nativeHandle == 0) {
            throw new PDFException(PDFError.HANDLER_ERROR);
        }
        WatermarkModuleJNI.WatermarkTextProperties_alignment_set(nativeHandle, this, align);
    }

    public int getAlignment() throws PDFException {
        if (nativeHandle == 0) {
            throw new PDFException(PDFError.HANDLER_ERROR);
        }
        return WatermarkModuleJNI.WatermarkTextProperties_alignment_get(nativeHandle, this);
    }
}
