package com.galveren.ienglish.speech.util;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galveren.flippedjxb.utils.ACache;
import com.galveren.ienglish.speech.R;

import java.util.Locale;

/**
 * Over a speech screen's content: the guide shown on its first opening, and the colouring of a
 * read sentence by the scores of its words.
 */
public class ContentOverlay {

    private static final String GUIDE_SHOWN = "speech_guide";

    /**
     * Lays the guide over content the first time a speech screen opens; a tap takes it away for
     * good.
     */
    public static void attach(final Activity activity, final FrameLayout content) {
        final ACache cache = ACache.get(activity);
        if (cache.getAsString(GUIDE_SHOWN) != null) {
            return;
        }
        final TextView guide = new TextView(activity);
        guide.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        guide.setBackgroundColor(Color.parseColor("#B3000000"));
        guide.setTextColor(Color.WHITE);
        guide.setGravity(Gravity.CENTER);
        guide.setText(R.string.ienglish_speech_guide);
        guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content.removeView(guide);
                cache.put(GUIDE_SHOWN, "hasShow");
            }
        });
        content.addView(guide);
    }

    /**
     * @param marks the words read and their scores (0-5), both comma lists in the same order
     * @return content with each word found, in order, coloured by its score: under 3 red, 4 and up
     * green, else blue
     */
    public static SpannableStringBuilder highlight(String content, String[] marks) {
        SpannableStringBuilder text = new SpannableStringBuilder(content == null ? "" : content);
        if (content == null || marks == null || marks.length < 2 || marks[0] == null || marks[1] == null) {
            return text;
        }
        String lower = content.toLowerCase(Locale.US);
        String[] words = marks[0].split(",");
        String[] scores = marks[1].split(",");
        int from = 0;
        for (int i = 0; i < words.length && i < scores.length; i++) {
            String word = words[i].trim().toLowerCase(Locale.US);
            int at = word.isEmpty() ? -1 : lower.indexOf(word, from);
            if (at < 0) {
                continue;
            }
            float score;
            try {
                score = Float.parseFloat(scores[i]);
            } catch (NumberFormatException e) {
                continue;
            }
            int color = score < 3 ? Color.parseColor("#E53935") : score >= 4 ? Color.parseColor("#43A047") : Color.parseColor("#037BFF");
            text.setSpan(new ForegroundColorSpan(color), at, at + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = at + word.length();
        }
        return text;
    }
}
