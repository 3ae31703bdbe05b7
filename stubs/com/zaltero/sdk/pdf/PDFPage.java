/*
 * Stand-in for the PDF library's PDFPage (com.zaltero.sdk.pdf): a page's size and rotation as
 * PDFDoc read them; parsing is done in one step and pages are opaque.
 */
package com.zaltero.sdk.pdf;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.zaltero.sdk.common.Handles;
import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;
import com.zaltero.sdk.common.Progressive;
import com.zaltero.sdk.pdf.annots.Annot;

public class PDFPage {
    private transient long cPtr;
    private final PDFDoc doc;
    private final float width;
    private final float height;
    private final int rotation;
    private boolean parsed;

    PDFPage(PDFDoc doc, float width, float height, int rotation) {
        this.doc = doc;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        cPtr = Handles.put(this);
    }

    protected static long getCPtr(PDFPage page) {
        return (page == null) ? 0 : page.cPtr;
    }

    void delete() {
        if (cPtr != 0) Handles.free(cPtr);
        cPtr = 0;
    }

    private void check() throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
    }

    public PDFDoc getDocument() {
        return doc;
    }

    public float getWidth() throws PDFException {
        check();
        return width;
    }

    public float getHeight() throws PDFException {
        check();
        return height;
    }

    /** The page's own rotation in degrees (0, 90, 180 or 270). */
    public int getRotation() throws PDFException {
        check();
        return rotation;
    }

    public boolean isParsed() throws PDFException {
        check();
        return parsed;
    }

    /** flags and pause are not used: the stand-in parses in one step. */
    public Progressive startParse(long flags, Object pause, boolean isReparse) throws PDFException {
        check();
        return new Progressive(new Progressive.Step() {
            @Override
            public void run() throws PDFException {
                check();
                parsed = true;
            }
        });
    }

    public boolean hasTransparency() throws PDFException {
        check();
        return false;
    }

    /**
     * The matrix from page space (origin at the bottom left, y up) to a device box of width x
     * height at (left, top), turned clockwise by rotate quarter turns (0 to 3).
     */
    public Matrix getDisplayMatrix(int left, int top, int boxWidth, int boxHeight, int rotate) throws PDFException {
        check();
        Matrix matrix = new Matrix();
        matrix.setScale(1, -1);
        matrix.postTranslate(0, height);
        int turns = ((rotate % 4) + 4) % 4;
        matrix.postRotate(90 * turns);
        float w = (turns % 2 == 0) ? width : height;
        float h = (turns % 2 == 0) ? height : width;
        if (turns == 1) matrix.postTranslate(w, 0);
        else if (turns == 2) matrix.postTranslate(w, h);
        else if (turns == 3) matrix.postTranslate(0, h);
        matrix.postScale(boxWidth / w, boxHeight / h);
        matrix.postTranslate(left, top);
        return matrix;
    }

    /** Adds an annotation of the given Annot type with its rectangle in page space. */
    public Annot addAnnot(int type, RectF rect) throws PDFException {
        check();
        if (rect == null) throw new PDFException(PDFError.PARAM_INVALID);
        return Annot.create(type, rect);
    }
}
