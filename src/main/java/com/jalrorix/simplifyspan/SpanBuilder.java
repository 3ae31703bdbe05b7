/*
 * Appends pieces to one SpannableStringBuilder; a TextUnit's color, size and style spans cover
 * exactly the range its text takes. The spans are exclusive at both ends, so text appended later
 * does not take them on. build returns that same builder, so appending after build changes the
 * text already returned.
 */
package com.jalrorix.simplifyspan;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.widget.TextView;

import com.jalrorix.simplifyspan.unit.TextUnit;

/**
 * Builds a text for a TextView from plain pieces and styled pieces ({@link TextUnit}).
 */
public class SpanBuilder {

    private final SpannableStringBuilder text = new SpannableStringBuilder();
    private final Context context;

    /** The text is built for the given TextView. */
    public SpanBuilder(Context context, TextView textView) {
        this.context = context;
    }

    public SpanBuilder append(String piece) {
        text.append(piece);
        return this;
    }

    public SpanBuilder append(TextUnit unit) {
        int start = text.length();
        text.append(unit.getText());
        int end = text.length();
        // Null color, size 0 and style 0 each mean unset and add no span.
        if (unit.getTextColor() != null) {
            text.setSpan(new ForegroundColorSpan(unit.getTextColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (unit.getTextSize() > 0) {
            // The size is given in sp and turned into pixels with the display metrics; for
            // example, 16 sp at scale 2 becomes 32 px, and false marks the span's value as pixels.
            text.setSpan(new AbsoluteSizeSpan(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    unit.getTextSize(), context.getResources().getDisplayMetrics())), false), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (unit.getTextStyle() != 0) {
            text.setSpan(new StyleSpan(unit.getTextStyle()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    public CharSequence build() {
        return text;
    }
}
