/*
 * Times one study action at a time and saves it as a study record. start opens a session only when
 * none is open; stop closes it. stop saves the session unless the source is null or "preview",
 * then resets the shared startTime, endTime and action fields so the next start takes effect.
 * saveRecord maps the short action code to a FlippedJxbRecord action and passes both times with
 * today's date.
 */
package com.galveren.ienglish.video;

import android.content.Context;

import com.galveren.flippedjxb.sdk.FlippedJxbRecord;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StudyRecorder {
    private Context context;

    private long startTime;
    private long endTime;

    private String action = null;

    private String source;

    public StudyRecorder(Context context, String source) {
        this.source = source;
        this.context = context;
    }

    public void start(String action) {
        // A second start while a session is open is ignored, so the first action and start time
        // are kept.
        if (startTime == 0 && this.action == null) {
            startTime = System.currentTimeMillis();
            this.action = action;
        }
    }

    public void stop() {
        // Calling stop without an open session does nothing.
        if (startTime > 0 && action != null) {
            endTime = System.currentTimeMillis();
            // Preview sessions are not recorded
            if (source != null && !source.equals("preview")) {
                saveRecord(action);
            }
            // The reset happens even when saving was skipped, so a preview session still frees the
            // recorder.
            action = null;
            startTime = 0;
            endTime = 0;
        }
    }


    public void saveRecord(String action) {
        Date date = new Date();
        // Formatted in the device's default time zone, giving the calendar day of the save rather
        // than of the start.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String timeString = sdf.format(date);
        FlippedJxbRecord.ACTION eAction = null;
        // A code matching none of these cases leaves eAction null, and the record is still saved
        // with that null action.
        switch (action) {
            case "mov":
                eAction = FlippedJxbRecord.ACTION.VIDEO;
                break;
            case "audio":
                eAction = FlippedJxbRecord.ACTION.VOICE;
                break;
            case "spch":
                eAction = FlippedJxbRecord.ACTION.EVALUATOR;
                break;
            case "word":
                eAction = FlippedJxbRecord.ACTION.WORD;
                break;
            case "know":
                eAction = FlippedJxbRecord.ACTION.KNOW;
                break;
            case "tr":
                eAction = FlippedJxbRecord.ACTION.TRANSLATE;
                break;
        }
        FlippedJxbRecord.saveStudyRecord(context, source, "", startTime, endTime, date.getTime(), timeString, eAction);
    }
}
