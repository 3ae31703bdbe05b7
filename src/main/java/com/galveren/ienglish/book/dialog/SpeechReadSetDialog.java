/*
 * Dialog whose two seek bars start from the shared BookContentActivity.speechReadConfig. It writes
 * back to that config only when save is pressed. The save listener runs after the new values are
 * set, so it sees them, and both buttons dismiss the dialog. Every progress change refreshes the
 * two labels through showValues.
 */
package com.galveren.ienglish.book.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galveren.ienglish.book.R;
import com.galveren.ienglish.book.activity.BookContentActivity;
import com.galveren.ienglish.book.config.SpeechReadConfig;

/**
 * 朗读设置：句间停顿（0 到 5 秒）和每句朗读遍数（1 到 5 遍），保存到
 * BookContentActivity.speechReadConfig。
 */
public class SpeechReadSetDialog extends Dialog implements View.OnClickListener {

    public interface OnSaveListener {
        void onSave();
    }

    private OnSaveListener onSaveListener;
    private SeekBar delayBar, timeBar;
    private TextView delayText, timeText;

    public SpeechReadSetDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setOnSaveListener(OnSaveListener onSaveListener) {
        this.onSaveListener = onSaveListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ienglish_dialog_speech_read_set);
        delayBar = (SeekBar) findViewById(R.id.ienglish_speech_set_delay);
        timeBar = (SeekBar) findViewById(R.id.ienglish_speech_set_time);
        delayText = (TextView) findViewById(R.id.ienglish_speech_set_delay_text);
        timeText = (TextView) findViewById(R.id.ienglish_speech_set_time_text);
        SpeechReadConfig config = BookContentActivity.speechReadConfig;
        // Delay progress maps straight to seconds, 0 to 5. A SeekBar starts at 0, so the count bar
        // is offset by one: progress 0 to 4 means 1 to 5 readings.
        delayBar.setMax(5);
        timeBar.setMax(4);
        delayBar.setProgress(config.getSpeechReadDelay());
        // A count of 0 in an unset config shows as 1 through Math.max. Stored values above a bar's
        // max are clamped by the SeekBar.
        timeBar.setProgress(Math.max(1, config.getSpeechReadTime()) - 1);
        SeekBar.OnSeekBarChangeListener shown = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showValues();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        delayBar.setOnSeekBarChangeListener(shown);
        timeBar.setOnSeekBarChangeListener(shown);
        // Called directly because setProgress ran before the listener was attached, so no change
        // event has filled the labels yet.
        showValues();
        findViewById(R.id.ienglish_speech_set_save).setOnClickListener(this);
        findViewById(R.id.ienglish_speech_set_cancel).setOnClickListener(this);
    }

    private void showValues() {
        delayText.setText(getContext().getString(R.string.ienglish_speech_delay, delayBar.getProgress()));
        // The +1 here matches the +1 applied on save, so the label shows the count that will be
        // stored.
        timeText.setText(getContext().getString(R.string.ienglish_speech_time, timeBar.getProgress() + 1));
    }

    @Override
    public void onClick(View v) {
        // Cancel only dismisses, so the config changes only on save.
        if (v.getId() == R.id.ienglish_speech_set_save) {
            BookContentActivity.speechReadConfig.setSpeechReadDelay(delayBar.getProgress());
            BookContentActivity.speechReadConfig.setSpeechReadTime(timeBar.getProgress() + 1);
            if (onSaveListener != null) {
                onSaveListener.onSave();
            }
        }
        dismiss();
    }
}
