/*
 * Stand-in for the live-class SDK's chat input (com.gensee.view.ChatEditText): an EditText whose
 * rich text is the HTML-escaped input with each emoticon code as an image tag.
 */
package com.gensee.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.gensee.chat.gif.SpanResource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatEditText extends EditText {
    public ChatEditText(Context context) {
        super(context);
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getRichText() {
        String text = getText().toString();
        StringBuilder rich = new StringBuilder();
        Matcher m = Pattern.compile(SpanResource.matchString).matcher(text);
        int last = 0;
        while (m.find()) {
            String file = SpanResource.fileOf(m.group());
            if (file == null) continue;
            rich.append(TextUtils.htmlEncode(text.substring(last, m.start())));
            rich.append("<IMG src=\"").append(file).append("\" custom=\"false\">");
            last = m.end();
        }
        rich.append(TextUtils.htmlEncode(text.substring(last)));
        return rich.toString();
    }
}
