package com.zaltero.sdk.pdf.watermark;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;
import com.zaltero.sdk.pdf.PDFDoc;
import com.zaltero.sdk.pdf.PDFPage;

/**
 * A text, image or page watermark that can be inserted into pages of a PDF document.
 */
public class Watermark {
    /**
     * Positions 0 to 8 form a 3x3 grid read row by row: row = pos / 3 and column = pos % 3. For
     * example, 5 gives row 1 (center) and column 2 (right).
     */
    public static final int e_watermarkPosTopLeft = 0;
    public static final int e_watermarkPosTopCenter = 1;
    public static final int e_watermarkPosTopRight = 2;
    public static final int e_watermarkPosCenterLeft = 3;
    public static final int e_watermarkPosCenter = 4;
    public static final int e_watermarkPosCenterRight = 5;
    public static final int e_watermarkPosBottomLeft = 6;
    public static final int e_watermarkPosBottomCenter = 7;
    public static final int e_watermarkPosBottomRight = 8;
    public static final int e_watermarkTextAlignmentLeft = 0;//left aligned text
    public static final  int e_watermarkTextAlignmentCenter = 1;//centered text
    public static final  int e_watermarkTextAlignmentRight = 2;//right alignment
    public static final  int e_watermarkFontStyleNormal = 0;
    public static final  int e_watermarkFontStyleUnderline= 1;
    /**
     * The flag values are bits to be ORed together, and ASPageContents is 0, meaning no bit is
     * set. For example, ASAnnot | NoPrint = 1 | 4 = 5.
     */
    public static final  int e_watermarkFlagASPageContents = 0;
    public static final  int e_watermarkFlagASAnnot = (1 << 0);
    public static final  int e_watermarkFlagOnTop = (1 << 1);
    public static final  int e_watermarkFlagNoPrint = (1 << 2);
    public static final  int e_watermarkFlagInvisible = (1 << 3);

    /**
     * Pointer to the native watermark; 0 once deleted.
     */
    private transient long cPtr;
    /**
     * When false, delete drops the pointer without freeing native memory.
     */
    protected transient boolean swigCMemOwn;

    /**
     * This class has no finalizer, so an owned native object is freed through release().
     */
    protected Watermark(long cPtr, boolean cMemoryOwn) {
        swigCMemOwn = cMemoryOwn;
        this.cPtr = cPtr;
    }

    protected static long getCPtr(Watermark obj) {
        return (obj == null) ? 0 : obj.cPtr;
    }

    /**
     * To use the method to destroy an instance of watermark.
     */
    public void release() throws PDFException {
        // A second release throws, although delete itself is safe to repeat.
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        delete();
    }

    protected synchronized void delete() {
        if (cPtr != 0) {
            if (swigCMemOwn) {
                swigCMemOwn = false;
                WatermarkModuleJNI.delete_Watermark(cPtr);
            }
            cPtr = 0;
        }
    }

    /**
     * To create a text watermark for a PDF document.
     *
     * @param pdfdoc         the PDF document.
     * @param content        the watermark text.
     * @param text_prop     the text properties of watermark.
     * @param settings      the basic watermark settings which controls watermark looking,
     *                       including position, rotation etc.
     */
    public Watermark(@NonNull PDFDoc pdfdoc, String content, com.zaltero.sdk.pdf.watermark.WatermarkTextProperties text_prop,
                     com.zaltero.sdk.pdf.watermark.WatermarkSettings settings) throws PDFException {
        // The document pointer is fetched reflectively, and the cast expects a Long back. A null
        // text_prop or settings passes pointer 0 through getCPtr. Each Java object goes with its
        // pointer, which keeps it reachable during the native call.
        this(WatermarkModuleJNI.new_Watermark__SWIG_0(((Long) NativeReflector.invokeStatic(PDFDoc.class, "getCPtr", pdfdoc)).longValue(), pdfdoc, content, com.zaltero.sdk.pdf.watermark.WatermarkTextProperties.getCPtr(text_prop), text_prop, com.zaltero.sdk.pdf.watermark.WatermarkSettings.getCPtr(settings), settings), true);
    }

    /**
     * To create an image watermark for a PDF document.
     *
     * @param pdfdoc         the PDF document.
     * @param bitmap        image watermark <a>Bitmap</a> object.
     * @param settings      the basic watermark settings which controls watermark looking,
     *                       including position, rotation etc.
     */
    public Watermark(PDFDoc pdfdoc, Bitmap bitmap,
                     com.zaltero.sdk.pdf.watermark.WatermarkSettings settings) throws PDFException {
        // Same pattern as the text constructor; the Bitmap goes to native code as a Java object.
        this(WatermarkModuleJNI.new_Watermark__SWIG_1(((Long) NativeReflector.invokeStatic(PDFDoc.class, "getCPtr", pdfdoc)).longValue(), pdfdoc, bitmap, com.zaltero.sdk.pdf.watermark.WatermarkSettings.getCPtr(settings), settings), true);
    }

    /**
     * To create a watermark from a page.
     *
     * @param pdfdoc          the PDF document.
     * @param page           the page used as watermark.
     * @param settings      the basic watermark settings which controls watermark looking,
     *                       including position, rotation etc.
     */
    public Watermark(PDFDoc pdfdoc, PDFPage page,
                     com.zaltero.sdk.pdf.watermark.WatermarkSettings settings) throws PDFException {
        // Both the document and the page pointers are fetched reflectively by their declared
        // classes.
        this(WatermarkModuleJNI.new_Watermark__SWIG_3(((Long) NativeReflector.invokeStatic(PDFDoc.class, "getCPtr", pdfdoc)).longValue(), pdfdoc, ((Long) NativeReflector.invokeStatic(PDFPage.class, "getCPtr", page)).longValue(), page, com.zaltero.sdk.pdf.watermark.WatermarkSettings.getCPtr(settings), settings), true);
    }

    /**
     * To get the watermark width.
     *
     * @return Float the watermark width.
     */
    public float getWidth() throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return WatermarkModuleJNI.Watermark_getWidth(cPtr, this);
    }

    /**
     * To get the watermark height.
     *
     * @return Float the watermark height.
     */
    public float getHeight() throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return WatermarkModuleJNI.Watermark_getHeight(cPtr, this);
    }

    /**
     * To insert the watermark to a page.
     *
     * @param dest_page      target page.
     * @return <i>true</i> if success to insert the watermark to dest_page, otherwise <i>false</i>.
     */
    public boolean insertToPage(com.zaltero.sdk.pdf.PDFPage dest_page) throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        // The page pointer is looked up through dest_page's runtime class, not PDFPage.class. A
        // null dest_page throws NullPointerException at getClass() before any native call.
        return WatermarkModuleJNI.Watermark_insertToPage(cPtr, this, ((Long) NativeReflector.invokeStatic(dest_page.getClass(), "getCPtr", dest_page)).longValue(), dest_page);
    }
}
