/*
 * Stand-in for the PDF library's PDFViewCtrl (com.zaltero.sdk; the renderer can't be had here): a
 * view that opens a PDFDoc and lays out its pages, fitted to the view's width, one at a time
 * (PAGELAYOUTMODE_SINGLE) or one below the other; pages show as blank sheets. Three coordinate
 * spaces, as its callers use them: PDF space (points, origin at the page's bottom left), page view
 * space (pixels, origin at the page's top left) and display view space (pixels in this view).
 */
package com.zaltero.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.zaltero.sdk.common.PDFException;
import com.zaltero.sdk.pdf.PDFDoc;
import com.zaltero.sdk.pdf.PDFPage;

public class PDFViewCtrl extends View {
    public static final int PAGELAYOUTMODE_SINGLE = 1;
    public static final int PAGELAYOUTMODE_CONTINUOUS = 2;
    /** Space between pages in continuous layout, in pixels. */
    private static final float PAGE_GAP = 8;

    private PDFDoc doc;
    private float[] pageWidths = new float[0];
    private float[] pageHeights = new float[0];
    /** Pixels of page view space per PDF point. */
    private float scale = 1;
    private int pageLayoutMode = PAGELAYOUTMODE_CONTINUOUS;
    private int currentPage;
    private Object uiExtensionsManager;
    private final Paint pagePaint = new Paint();

    public PDFViewCtrl(Context context) {
        super(context);
        setBackgroundColor(Color.GRAY);
        pagePaint.setColor(Color.WHITE);
    }

    /** Opens the file; on failure the view stays empty and the error is thrown. */
    public void openDoc(String path, byte[] password) throws PDFException {
        closeDoc();
        PDFDoc opened = new PDFDoc(path);
        try {
            opened.load(password);
            int count = opened.getPageCount();
            float[] widths = new float[count];
            float[] heights = new float[count];
            for (int i = 0; i < count; i++) {
                PDFPage page = opened.getPage(i);
                widths[i] = page.getWidth();
                heights[i] = page.getHeight();
                opened.closePage(i);
            }
            pageWidths = widths;
            pageHeights = heights;
        } catch (PDFException e) {
            opened.release();
            throw e;
        }
        doc = opened;
        currentPage = 0;
        updateScale();
        scrollTo(0, 0);
        invalidate();
    }

    public void closeDoc() {
        if (doc != null) doc.release();
        doc = null;
        pageWidths = new float[0];
        pageHeights = new float[0];
        invalidate();
    }

    public PDFDoc getDoc() {
        return doc;
    }

    public int getPageCount() {
        return pageWidths.length;
    }

    public void setPageLayoutMode(int mode) {
        pageLayoutMode = mode;
        invalidate();
    }

    public int getPageLayoutMode() {
        return pageLayoutMode;
    }

    public void setUIExtensionsManager(Object manager) {
        uiExtensionsManager = manager;
    }

    public Object getUIExtensionsManager() {
        return uiExtensionsManager;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateScale();
    }

    private void updateScale() {
        float widest = 0;
        for (float width : pageWidths) widest = Math.max(widest, width);
        scale = (getWidth() > 0 && widest > 0) ? getWidth() / widest : 1;
    }

    private boolean hasPage(int pageIndex) {
        return pageIndex >= 0 && pageIndex < pageWidths.length;
    }

    /** The top of page pageIndex in the scrolled content, in pixels. */
    private float pageTop(int pageIndex) {
        if (pageLayoutMode == PAGELAYOUTMODE_SINGLE) return 0;
        float top = 0;
        for (int i = 0; i < pageIndex; i++) top += pageHeights[i] * scale + PAGE_GAP;
        return top;
    }

    private RectF displayRect(int pageIndex) {
        RectF rect = new RectF(0, 0, pageWidths[pageIndex] * scale, pageHeights[pageIndex] * scale);
        rect.offset(-getScrollX(), pageTop(pageIndex) - getScrollY());
        return rect;
    }

    /** Shows page pageIndex with its page view point (x, y) at the view's top left. */
    public void gotoPage(int pageIndex, float x, float y) {
        if (!hasPage(pageIndex)) return;
        currentPage = pageIndex;
        scrollTo(Math.round(x), Math.round(pageTop(pageIndex) + y));
        invalidate();
    }

    public boolean isPageVisible(int pageIndex) {
        if (!hasPage(pageIndex)) return false;
        if (pageLayoutMode == PAGELAYOUTMODE_SINGLE && pageIndex != currentPage) return false;
        return RectF.intersects(displayRect(pageIndex), new RectF(0, 0, getWidth(), getHeight()));
    }

    public boolean convertPdfRectToPageViewRect(RectF pdfRect, RectF pageViewRect, int pageIndex) {
        if (!hasPage(pageIndex)) return false;
        float height = pageHeights[pageIndex];
        pageViewRect.set(pdfRect.left * scale, (height - pdfRect.top) * scale,
                pdfRect.right * scale, (height - pdfRect.bottom) * scale);
        pageViewRect.sort();
        return true;
    }

    /** The PDF rectangle has its top above its bottom (top > bottom). */
    public boolean convertPageViewRectToPdfRect(RectF pageViewRect, RectF pdfRect, int pageIndex) {
        if (!hasPage(pageIndex)) return false;
        float height = pageHeights[pageIndex];
        RectF rect = new RectF(pageViewRect);
        rect.sort();
        pdfRect.set(rect.left / scale, height - rect.top / scale, rect.right / scale, height - rect.bottom / scale);
        return true;
    }

    public boolean convertPageViewPtToDisplayViewPt(PointF pageViewPt, PointF displayViewPt, int pageIndex) {
        if (!hasPage(pageIndex)) return false;
        RectF page = displayRect(pageIndex);
        displayViewPt.set(pageViewPt.x + page.left, pageViewPt.y + page.top);
        return true;
    }

    public boolean convertPageViewRectToDisplayViewRect(RectF pageViewRect, RectF displayViewRect, int pageIndex) {
        if (!hasPage(pageIndex)) return false;
        RectF page = displayRect(pageIndex);
        displayViewRect.set(pageViewRect);
        displayViewRect.offset(page.left, page.top);
        return true;
    }

    public boolean convertDisplayViewRectToPageViewRect(RectF displayViewRect, RectF pageViewRect, int pageIndex) {
        if (!hasPage(pageIndex)) return false;
        RectF page = displayRect(pageIndex);
        pageViewRect.set(displayViewRect);
        pageViewRect.offset(-page.left, -page.top);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < pageWidths.length; i++) {
            if (!isPageVisible(i)) continue;
            RectF page = displayRect(i);
            page.offset(getScrollX(), getScrollY());
            canvas.drawRect(page, pagePaint);
        }
    }
}
