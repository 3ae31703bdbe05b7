/*
 * Stand-in for the PDF library's default reader (com.zaltero.uiextensions.pdfreader.impl): a
 * content view with a top bar (back), the PDFViewCtrl and a bottom bar (page count); it opens the
 * document in the PDFViewCtrl and closes it on the back key.
 */
package com.zaltero.uiextensions.pdfreader.impl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltero.sdk.PDFViewCtrl;
import com.zaltero.sdk.common.PDFException;
import com.zaltero.uiextensions.controls.toolbar.IBarsHandler;

import java.util.EnumMap;
import java.util.Map;

/**
 * Builds its views in onCreate, so getContentView returns null, and openDocument and the bar
 * handler need the fields that call sets. The bars map ties each bar name to its layout: the
 * handler empties a bar in place or drops it from both map and layout, so a second removal returns
 * false. The back button and the back key share closeAndFinish, which closes the document before
 * telling any finish listener.
 */
public class PDFReader {

    public interface OnFinishListener {
        void onFinish();
    }

    private final Context context;
    private PDFViewCtrl pdfViewCtrl;
    private RelativeLayout contentView;
    private TextView pageCountView;
    private final Map<IBarsHandler.BarName, LinearLayout> bars =
            new EnumMap<IBarsHandler.BarName, LinearLayout>(IBarsHandler.BarName.class);
    private OnFinishListener onFinishListener;

    private final IBarsHandler barManager = new IBarsHandler() {
        @Override
        public void removeAllItems(BarName barName) {
            LinearLayout bar = bars.get(barName);
            if (bar != null) bar.removeAllViews();
        }

        @Override
        public boolean removeToolBar(BarName barName) {
            LinearLayout bar = bars.remove(barName);
            if (bar == null) return false;
            contentView.removeView(bar);
            return true;
        }
    };

    public PDFReader(Context context) {
        this.context = context;
    }

    public void onCreate(Activity activity, PDFViewCtrl pdfViewCtrl, Bundle savedInstanceState) {
        this.pdfViewCtrl = pdfViewCtrl;
        contentView = new RelativeLayout(activity);

        LinearLayout topBar = addBar(activity, IBarsHandler.BarName.TOP_BAR, RelativeLayout.ALIGN_PARENT_TOP);
        Button back = new Button(activity);
        back.setText("Back");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAndFinish();
            }
        });
        topBar.addView(back);

        LinearLayout bottomBar = addBar(activity, IBarsHandler.BarName.BOTTOM_BAR, RelativeLayout.ALIGN_PARENT_BOTTOM);
        pageCountView = new TextView(activity);
        bottomBar.addView(pageCountView);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, topBar.getId());
        params.addRule(RelativeLayout.ABOVE, bottomBar.getId());
        contentView.addView(pdfViewCtrl, params);
    }

    private LinearLayout addBar(Activity activity, IBarsHandler.BarName name, int rule) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setId(View.generateViewId());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(rule);
        contentView.addView(bar, params);
        bars.put(name, bar);
        return bar;
    }

    /** Opens the file in the PDFViewCtrl; a failure is shown in a toast and leaves it empty. */
    public void openDocument(String path, byte[] password) {
        try {
            pdfViewCtrl.openDoc(path, password);
            pageCountView.setText(pdfViewCtrl.getPageCount() + " pages");
        } catch (PDFException e) {
            Toast.makeText(context, "Cannot open the document (error " + e.getLastError() + ")", Toast.LENGTH_LONG).show();
        }
    }

    public IBarsHandler getBarManager() {
        return barManager;
    }

    public String getName() {
        return "PDFReader";
    }

    public RelativeLayout getContentView() {
        return contentView;
    }

    public void setOnFinishListener(OnFinishListener listener) {
        onFinishListener = listener;
    }

    private void closeAndFinish() {
        pdfViewCtrl.closeDoc();
        if (onFinishListener != null) onFinishListener.onFinish();
    }

    /** The back key closes the document and finishes the reader. */
    public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || pdfViewCtrl == null) return false;
        closeAndFinish();
        return true;
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        if (pdfViewCtrl != null) pdfViewCtrl.requestLayout();
    }
}
