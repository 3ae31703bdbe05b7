/*
 * Rebuilds a vertical list of rows, one per SpeechScore, each inflated from a layout. Each row's
 * sentence is coloured by ContentOverlay.highlight with that score's words and points. Its score
 * badge is tinted by range, and its play button passes the result of config.getBestRecord for the
 * row's record file to the listener. The listener and config are read only at click time, so they
 * can be set before or after the scores.
 */
package com.galveren.ienglish.speech.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.config.SpeechConfig;
import com.galveren.ienglish.speech.model.SpeechScore;
import com.galveren.ienglish.speech.util.ContentOverlay;

import java.util.ArrayList;

/**
 * The sentences of a speech test, one row each: the sentence coloured by its words' scores, its
 * best score and a button that hands the listener that reading's recording.
 */
public class SpeechBestScoreLl extends LinearLayout {

    public interface SpeechBestScoreListener {
        void onRecordSelected(String record);
    }

    private SpeechBestScoreListener listener;
    private SpeechConfig config;

    public SpeechBestScoreLl(Context context) {
        this(context, null);
    }

    public SpeechBestScoreLl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setSpeechBestScoreListener(SpeechBestScoreListener listener) {
        this.listener = listener;
    }

    public void setSpeechConfig(SpeechConfig config) {
        this.config = config;
    }

    public void setSpeechBestSores(ArrayList<SpeechScore> scores) {
        // Each call starts from an empty layout, so repeated calls don't stack rows, and passing
        // null leaves the layout empty.
        removeAllViews();
        if (scores == null) {
            return;
        }
        for (final SpeechScore score : scores) {
            // Inflating with attachToRoot false gives the row this layout's LayoutParams without
            // adding it; addView below adds it.
            View row = LayoutInflater.from(getContext()).inflate(R.layout.ienglish_item_speech_best, this, false);
            ((TextView) row.findViewById(R.id.speech_best_content)).setText(
                    ContentOverlay.highlight(score.getContent(), new String[]{score.getWords(), score.getPoints()}), TextView.BufferType.SPANNABLE);
            TextView point = (TextView) row.findViewById(R.id.speech_best_score);
            point.setText(String.valueOf(score.getScore()));
            // Under 60 gets red, 80 and up gets green, and 60 to 79 gets blue; a score of 75 gets
            // the blue background.
            point.setBackgroundResource(score.getScore() < 60 ? R.drawable.ienglish_fragment_speech_red
                    : score.getScore() >= 80 ? R.drawable.ienglish_fragment_speech_green : R.drawable.ienglish_fragment_speech_blue);
            row.findViewById(R.id.speech_best_play).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click with no listener or no config does nothing.
                    if (listener != null && config != null) {
                        listener.onRecordSelected(config.getBestRecord(score.getRecordFile()));
                    }
                }
            });
            addView(row);
        }
    }
}
