/*
 * Builds a vertical panel in code, with the close text above a scrolling text view, pinned to this
 * layout's bottom. The owner must call setListener for the close button to work. It must also set
 * the screen sizes before show so the panel gets its third-height size, since setText alone never
 * resizes it.
 */
package com.galveren.ienglish.book.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galveren.ienglish.book.R;
import com.galveren.ienglish.book.listener.UpdateListener;

/**
 * The original-text panel: the text a page gave for the tapped sentence, in the lower third of
 * the page, with a close button that tells the listener to hide it.
 */
public class YuanWenRelaitive extends RelativeLayout {

    private TextView textView;
    private LinearLayout panel;
    private UpdateListener listener;
    private int screenHeight, screenWidth;

    public YuanWenRelaitive(Context context, AttributeSet attrs) {
        super(context, attrs);
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(getResources().getColor(R.color.ienglish_panel));
        TextView close = new TextView(context);
        close.setId(R.id.ienglish_yuanwen_close);
        close.setText(R.string.ienglish_close);
        close.setGravity(Gravity.RIGHT);
        close.setPadding(24, 12, 24, 12);
        close.setTextColor(getResources().getColor(R.color.ienglish_bar));
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before setListener the close button does nothing; the panel never hides itself.
                if (listener != null) {
                    listener.showYuanWen(null);
                }
            }
        });
        panel.addView(close);
        // The scroll view lets text longer than the fixed-height panel scroll inside it.
        ScrollView scroll = new ScrollView(context);
        textView = new TextView(context);
        textView.setId(R.id.ienglish_yuanwen_text);
        textView.setTextColor(Color.BLACK);
        textView.setPadding(24, 0, 24, 24);
        scroll.addView(textView);
        panel.addView(scroll);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        addView(panel, params);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    /** Sizes the panel to the page: its full width and a third of its height. */
    public void show() {
        // The cast holds because the panel was added with RelativeLayout params, and reusing them
        // keeps the bottom-alignment rule.
        LayoutParams params = (LayoutParams) panel.getLayoutParams();
        params.width = screenWidth > 0 ? screenWidth : LayoutParams.MATCH_PARENT;
        // Example: a screenHeight of 1200 gives a 400-pixel panel. An unset or zero height falls
        // back to wrap content, just as a zero width falls back to match parent.
        params.height = screenHeight > 0 ? screenHeight / 3 : LayoutParams.WRAP_CONTENT;
        panel.setLayoutParams(params);
    }
}
