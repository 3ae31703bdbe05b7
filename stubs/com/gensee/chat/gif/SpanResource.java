/*
 * Stand-in for the live-class SDK's chat emoticons (com.gensee.chat.gif.SpanResource). The app
 * registers each emoticon (its code, the file name rich text calls it by, and its picture) with
 * putBrow; the stand-in turns codes and rich-text image tags into picture spans.
 */
package com.gensee.chat.gif;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpanResource {
    /** An emoticon code in plain text, e.g. 【微笑】. */
    public static final String matchString = "【[^【】]+】";
    private static final Pattern IMG = Pattern.compile("<IMG src=\"([^\"]*)\"[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern CODE = Pattern.compile(matchString);
    private static final Map<String, Drawable> BROWS = new LinkedHashMap<>();
    private static final Map<String, String> FILES = new LinkedHashMap<>();

    public static synchronized void putBrow(String code, String file, Drawable drawable) {
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        BROWS.put(code, drawable);
        FILES.put(code, file);
    }

    /** Emoticons by code, in the order they were registered. */
    public static synchronized Map<String, Drawable> getBrowMap(Context context) {
        return new LinkedHashMap<>(BROWS);
    }

    public static synchronized String fileOf(String code) {
        return FILES.get(code);
    }

    public static synchronized Drawable drawableOfFile(String file) {
        for (Map.Entry<String, String> e : FILES.entrySet()) {
            if (e.getValue().equals(file)) return BROWS.get(e.getKey());
        }
        return null;
    }

    /** Rich-text image tags become their codes, and each known code gets its picture. */
    public static synchronized CharSequence convetToSpan(String text, Context context) {
        StringBuffer plain = new StringBuffer();
        Matcher m = IMG.matcher(text);
        while (m.find()) {
            String code = null;
            for (Map.Entry<String, String> e : FILES.entrySet()) {
                if (e.getValue().equals(m.group(1))) code = e.getKey();
            }
            m.appendReplacement(plain, Matcher.quoteReplacement(code != null ? code : m.group()));
        }
        m.appendTail(plain);
        SpannableStringBuilder sb = new SpannableStringBuilder(plain);
        addSpans(sb);
        return sb;
    }

    public static synchronized void addSpans(SpannableStringBuilder sb) {
        Matcher m = CODE.matcher(sb);
        while (m.find()) {
            Drawable d = BROWS.get(m.group());
            if (d != null) {
                sb.setSpan(new ImageSpan(d), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
