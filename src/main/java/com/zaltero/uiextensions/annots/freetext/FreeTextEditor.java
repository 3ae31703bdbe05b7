package com.zaltero.uiextensions.annots.freetext;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;

import com.zaltero.sdk.PDFViewCtrl;
import com.zaltero.sdk.common.DefaultAppearance;
import com.zaltero.sdk.common.Font;
import com.zaltero.sdk.common.PDFException;
import com.zaltero.uiextensions.UIExtensionsManager;
import com.zaltero.uiextensions.utils.AppDisplay;
import com.zaltero.uiextensions.utils.AppDmUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Editor for freetext annotation editing.
 */
public class FreeTextEditor {
    private final float minTextSize = 10;

    //content for the textarea of the caret editing.
    private String text = "";

    //the UI extension callback for the freetext.
    public interface EditCallback {
        //callback for update the position of the caret view.
        void onCaretPositionChanged(float l, float t);

        //callback for update the width of the textarea of the freetext.
        void onTextWidthChanged(float w);

        //callback for update the height of the freetext textarea.
        void onTextHeightChanged(float h);

        //callback for update the index of the caret.
        void onCaretIndexChanged(int caretIndex);
    }

    //the width of the textarea of the freetext.
    private float boxWidth = 0, boxHeight = 0, originX = 0, originY = 0, selectX = 0, selectY = 0, lineHeight = 0;

    private String lastText = "";

    //doc page view.
    private PDFViewCtrl pdfViewCtrl;

    //the context for the view.
    private Context context;

    private int visibleLineCount = 0;
    private int lineCount = 0, firstLine = 0;
    private ArrayList<String> lines = new ArrayList<String>();
    private Paint textPaint = new Paint();
    private Paint borderPaint = new Paint();
    private float rightSpace;
    private float bottomSpace;
    private Paint.FontMetrics fontMetrics;

    //the index of the doc with the page view.
    private int pageIndex;
    private String fontName;
    private float fontSize;
    private float indent;
    private boolean autoWrap;
    private int color;
    private int alpha;

    private HashMap<String, String> fontNameMap;
    private boolean cursorVisible = true;
    private float scrollOffset;

    //whether the caret has been placed from the select point.
    private boolean cursorPlaced;
    //margin around the caret when invalidating it.
    private int handleSize;
    private CursorBlinker blinker;
    private int caretIndex;
    private EditCallback callback;

    /**
     * Constructor of the freetext editor.
     *
     * @param context      A context.
     * @param pdfViewCtrl  A pdfviewctrl.
     */
    public FreeTextEditor(Context context, PDFViewCtrl pdfViewCtrl) {
        this.context = context;
        this.pdfViewCtrl = pdfViewCtrl;

        //init the border paint.
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(true);
        borderPaint.setStrokeWidth(AppDisplay.getInstance(context).dp2px(2));

        //init the text paint.
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);

