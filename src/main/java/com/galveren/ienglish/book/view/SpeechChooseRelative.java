/*
 * Shows a text panel with a close button; setContentTv fills in the text, and a close click goes
 * to the OnClosedListener.
 */
package com.galveren.ienglish.book.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galveren.ienglish.book.R;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * Message panel with a close button. The content view is inflated on the first attach.
 */
public class SpeechChooseRelative extends RelativeLayout {

    /**
     * A non-null view means the panel has already been inflated, which keeps a second attach from
     * adding it twice.
     */
    private View view;

    private Context context;

    private OnClosedListener listener;

    private TextView contentTv;

    public interface OnClosedListener{
        void onClose();
    }

    public SpeechChooseRelative(Context context) {
        super(context);

        this.context = context;
    }

    public SpeechChooseRelative(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setListener(OnClosedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (view != null) {
            return;
        }
        view = View.inflate(context, R.layout.ienglish_dialog_speech_read_choose_repeat, null);
        contentTv = (TextView) view.findViewById(R.id.ienglish_dialog_speech_read_choose_content);
        view.findViewById(R.id.ienglish_dialog_speech_read_choose_close).setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // setListener must be called before the close button is clicked, because the
                // listener is called without a null check.
                listener.onClose();

                SensorsDataAutoTrackHelper.trackViewOnClick(view);

            }
        });
        addView(view);
    }

    /**
     * Works only after the first attach, since contentTv is bound in onAttachedToWindow.
     */
    public void setContentTv(String contentTv) {
        this.contentTv.setText(contentTv);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch on the panel, so taps never reach the views beneath
        // it.
        return true;
    }
}
