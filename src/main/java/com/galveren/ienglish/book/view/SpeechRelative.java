/*
 * Turns taps on the reading toolbar into mode changes. The repeat, single-sentence and
 * continuous-reading buttons switch between the WILLREPEAT/REPEAT, SINGLE, SERIALREAD and UNNORMAL
 * modes, updating the icons, the playback state held by MediaPlayerHelp and the host's
 * SpeechReadConfigListener. Each mode button first calls init() to clear all three mode icons,
 * then lights the ones the new mode needs. Switching a mode off stops playback and sends DISMISS
 * to the UpdateListener. The host drives the icons from outside through speechInvalidate and the
 * play-button methods.
 */
package com.galveren.ienglish.book.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galveren.flippedjxb.sdk.Help.MediaPlayerHelp;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;
import com.galveren.ienglish.book.R;
import com.galveren.ienglish.book.activity.BookContentActivity;
import com.galveren.ienglish.book.dialog.SpeechReadSetDialog;
import com.galveren.ienglish.book.listener.UpdateListener;
import com.galveren.ienglish.book.type.SpeechReadMode;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * <p>
 * 功能: 朗读模块
 * </p>
 */
public class SpeechRelative extends RelativeLayout implements View.OnClickListener {

    private Context context;
    private View view;

    private ImageView readPlay, readRepeat, readSing, readSerialread, readSet,
            readTranslate;

    /**
     * Only the back and content buttons check this for null; the mode and translate branches call
     * it directly, so it must be set before those buttons are used.
     */
    private SpeechReadConfigListener listener;

    public interface SpeechReadConfigListener {

        public void onRepeat(boolean isShow);

        public void showTranslate();

        public void onFinish();

        public void setOnSpeechReadConfig();

        public void closeChoose();

        public void needToBuyBySpeech();

        public void flippedContent();

        public void setViewPagerScrollble(boolean scrollble);

    }