        //init the font map.
        initFontMap();
    }

    /**
     * Set editor callback
     *
     * @param callback the freetext editor callback
     */
    public void setCallback(EditCallback callback) {
        if (this.callback == null) {
            this.callback = callback;
        }
    }

    private void initFontMap() {
        try {
            fontNameMap = new HashMap<String, String>();
            Font font = new Font(0);
            fontNameMap.put(font.getName(), "Courier");
            font.release();
            font = new Font(4);
            fontNameMap.put(font.getName(), "Helvetica");
            font.release();
            font = new Font(8);
            fontNameMap.put(font.getName(), "Times");
            font.release();
        } catch (PDFException e) {
            e.printStackTrace();
        }
    }

    /**
     * Translate the font name from pdf document to the zaltero editor.
     *
     * @param fontName  The name of the font from pdf document.
     * @return          The fontname for the zaltero freetext editing.
     */
    public String mapFontName(String fontName) {
        return fontNameMap.get(fontName) != null ? fontNameMap.get(fontName) : "Courier";
    }

    /**
     * Create a font for the fontname from zaltero editor.
     *
     * @param fontName  The font name for zaltero freetext edit.
     * @return          A new font or null.
     */
    public Font createFont(String fontName) {
        try {
            if (fontName == null) {
                return new Font(0);
            } else if (fontName.equals("Courier")) {
                return new Font(0);
            } else if (fontName.equals("Helvetica")) {
                return new Font(4);
            } else if (fontName.equals("Times")) {
                return new Font(8);
            } else if (fontName.equalsIgnoreCase("Courier") ||
                    fontName.equalsIgnoreCase("Helvetica") ||
                    fontName.equalsIgnoreCase("Times")) {
                return null;
            } else {
                return new Font(0);
            }
        } catch (PDFException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get the font name from the default appearance.
     *
     * @param da  A default appearance.
     * @return    The font name.
     */
    public String getFontNameFromAppearance(DefaultAppearance da ) {
        Font font = null;
        String name = null;
        try {
            if (da != null)
                font = da.getFont();
            if (font != null)
                name = font.getName();
        } catch (PDFException e) {
            // fall back to the default font name
        }
        return mapFontName(name);
    }

    /**
     * Set information for the text editing.
     *
     * @param pageIndex    Pageindex of the pdf document.
     * @param text         The text for editing.
     * @param autoWrap     Whether to use the auto wrap feature.
     */
    public void setTextInfo(int pageIndex,String text, boolean autoWrap) {
        this.pageIndex = pageIndex;
        this.text = text;
        this.autoWrap = autoWrap;
    }

    /**
     * Set origin point of the text.
     *
     * @param OriginPoint  The origin point of the text.
     */
    public void setOrigin(PointF OriginPoint) {
        originX = OriginPoint.x;
        originY = OriginPoint.y;
    }

    /**
     * Set the select point for the freetext editor.
     *
     * @param SelectPoint  The select point of the text.
     */
    public void setSelectPoint(PointF SelectPoint) {
        selectX = SelectPoint.x;
        selectY = SelectPoint.y;
    }

    /**
     * Set the size of the freetext.
     *
     * @param width    Width of the freetext.
     * @param height   Height of the freetext.
     */
    public void setBoxSize(float width, float height) {
        this.boxWidth = width;
        this.boxHeight = height;
    }

    /**
     * Set the color and alpha of the text.
     *
     * @param color   The color for the text.
     * @param alpha   Alpha for the text.
     */
    public void setColorAlpha(int color, int alpha) {
        this.color = color;
        this.alpha = alpha;
    }

    /**
     * Set the fontname and fontsize of the text.
     *
     * @param fontName  Fontname of the text.
     * @param fontSize  Fontsize of the text.
     */
    public void setFont(String fontName, float fontSize) {
        this.fontName = fontName;
        this.fontSize = fontSize;
    }

    /**
     * Set the index of the caret.
     *
     * @param caretIndex  Index of the caret.
     */
    public void setCaretIndex(int caretIndex) {
        this.caretIndex = caretIndex;
    }

    /**
     * Layout the text.
     */
    public void layoutText() {
        lines.clear();
        lineCount = 0;
        indent = 0;

        //configure the paint for text paint.
        applyTypeface(textPaint, fontName);
        textPaint.setTextSize(convertLength(pdfViewCtrl, pageIndex, fontSize));
        textPaint.setColor(color);
        textPaint.setAlpha(alpha);

        lineHeight = calcLineHeight(pdfViewCtrl, pageIndex, fontName, fontSize);
        visibleLineCount = (int)(boxHeight / lineHeight);
        handleSize = (int)lineHeight * 5;

        if (text != null && !text.equals("")) {
            lines = wrapText(pdfViewCtrl, pageIndex, new RectF(0, 0, boxWidth, boxHeight), text, fontName, fontSize);
        }
        ensureCaretOnScreen();

        if (text != null && !text.equals("")) {
            lineCount = lines.size();
            locateCaret(pdfViewCtrl, pageIndex, lines, fontName, fontSize);
            float maxWidth = measureLinesWidth(pdfViewCtrl, pageIndex, lines, fontName, fontSize);
            callback.onTextHeightChanged(lineHeight * lineCount);
            callback.onTextWidthChanged(maxWidth);
            PointF pt = new PointF(originX, originY);
            pdfViewCtrl.convertPageViewPtToDisplayViewPt(pt, pt, pageIndex);

            if (pageIndex == pdfViewCtrl.getPageCount() - 1 || pdfViewCtrl.getPageLayoutMode() == 1)
            {
                rightSpace = AppDisplay.getInstance(context).getRawScreenWidth() - pt.x;
                bottomSpace = AppDisplay.getInstance(context).getRawScreenHeight() - pt.y + scrollOffset;
            }
            else
            {
                rightSpace = AppDisplay.getInstance(context).getRawScreenWidth() - pt.x;
                bottomSpace = AppDisplay.getInstance(context).getRawScreenHeight() - pt.y;
            }

            if (!text.equals(lastText)) {
                scrollHorizontally(maxWidth);
                scrollVertically(maxWidth);
            }
        }
    }

    /**
     * Wrap the text to the multiline for the freetext.
     *
     * @param pdfViewCtrl  The doc pageview for freetext editing.
     * @param pageIndex    The index of the pdf page for editing.
     * @param boxRect      The width and height of the freetext.
     * @param text         The text for editing.
     * @param fontName     The name of the font for text editing.
     * @param fontSize     The fontsize of the text.
     * @return             A stringlist of the text from spliting operation.
     */
    public ArrayList<String> wrapText(PDFViewCtrl pdfViewCtrl, int pageIndex, RectF boxRect, String text, String fontName, float fontSize) {
        ArrayList<String> lines = new ArrayList<String>();
        Paint paint = new Paint();

        float totalX = 0;
        applyTypeface(paint, fontName);
        paint.setTextSize(100 * fontSize);

        int rotation = 0;
        RectF rect = new RectF(boxRect);
        try {
            rotation = pdfViewCtrl.getDoc().getPage(pageIndex).getRotation();
            pdfViewCtrl.getDoc().closePage(pageIndex);
        } catch (PDFException e) {
            e.printStackTrace();
            rotation = 0;
        }
        pdfViewCtrl.convertPageViewRectToPdfRect(rect, rect, pageIndex);

        int start = 0;
        if (text == null)
            text = "";
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            float w = paint.measureText(String.valueOf(c));
            if (c == '\n' || c == '\r') {
                lines.add(text.substring(start, i + 1));
                start = i + 1;

                if (i == len - 1) {
                    lines.add("");
                }

                totalX = 0;
                continue;
            }
            totalX = totalX + w;
            if (!autoWrap) {
                if (i == len - 1)
                    lines.add(text.substring(start, len));
            } else {
                boolean needWrap = true;
                if (totalX > ((rotation == 90 || rotation == 270) ?
                        (Math.abs(rect.height()) * 100 + 10) : (Math.abs(rect.width()) * 100 + 10)) &&
                        ((rotation == 90 || rotation == 270) ? (Math.abs(rect.height()) * 100 + 10) : (Math
                                .abs(rect.width()) * 100 + 10)) > w) {
                    lines.add(text.substring(start, i));
                    start = i;
                    totalX = 0;

                    i--;
                    needWrap = false;
                }
                if (needWrap && i == len - 1) {
                    lines.add(text.substring(start, len));
                }
            }
        }
        indent = convertLength(pdfViewCtrl, pageIndex, totalX)/100;
        return lines;
    }

    public void adjustBoxHeight(PDFViewCtrl pdfViewCtrl, int pageIndex, String fontName, float fontSize, RectF boxRect, ArrayList<String> lines) {
        float testHeight = calcLineHeight(pdfViewCtrl, pageIndex, fontName, fontSize) * lines.size();
        if (testHeight > boxRect.height()) {
            boxRect.bottom = testHeight + boxRect.top;
        }
    }

    private float measureLinesWidth(PDFViewCtrl pdfViewCtrl, int pageIndex, ArrayList<String> lines, String fontName, float fontSize) {
        Paint paint = new Paint();
        applyTypeface(paint,fontName);
        paint.setTextSize(100 * fontSize);
        float maxWidth = 0;
        for (int i=0; i < lines.size(); i++) {
            maxWidth = Math.max(maxWidth, paint.measureText(lines.get(i)));
        }

        return  Math.max(convertLength(pdfViewCtrl, pageIndex, maxWidth)/100, indent);
    }

    private void locateCaret(PDFViewCtrl pdfViewCtrl, int pageIndex, ArrayList<String> lines, String fontName, float fontSize) {
        Paint paint = new Paint();
        applyTypeface(paint,fontName);
        paint.setTextSize(100 * fontSize);

        if (!cursorPlaced) { //intercept single click event
            int start = 0;
            for (int i = 0; i < lines.size(); i++) {
                String str = lines.get(i);
                if (i > 0 && str.contains("\n")) {
                    start++;
                }
                if (i == lines.size() - 1) {
                    start++;
                }

                str = str.replace("\n", "");
                float w = convertLength(pdfViewCtrl, pageIndex, paint.measureText(str))/100;
                RectF rect = new RectF(originX, originY + calcLineHeight(pdfViewCtrl, pageIndex, fontName, fontSize) * i,
                        originX + w, originY + calcLineHeight(pdfViewCtrl, pageIndex, fontName, fontSize) * (i + 1));
                if (rect.contains(selectX, selectY)) {

                    float totalX = 0;

                    for (int j = 0; j < str.length(); j++) {
                        float wOne = paint.measureText(String.valueOf(str.charAt(j)));
                        totalX = totalX + wOne;
                        wOne = convertLength(pdfViewCtrl, pageIndex, wOne)/100;
                        w = convertLength(pdfViewCtrl, pageIndex, totalX)/100;
                        if (selectX >= originX + w - wOne / 2.0f && selectX < originX + w) {
                            selectX = originX + w;
                            selectY = originY + i * lineHeight;
                            caretIndex = start + j + 1;
                            callback.onCaretIndexChanged(caretIndex);
                            callback.onCaretPositionChanged(selectX, selectY);
                            cursorPlaced = true;
                            return;
                        } else if (selectX >= originX + w - wOne && selectX < originX + w - wOne / 2.0f) {
                            selectX = originX + w - wOne;
                            selectY = originY + i * lineHeight;
                            caretIndex = start + j;
                            callback.onCaretIndexChanged(caretIndex);
                            callback.onCaretPositionChanged(selectX, selectY);
                            cursorPlaced = true;
                            return;
                        }
                    }
                    break;
                } else if (selectY >= originY + calcLineHeight(pdfViewCtrl, pageIndex, fontName, fontSize) * i &&
                        selectY < originY + calcLineHeight(pdfViewCtrl, pageIndex, fontName, fontSize) * (i + 1)) {
                    selectX = originX + w;
                    selectY = originY + i * lineHeight;
                    caretIndex = start + str.length();

                    if (caretIndex > text.length()) {
                        caretIndex = text.length();
                    }

                    callback.onCaretIndexChanged(caretIndex);
                    callback.onCaretPositionChanged(selectX, selectY);
                    cursorPlaced = true;
                    return;
                }

                start += str.length();
            }
        } else
        {
            if (lastText.length() != text.length()) {
                int start = 0;
                for (int i = 0; i < lines.size(); i++) {
                    String str = lines.get(i);
                    if (i > 0 && str.contains("\n")) {
                        start++;
                    }
                    if (i == lines.size() - 1) {
                        start++;
                    }
                    str = str.replace("\n", "");
                    if (caretIndex >= start && caretIndex <= str.length() + start) {
                        float totalX = 0;
                        if (str.length() > 0) {
                            for (int j = 0; j < str.length(); j++) {
                                totalX = totalX + paint.measureText(String.valueOf(str.charAt(j)));
                                float totalXView = convertLength(pdfViewCtrl, pageIndex, totalX) / 100;
                                if (caretIndex == start) {
                                    selectX = originX;
                                    selectY = originY + lineHeight * i;
                                    callback.onCaretPositionChanged(selectX, selectY);
                                    break;
                                } else if (caretIndex == start + j + 1) {
                                    selectX = originX + totalXView;
                                    selectY = originY + lineHeight * i;
                                    callback.onCaretPositionChanged(selectX, selectY);
                                    break;
                                }
                            }
                        } else {
                            selectX = originX;
                            selectY = originY + lineHeight * i;
                            callback.onCaretPositionChanged(selectX, selectY);
                        }
                    }
                    start += str.length();
                }
            }
        }
    }

    private void scrollHorizontally(float maxWidth) {
        RectF textRectHV = new RectF(0, 0, maxWidth, lineHeight * lineCount);
        pdfViewCtrl.convertPageViewRectToDisplayViewRect(textRectHV, textRectHV, pageIndex);

        float textWidth = textRectHV.width();
        float rightSpace = this.rightSpace;

        if (textWidth > rightSpace && autoWrap && getKeyboardHeight() > 0) {
            pdfViewCtrl.gotoPage(pageIndex, textWidth - rightSpace + 2 + computeOffsetPoint(pdfViewCtrl, pageIndex, originX, originY).x, computeOffsetPoint(pdfViewCtrl, pageIndex, originX, originY).y);
        }
    }

    private void scrollVertically(float maxWidth) {
        RectF textRectVV = new RectF(0, 0, maxWidth, lineHeight * lineCount);
        pdfViewCtrl.convertPageViewRectToDisplayViewRect(textRectVV, textRectVV, pageIndex);
        float textHeight = textRectVV.height();

        if (autoWrap && textHeight > bottomSpace - getKeyboardHeight() && getKeyboardHeight() > AppDisplay.getInstance(context).getRawScreenHeight() / 5) {
            float delta = textHeight - (bottomSpace - getKeyboardHeight());
            delta += 2;
            scrollOffset += delta;

            if (pageIndex == pdfViewCtrl.getPageCount() - 1 || pdfViewCtrl.getPageLayoutMode() == 1)
            {
                if (scrollOffset < getKeyboardHeight()) {
                    pdfViewCtrl.layout(0, 0 - (int) scrollOffset, pdfViewCtrl.getWidth(), pdfViewCtrl.getHeight() - (int) scrollOffset);
                }
            }

            pdfViewCtrl.gotoPage(pageIndex, computeOffsetPoint(pdfViewCtrl, pageIndex, originX, originY).x, delta + computeOffsetPoint(pdfViewCtrl, pageIndex, originX, originY).y);
        }
    }

    private void ensureCaretOnScreen() {
        PointF p = new PointF(originX, originY);
        pdfViewCtrl.convertPageViewPtToDisplayViewPt(p, p, pageIndex);

        if (autoWrap && getKeyboardHeight() > AppDisplay.getInstance(context).getRawScreenHeight() / 5)
        {
            if (AppDisplay.getInstance(context).getRawScreenHeight() - (p.y - scrollOffset + lineHeight * (lines.size() == 0 ? 1 : lines.size())) < getKeyboardHeight())
            {
                if (text != null && !text.equals("")) {
                    ArrayList<String> lineList = wrapText(pdfViewCtrl, pageIndex, new RectF(0, 0, boxWidth, boxHeight), text, fontName, fontSize);
                    scrollOffset = getKeyboardHeight() + lineList.size() * lineHeight - (AppDisplay.getInstance(context).getRawScreenHeight() - p.y) + 2;
                }
                else
                {
                    scrollOffset = getKeyboardHeight() + lineHeight - (AppDisplay.getInstance(context).getRawScreenHeight() - p.y) + 2;
                }

                if (pageIndex == pdfViewCtrl.getPageCount() - 1 || pdfViewCtrl.getPageLayoutMode() == 1)
                {
                    pdfViewCtrl.layout(0, 0 - (int) scrollOffset, pdfViewCtrl.getWidth(), pdfViewCtrl.getHeight() - (int) scrollOffset);
                }

                pdfViewCtrl.gotoPage(pageIndex, computeOffsetPoint(pdfViewCtrl, pageIndex, originX, originY).x, computeOffsetPoint(pdfViewCtrl, pageIndex, originX, originY).y + scrollOffset);
            }
        }

        if (autoWrap && getKeyboardHeight() < AppDisplay.getInstance(context).getRawScreenHeight() / 5 && (pageIndex == pdfViewCtrl.getPageCount() - 1 || pdfViewCtrl.getPageLayoutMode() == 1) && scrollOffset > 0)
        {
            pdfViewCtrl.layout(0, 0, pdfViewCtrl.getWidth(), pdfViewCtrl.getHeight());
            scrollOffset = 0;
            pdfViewCtrl.gotoPage(pageIndex, computeOffsetPoint(pdfViewCtrl, pageIndex, originX, originY).x, computeOffsetPoint(pdfViewCtrl, pageIndex, originX, originY).y);
        }
    }

    public void resetCursorPlacement() {
        cursorPlaced = false;
    }

    /**
     * Draw the text into the pageview.
     *
     * @param canvas    A drawing area.
     */
    public void onDraw(Canvas canvas) {
        if (text != null && !text.equals("")) {
            lastText = text;
            if (autoWrap && cursorVisible) {
                if (selectX != 0 || selectY != 0) {
                    canvas.drawLine(selectX, selectY, selectX, selectY + lineHeight, borderPaint);
                } else {
                    canvas.drawLine(originX + indent, originY + lineHeight * (lineCount - 1), originX + indent, originY + lineHeight * lineCount, borderPaint);
                }
            }

            for (int i = firstLine, j = 0; (i < lineCount) && (j <= visibleLineCount); i++, j++) {
                float y = originY + lineHeight * i + lineHeight / 2.0f - (fontMetrics.ascent + fontMetrics.descent) / 2;
                String lineStr = lines.get(i);
                int len = lineStr.length();
                if (len > 0) //remove \n, for draw string you must remove the hidden characters
                {
                    char lastChar = lineStr.charAt(len - 1);
                    if (lastChar == '\n') {
                        StringBuffer strBuffer = new StringBuffer(lineStr);
                        strBuffer.deleteCharAt(strBuffer.length() - 1);
                        lineStr = strBuffer.toString();
                    }
                }
                canvas.drawText(lineStr, originX, y, textPaint);
            }
        } else {
            if (autoWrap && cursorVisible) {
                canvas.drawLine(originX + indent, originY + lineHeight * lineCount, originX + indent, originY + lineHeight * (lineCount + 1), borderPaint);
            }
        }
    }

    /**
     * Return the offset point by latest stuff in the android ui
     * To make the point consistants with the latest android ui.
     * @param pdfViewCtrl  Pageview for the editor.
     * @param pageIndex    Index of the pdf page.
     * @param x            Offset point on x.
     * @param y            Offset point on y.
     */
    public PointF computeOffsetPoint(PDFViewCtrl pdfViewCtrl,int pageIndex,float x,float y){
        PointF pt = new PointF(x,y);
        pdfViewCtrl.convertPageViewPtToDisplayViewPt(pt,pt,pageIndex);
        RectF rectF = new RectF(0,0,pt.x,pt.y);
        pdfViewCtrl.convertDisplayViewRectToPageViewRect(rectF,rectF,pageIndex);

        return new PointF(x-rectF.width(),y-rectF.height());
    }

    //height of the screen area below the visible window frame (the soft keyboard).
    @SuppressLint("NewApi")
    private int getKeyboardHeight() {
        int screenHeight = 0;
        Rect rect = new Rect();
        UIExtensionsManager uiExtensionsManager = (UIExtensionsManager)pdfViewCtrl.getUIExtensionsManager();
        Activity activity = uiExtensionsManager.getAttachedActivity();

        if (activity != null) {
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        }
        screenHeight = AppDisplay.getInstance(context).getRawScreenHeight();

        return screenHeight - rect.bottom;
    }

    private class CursorBlinker extends Handler implements Runnable {
        @Override
        public void run() {
            cursorVisible = !cursorVisible;

            if (pdfViewCtrl != null && pdfViewCtrl.isPageVisible(pageIndex)) {
                RectF rect = new RectF();
                if (text != null && !text.equals("")) {
                    if (selectX != 0 || selectY != 0) {
                        rect.set(selectX - handleSize, selectY - handleSize, selectX + handleSize, selectY + lineHeight + handleSize);
                    } else {
                        rect.set(originX - handleSize + indent, originY + lineHeight * (lineCount - 1) - handleSize, originX + indent + handleSize, originY + lineHeight * lineCount + handleSize);
                    }
                } else {
                    rect.set(originX - handleSize + indent, originY + lineHeight * lineCount - handleSize, originX + indent + handleSize, originY + lineHeight * (lineCount + 1) + handleSize);
                }
                pdfViewCtrl.convertPageViewRectToDisplayViewRect(rect, rect, pageIndex);
                pdfViewCtrl.invalidate(AppDmUtil.rectFToRect(rect));
            }
            postDelayed(this, 500);
        }
    }

    public Handler getBlinker() {
        if (blinker == null) {
            blinker = new CursorBlinker();
        }
        return blinker;
    }

    private void applyTypeface(Paint paint, String fontName) {
        if (fontName.equals("Courier")) {
            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        } else if (fontName.equals("Helvetica")) {
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        } else if (fontName.equals("Times")) {
            paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        }
    }

    /**
     * Calc the lineheight of a specified font.
     *
     * @param pdfViewCtrl  Pageview for editor.
     * @param pageIndex    Index of the pdf page.
     * @param fontName     Fontname of the font for editing.
     * @param fontSize     Fontsize of the text.
     * @return             Floawt value for the linehigth.
     */
    public float calcLineHeight(PDFViewCtrl pdfViewCtrl, int pageIndex, String fontName, float fontSize) {
        applyTypeface(textPaint,fontName);
        int lineHeight = 0;
        textPaint.setTextSize(convertLength(pdfViewCtrl, pageIndex, fontSize));
        fontMetrics = textPaint.getFontMetrics();
        lineHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
        return lineHeight;
    }

    /**
     * Return the lineheight of the textarea.
     *
     * @param pdfViewCtrl  Pageview for the editor.
     * @param pageIndex    Index of the pdf page.
     * @param fontName     Fontname of the font for editing.
     * @param fontSize     Fontsize for the font.
     * @return             Float calue of the lineheight.
     */
    public float getLineHeight(PDFViewCtrl pdfViewCtrl, int pageIndex, String fontName, float fontSize) {
        return calcLineHeight(pdfViewCtrl, pageIndex, fontName, fontSize);
    }

    private float convertLength(PDFViewCtrl pdfViewCtrl, int pageIndex, float length) {
        RectF rectF = new RectF(0, 0, length, length);
        pdfViewCtrl.convertPdfRectToPageViewRect(rectF, rectF, pageIndex);
        return rectF.width();
    }

    public void setScrollOffset(int offset) {
        scrollOffset = offset;
    }

    public float getScrollOffset() {
        return scrollOffset;
    }

    public static String removeEmoji(String str) {
        if(containsEmoji(str)) {
            int len = str.length();
            StringBuilder builder = null;

            for(int i = 0; i < len; i++) {
                char temp = str.charAt(i);
                int codepoint = str.codePointAt(i);
                if(!isEmojiCodePoint(codepoint)) {
                    if(builder == null) {
                        builder = new StringBuilder(str.length());
                    }
                    builder.append(temp);
                }
            }
            if(builder == null) {
                return "";
            }
            else if(builder.length() == len) {
                return str;
            }
            else{
                return builder.toString();
            }
        }
        else {
            return str;
        }
    }

    private static boolean containsEmoji(String str) {
        int len = str.length();
        boolean isEmoji = false;

        for(int i = 0; i < len; i++) {
            if(isEmojiCodePoint(str.codePointAt(i))) {
                isEmoji = true;
                break;
            }
        }

        return isEmoji;
    }

    private static boolean isEmojiCodePoint(int codePoint) {
        return codePoint == 0x0 || codePoint == 0x9 || codePoint == 0xA9 || codePoint == 0xAE || codePoint == 0x303D || codePoint == 0x3030 || codePoint == 0x2B55 ||
                codePoint == 0x2B1C || codePoint == 0x2B1B || codePoint == 0x2B50 || (codePoint >= 0x1F0CF && codePoint <= 0x1F6B8) || codePoint == 0xD || codePoint == 0xDE0D ||
                (codePoint >= 0x2100 && codePoint <= 0x27FF) || (codePoint >= 0x2B05 && codePoint <= 0x2B07) || (codePoint >= 0x2934 && codePoint <= 0x2935) || (codePoint >= 0x203C && codePoint <= 0x2049) ||
                (codePoint >= 0x3297 && codePoint <= 0x3299) || (codePoint >= 0x1F600 && codePoint <= 0x1F64F) || (codePoint >= 0xDC00 && codePoint <= 0xE678);
    }
}
