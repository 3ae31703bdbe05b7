/*
 * Stand-in for the live-class SDK's chat line view (com.gensee.view.MyTextViewEx): shows rich
 * text (HTML such as font colours, image tags of emoticons, emoticon codes).
 */
package com.gensee.view;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.gensee.chat.gif.SpanResource;

public class MyTextViewEx extends TextView {
    public MyTextViewEx(Context context) {
        super(context);
    }

    public MyTextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRichText(String richText) {
        SpannableStringBuilder sb = new SpannableStringBuilder(
                Html.fromHtml(richText, SpanResource::drawableOfFile, null));
        SpanResource.addSpans(sb);
        setText(sb);
    }
}