    public SpeechRelative(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SpeechRelative(Context context) {
        super(context);
        this.context = context;
    }

    public void setListener(SpeechReadConfigListener listener) {
        this.listener = listener;
    }

    /**
     * Used only when a mode is switched off, to send a DISMISS control with a message.
     */
    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * A new dialog is created on every click that reaches the final branch of onClick.
     */
    private SpeechReadSetDialog speechReadSetDialog;

    /**
     * The layout is inflated on the first attach only. Mode state lives in the static
     * BookContentActivity.speechReadConfig, not in this view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (view != null) {
            return;
        }
        view = inflate(context, R.layout.ienglish_speech_relative, null);
        readPlay = (ImageView) view.findViewById(R.id.speech_read_play);
        readRepeat = (ImageView) view.findViewById(R.id.speech_read_repeat);
        readSing = (ImageView) view.findViewById(R.id.speech_read_sing);
        readSerialread = (ImageView) view
                .findViewById(R.id.speech_read_serialread);
        readTranslate = (ImageView) view
                .findViewById(R.id.speech_read_translate);

        readSet = (ImageView) view.findViewById(R.id.speech_read_set);

        readPlay.setOnClickListener(this);
        readRepeat.setOnClickListener(this);
        readSing.setOnClickListener(this);
        readSerialread.setOnClickListener(this);
        readTranslate.setOnClickListener(this);
        readSet.setOnClickListener(this);

        view.findViewById(R.id.speech_read_back).setOnClickListener(this);
        view.findViewById(R.id.fyyl_img).setOnClickListener(this);

        addView(view);

        // The translate icon is set from the shared config.
        if (BookContentActivity.speechReadConfig.isShowTranslate()) {
            readTranslate.setImageResource(R.drawable.ienglish_speech_translate_click);
        } else {
            readTranslate.setImageResource(R.drawable.ienglish_speech_translate_unclick);
        }

    }

    /**
     * Hides the play button, clears the three mode icons and sets UNNORMAL, without stopping
     * playback or touching the translate icon.
     */
    public void speechInvalidate() {
        readPlay.setVisibility(View.GONE);
        readRepeat.setImageResource(R.drawable.ienglish_speech_repeat_unclick);
        readSing.setImageResource(R.drawable.ienglish_speech_sing_unclick);
        readSerialread
                .setImageResource(R.drawable.ienglish_speech_serialread_unclick);
        BookContentActivity.speechReadConfig.setMode(SpeechReadMode.UNNORMAL
                .value());
    }

    public void speechStartBySerialread() {
        readPlay.setVisibility(View.VISIBLE);
        readPlay.setImageResource(R.drawable.ienglish_speech_pause);
    }

    /**
     * INVISIBLE keeps the play button's space in the layout, whereas GONE in speechInvalidate
     * removes it.
     */
    public void speechStopBySerialread() {
        readPlay.setVisibility(View.INVISIBLE);
    }

    public void speechRepeatByCancle() {
        readRepeat.setImageResource(R.drawable.ienglish_speech_repeat_unclick);
    }

    /**
     * The icon is always set to pause, whatever value is passed in.
     */
    public void setReadPlayEnable(boolean clickable) {
        readPlay.setImageResource(R.drawable.ienglish_speech_pause);
        readPlay.setClickable(clickable);
    }

    private UpdateListener updateListener;

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.speech_read_back) {
            // Playback stops before the host is told to finish.
            MediaPlayerHelp.stop();

            if (listener != null) {
                listener.onFinish();
            }

        } else if (id == R.id.fyyl_img && listener != null) {
            listener.flippedContent();

        } else if (id == R.id.speech_read_play) {

            // state 2: playing, 1: paused
            if (MediaPlayerHelp.getState() == 2) {
                MediaPlayerHelp.getInstance().pause();
                readPlay.setImageResource(R.drawable.ienglish_speech_play);
                MediaPlayerHelp.setState(1);
            } else {
                MediaPlayerHelp.play();
                readPlay.setImageResource(R.drawable.ienglish_speech_pause);
            }

        } else if (id == R.id.speech_read_repeat) {
            // From REPEAT or WILLREPEAT a tap either falls back to SINGLE, if single was on, and
            // leaves the pager scrollable, or switches repeat off entirely; either way the single
            // flag ends false.
            init();
            if (BookContentActivity.speechReadConfig.getMode() == SpeechReadMode.REPEAT
                    .value()
                    || BookContentActivity.speechReadConfig.getMode() == SpeechReadMode.WILLREPEAT
                    .value()) {
                if (BookContentActivity.speechReadConfig.isSingle()) {
                    readSing.setImageResource(R.drawable.ienglish_speech_sing_click);
                    BookContentActivity.speechReadConfig
                            .setMode(SpeechReadMode.SINGLE.value());
                    FlippedjxbUtils.showToast(context, "已切换为单句模式", 0);
                    listener.setViewPagerScrollble(true);
                } else {
                    readPlay.setVisibility(View.GONE);
                    onStop();
                    BookContentActivity.speechReadConfig
                            .setMode(SpeechReadMode.UNNORMAL.value());
                    listener.onRepeat(false);
                    updateListener.SpeechControl(
                            SpeechReadMode.DISMISS, "关闭复读模式");
                }
                BookContentActivity.speechReadConfig.setSingle(false);
            } else {
                // Entering repeat sets WILLREPEAT and stops audio; the play button shows play but
                // is not clickable until the host enables it, for example through
                // setReadPlayEnable.
                readRepeat
                        .setImageResource(R.drawable.ienglish_speech_repeat_click);

                readPlay.setVisibility(View.VISIBLE);
                BookContentActivity.speechReadConfig
                        .setMode(SpeechReadMode.WILLREPEAT
                                .value());
                onStop();
                readPlay.setImageResource(R.drawable.ienglish_speech_play);
                readPlay.setClickable(false);
                listener.onRepeat(true);
            }

        } else if (id == R.id.speech_read_sing) {
            init();
            // WILLREPEAT has no branch here, so a tap while waiting to repeat falls to the last
            // branch and replaces it with SINGLE.
            readPlay.setClickable(true);
            if (BookContentActivity.speechReadConfig.getMode() == SpeechReadMode.REPEAT
                    .value()) {
                // Inside REPEAT, single toggles: turning it off sets recover to true and keeps
                // REPEAT, while turning it on sets recover to false; both cases light repeat, show
                // pause, set state 2 and ask the host to reapply the config.
                if (BookContentActivity.speechReadConfig.isSingle()) {
                    BookContentActivity.speechReadConfig.setSingle(false);
                    readSing.setImageResource(R.drawable.ienglish_speech_sing_unclick);
                    BookContentActivity.speechReadConfig.setRecover(true);
                    BookContentActivity.speechReadConfig.setMode(SpeechReadMode.REPEAT
                            .value());
                    FlippedjxbUtils.showToast(context, "恢复复读模式", 0);
                } else {
                    BookContentActivity.speechReadConfig.setRecover(false);
                    BookContentActivity.speechReadConfig.setSingle(true);
                    readSing.setImageResource(R.drawable.ienglish_speech_sing_click);
                    FlippedjxbUtils.showToast(context,
                            "开启单句模式，复读模式已暂停", 0);
                }
                readPlay.setImageResource(R.drawable.ienglish_speech_pause);
                readRepeat
                        .setImageResource(R.drawable.ienglish_speech_repeat_click);
                MediaPlayerHelp.setState(2);
                listener.setOnSpeechReadConfig();

            } else if (BookContentActivity.speechReadConfig.getMode() == SpeechReadMode.SERIALREAD
                    .value()) {
                // Inside SERIALREAD, single toggles the same way but leaves recover alone, and the
                // mode stays SERIALREAD.
                if (BookContentActivity.speechReadConfig.isSingle()) {
                    BookContentActivity.speechReadConfig.setSingle(false);
                    readSing.setImageResource(R.drawable.ienglish_speech_sing_unclick);
                    readSerialread.setImageResource(R.drawable.ienglish_speech_serialread_click);
                    BookContentActivity.speechReadConfig
                            .setMode(SpeechReadMode.SERIALREAD
                                    .value());
                    FlippedjxbUtils.showToast(context, "恢复连读模式", 0);
                } else {
                    BookContentActivity.speechReadConfig.setSingle(true);
                    readSing.setImageResource(R.drawable.ienglish_speech_sing_click);
                    FlippedjxbUtils.showToast(context,
                            "开启单句模式，连读模式已暂停", 0);
                }
                readPlay.setImageResource(R.drawable.ienglish_speech_pause);
                readSerialread
                        .setImageResource(R.drawable.ienglish_speech_serialread_click);
                MediaPlayerHelp.setState(2);
                listener.setOnSpeechReadConfig();
            } else if (BookContentActivity.speechReadConfig.getMode() == SpeechReadMode.SINGLE
                    .value()) {
                // Leaving SINGLE ends reading: UNNORMAL mode, the play button hidden, playback
                // stopped and DISMISS sent.
                readSing.setImageResource(R.drawable.ienglish_speech_sing_unclick);
                BookContentActivity.speechReadConfig
                        .setMode(SpeechReadMode.UNNORMAL.value());
                readPlay.setVisibility(View.GONE);
                onStop();
                updateListener.SpeechControl(SpeechReadMode.DISMISS, "关闭单句模式");
            } else {
                // From any other mode, such as UNNORMAL, SINGLE starts with state 2 and the pause
                // icon, then the host closes its choose panel and reapplies the config.
                BookContentActivity.speechReadConfig.setSingle(false);
                readSing.setImageResource(R.drawable.ienglish_speech_sing_click);
                BookContentActivity.speechReadConfig
                        .setMode(SpeechReadMode.SINGLE.value());
                FlippedjxbUtils.showToast(context, "开启单句模式", 0);
                readPlay.setVisibility(View.VISIBLE);
                MediaPlayerHelp.setState(2);
                readPlay.setImageResource(R.drawable.ienglish_speech_pause);
                listener.closeChoose();
                listener.setOnSpeechReadConfig();
            }

        } else if (id == R.id.speech_read_serialread) {
            init();
            readPlay.setClickable(true);
            // Single is cleared first, so continuous reading always starts or stops without
            // single-sentence mode.
            BookContentActivity.speechReadConfig.setSingle(false);
            if (BookContentActivity.speechReadConfig.getMode() == SpeechReadMode.SERIALREAD
                    .value()) {
                readSerialread
                        .setImageResource(R.drawable.ienglish_speech_serialread_unclick);
                BookContentActivity.speechReadConfig
                        .setMode(SpeechReadMode.UNNORMAL.value());
                readPlay.setVisibility(View.GONE);
                readPlay.setImageResource(R.drawable.ienglish_speech_play);
                onStop();
                updateListener
                        .SpeechControl(SpeechReadMode.DISMISS, "关闭连读模式");
            } else {
                // Starting continuous reading sets state 2 and the pause icon before the host
                // reapplies the config and closes its choose panel.
                readSerialread
                        .setImageResource(R.drawable.ienglish_speech_serialread_click);
                BookContentActivity.speechReadConfig
                        .setMode(SpeechReadMode.SERIALREAD
                                .value());
                FlippedjxbUtils.showToast(context, "开启连读模式", 0);
                readPlay.setVisibility(View.VISIBLE);
                MediaPlayerHelp.setState(2);
                readPlay.setImageResource(R.drawable.ienglish_speech_pause);
                listener.setOnSpeechReadConfig();
                listener.closeChoose();
            }

        } else if (id == R.id.speech_read_translate) {
            // Flips the shared translate flag, matches the icon to it, and has the host redraw.
            if (BookContentActivity.speechReadConfig.isShowTranslate()) {
                BookContentActivity.speechReadConfig.setShowTranslate(false);
                readTranslate
                        .setImageResource(R.drawable.ienglish_speech_translate_unclick);
                FlippedjxbUtils.showToast(context, "不显示课文翻译", 0);
            } else {
                BookContentActivity.speechReadConfig.setShowTranslate(true);
                readTranslate
                        .setImageResource(R.drawable.ienglish_speech_translate_click);
                FlippedjxbUtils.showToast(context, "显示课文翻译", 0);
            }
            listener.showTranslate();

        } else {
            // Any id not matched above lands here; speech_read_set is the registered button
            // without a branch of its own, and the dialog's save callback does nothing.
            speechReadSetDialog = new SpeechReadSetDialog(context, R.style.dialog);
            speechReadSetDialog.setOnSaveListener(new SpeechReadSetDialog.OnSaveListener() {
                @Override
                public void onSave() {
                }
            });
            speechReadSetDialog.show();
        }

        SensorsDataAutoTrackHelper.trackViewOnClick(v);

    }

    /**
     * A private helper that stops audio, not an Activity lifecycle method.
     */
    private void onStop() {
        MediaPlayerHelp.stop();
    }

    /**
     * Clears only the three mode icons; the play and translate icons stay as they are.
     */
    private void init() {
        readRepeat.setImageResource(R.drawable.ienglish_speech_repeat_unclick);
        readSing.setImageResource(R.drawable.ienglish_speech_sing_unclick);
        readSerialread
                .setImageResource(R.drawable.ienglish_speech_serialread_unclick);
    }

    /**
     * Has an empty body, so calling it changes nothing.
     */
    public void set() {
    }
}
