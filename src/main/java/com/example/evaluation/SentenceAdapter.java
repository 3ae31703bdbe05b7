/*
 * Backs a RecyclerView with one row per exercise sentence plus a final submit row, reading
 * sentences and results from the hosting EvaluationActivity. Each sentence row shows its scores
 * once a result exists and plays either the reference audio or the user's recording through its
 * own player. It also runs a press-and-hold recording gesture that hands start, stop and cancel to
 * the activity. Bound sentence holders are kept in an array by position, so the activity can push
 * volume levels through updateVolume and redraw trial hints through refreshModeHint.
 * recordingPosition, set when a recording starts, links the touch gesture to those volume updates.
 */
package com.example.evaluation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.carlos.voiceline.mylibrary.VoiceLineView;
import com.example.evaluation.model.Exercise;
import com.example.evaluation.model.SentenceBean;
import com.example.evaluation.model.WordBean;
import com.example.evaluation.view.RecordView;
import com.example.evaluation.view.WordScrollView;
import com.google.android.exoplayer.lib.ExoUtil;
import com.google.android.exoplayer2.Player;
import com.jalrorix.simplifyspan.SpanBuilder;
import com.jalrorix.simplifyspan.unit.TextUnit;
import com.jalrorix.tools.NoticeHelper;
import com.jalrorix.tools.PermissionUtils;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.PrefUtils;
import com.jalrorix.util.http.HttpClientHolder;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.List;

class SentenceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private EvaluationActivity activity;
    /**
     * A position below exercises.size() is a sentence row; position exactly exercises.size() is
     * the single submit row.
     */
    private final int TYPE_SENTENCE = 0;
    private final int TYPE_COMMIT = 1;
    /**
     * Results indexed like exercises; a null entry means the sentence is not scored yet, which
     * bindSentence and onClick both check.
     */
    private SentenceBean[] sentenceBeans;
    private List<Exercise.ExercisesBean> exercises;
    private CommitHolder commitHolder;
    private int hintColor;
    private int highlightColor;
    /**
     * Holder last bound at each sentence position; an entry stays null until its row is first
     * bound. Nothing clears an entry, so a reused holder can still sit at its old index after
     * being bound elsewhere.
     */
    private RecyclerView.ViewHolder[] holders;
    /**
     * Row whose record button was last pressed, shared by all holders and read by updateVolume;
     * starts at 0.
     */
    private int recordingPosition;

    /**
     * The cast throws ClassCastException unless context is an EvaluationActivity. Sentences and
     * exercises are read once here, so the row count is fixed for the adapter's lifetime.
     */
    SentenceAdapter(Context context) {
        activity = (EvaluationActivity) context;
        hintColor = activity.getResources().getColor(R.color.evaluation_hint_color);
        highlightColor = Color.parseColor("#00b9ff");
        sentenceBeans = activity.getSentences();
        exercises = activity.getExercise().getExercises();
        // Sized for sentence rows only, so valid indexes run from 0 to exercises.size() - 1.
        holders = new SentenceHolder[exercises.size()];
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 exercises, positions 0, 1 and 2 are sentences and position 3 is the
        // submit row.
        return position == exercises.size() ? TYPE_COMMIT : TYPE_SENTENCE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_SENTENCE) {
            holder = new SentenceHolder(inflater.inflate(R.layout.evaluation_layout_sentence, parent, false));
        } else {
            View view = inflater.inflate(R.layout.evaluation_layout_commit, parent, false);
            holder = new CommitHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_SENTENCE) {
            SentenceHolder sentenceHolder = (SentenceHolder) holder;
            bindSentence(sentenceHolder, position);
            // Only sentence holders are stored, which matches the array's SentenceHolder[] runtime
            // type; storing a CommitHolder would throw ArrayStoreException.
            holders[position] = holder;
        } else {
            commitHolder = (CommitHolder) holder;
        }
    }

    /**
     * Fills one sentence row: the text and the reference-audio icon every time, then either the
     * scored layout from the bean or the unscored layout with its mode hint. position must be
     * below both sentenceBeans.length and exercises.size().
     */
    private void bindSentence(SentenceHolder holder, int position) {
        SentenceBean bean = sentenceBeans[position];//展示评测结果
        holder.tvSentence.setText(exercises.get(position).getQuestion().getContent_display());

        // An empty or null audio URL shows the no-audio icon; onClick tests the same condition and
        // shows a hint instead of playing.
        if (TextUtils.isEmpty(exercises.get(position).getQuestion().getAudio())) {//ai发音
            holder.ivAiRead.setBackgroundResource(R.drawable.evaluation_ai_no_audio);
        } else {
            holder.ivAiRead.setBackgroundResource(R.drawable.evaluation_ai_default);
        }

        if (bean != null) {
            holder.llNormalScore.setVisibility(View.VISIBLE);
            boolean expertMode = bean.isExpertMode();//是否是专家模式

            // A buyer always sees the expert scores and no mode row, whatever the bean's own mode
            // flag says.
            if (activity.isBuy()) {
                holder.llModeNormal.setVisibility(View.GONE);
                holder.llExpertScore.setVisibility(View.VISIBLE);
            } else {
                // In standard mode a logged-in user gets the remaining trial count or a used-up
                // notice. For a logged-out user the hint is not set, so a reused row keeps its
                // earlier text.
                if (!expertMode) {
                    final Drawable drawable1 = activity.getResources().getDrawable(R.drawable.evaluation_switch_default);
                    // setCompoundDrawables draws nothing unless the drawable has bounds, so they
                    // are set to its minimum size first.
                    drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
                    holder.tvModeSwitch.setCompoundDrawables(drawable1, null, null, null);//显示标准模式
                    holder.tvModeSwitch.setText("标准模式");
                    if (CommonUtils.isLogin(activity)) {
                        if (activity.getExperienceCount() > 0) {
                            SpanBuilder simplifySpanBuild = new SpanBuilder(activity, holder.tvModeHint);
                            int color = activity.getResources().getColor(R.color.theme_color);
                            CharSequence string = simplifySpanBuild.append("点击切换")
                                    .append(new TextUnit("专家模式").setTextColor(color))
                                    .append("，还有")
                                    .append(new TextUnit("" + activity.getExperienceCount()).setTextColor(color))
                                    .append("次体验机会").build();
                            holder.tvModeHint.setText(string);
                        } else {
                            holder.tvModeHint.setText("您的专家模式体验次数已用完");
                        }
                    }
                }
                // The bean's expert flag picks which one of the mode row and the expert score row
                // is visible; INVISIBLE keeps the hidden one's space.
                holder.llModeNormal.setVisibility(expertMode ? View.INVISIBLE : View.VISIBLE);
                holder.llExpertScore.setVisibility(expertMode ? View.VISIBLE : View.INVISIBLE);
                // For a scored sentence the expert choice lives on the bean, which onClick sets,
                // so the holder flag is cleared here.
                holder.expertMode = false;
            }
            if (bean.getMp3Path() != null) {//用户发音
                holder.ivNormalRead.setVisibility(View.VISIBLE);
            } else {
                holder.ivNormalRead.setVisibility(View.INVISIBLE);
            }
            // The overall score sets one color for both the score and its comment; for example, 72
            // gets the middle comment from getScoreComment.
            int i = bean.getOverall();//总分
            final int color = activity.getScoreColor(i);
            holder.tvNormalScore.setTextColor(color);
            holder.tvNormalScore.setText(String.valueOf(i));
            holder.tvNormalComment.setTextColor(color);
            String string = getScoreComment(i);//评语
            holder.tvNormalComment.setText(string);

            int fluency = bean.getFluency();//流畅度
            final int fluencyColor = activity.getScoreColor(fluency);
            int integrity = bean.getIntegrity();//完整度
            final int integrityColor = activity.getScoreColor(integrity);
            int rhythm = bean.getRhythm();//标准度
            final int rhythmColor = activity.getScoreColor(rhythm);
            // The three sub-scores share one span, and getScoreColor colors each number by its own
            // value.
            SpanBuilder simplifySpanBuild = new SpanBuilder(activity, holder.tvExpertScore);
            CharSequence s = simplifySpanBuild
                    .append("流畅度：")
                    .append(new TextUnit("" + fluency).setTextColor(fluencyColor))
                    .append("  完整度：")
                    .append(new TextUnit("" + integrity).setTextColor(integrityColor))
                    .append("  标准度：")
                    .append(new TextUnit("" + rhythm).setTextColor(rhythmColor))
                    .build();
            holder.tvExpertScore.setText(s);

            List<WordBean> words = bean.getWords();//评测信息
            // A fresh layout manager and WordAdapter are set on every bind, so a reused row never
            // keeps the previous sentence's words.
            LinearLayoutManager manager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
            holder.wordRecycler.setLayoutManager(manager);
            holder.wordRecycler.setAdapter(new WordAdapter(words));
        } else {
            holder.llNormalScore.setVisibility(View.INVISIBLE);
            holder.llExpertScore.setVisibility(View.INVISIBLE);
            holder.llModeNormal.setVisibility(View.VISIBLE);
            if (activity.isBuy()) {
                holder.showExpertMode();
            } else if (CommonUtils.isLogin(activity)) {
                if (activity.getExperienceCount() > 0) {
                    SpanBuilder simplifySpanBuild = new SpanBuilder(activity, holder.tvModeHint);
                    int color = activity.getResources().getColor(R.color.theme_color);
                    CharSequence string = simplifySpanBuild.append("点击切换")
                            .append(new TextUnit("专家模式").setTextColor(color))
                            .append("，还有")
                            .append(new TextUnit("" + activity.getExperienceCount()).setTextColor(color))
                            .append("次体验机会").build();
                    holder.tvModeHint.setText(string);
                } else {
                    holder.tvModeHint.setText("您的专家模式体验次数已用完");
                }
            }
        }

    }

    /**
     * One sentence row. It holds the bound views, its own audio player, and flags for which play
     * icon is active, whether expert mode was chosen before a result exists, and whether the
     * current gesture will cancel.
     */
    class SentenceHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ExoUtil.PlayListener {
        @BindView(R.id.tvSentence)
        TextView tvSentence;
        @BindView(R.id.ll_ai_read)
        LinearLayout llAiRead;
        @BindView(R.id.tvStartRecord)
        TextView tvStartRecord;
        @BindView(R.id.ivRecord)
        RecordView ivRecord;
        @BindView(R.id.iv_normal_read)
        ImageView ivNormalRead;
        @BindView(R.id.tv_normal_score)
        TextView tvNormalScore;
        @BindView(R.id.tv_normal_comment)
        TextView tvNormalComment;
        @BindView(R.id.ll_normal_score)
        LinearLayout llNormalScore;
        @BindView(R.id.tvModeHint)
        TextView tvModeHint;
        @BindView(R.id.ll_mode_normal)
        LinearLayout llModeNormal;
        @BindView(R.id.tv_expert_score)
        TextView tvExpertScore;
        @BindView(R.id.ll_expert_score)
        LinearLayout llExpertScore;
        @BindView(R.id.iv_ai_read)
        ImageView ivAiRead;
        @BindView(R.id.tvModeSwitch)
        TextView tvModeSwitch;
        @BindView(R.id.wordRecycler)
        WordScrollView wordRecycler;
        @BindView(R.id.voicLine)
        VoiceLineView voiceLineView;
        @BindView(R.id.tvCancelRecord)
        TextView tvCancelRecord;

        ExoUtil player;
        /**
         * aiReading and userReading mark which icon was switched to its playing image, so the end
         * or failure of playback can restore it; nothing clears them when playback ends.
         */
        boolean aiReading;
        boolean userReading;
        /**
         * Expert choice for a sentence with no result yet. It is reset after a non-buyer's
         * recording and on each bind of a scored sentence.
         */
        boolean expertMode;
        boolean cancelRecord;//取消练习

        SentenceHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            player = createPlayer();
            player.setListener(this);
            ivRecord.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    boolean b = true;
                    // Permission is read on every event, but only the down event acts on it.
                    boolean hasPermission = activity.getPackageManager().checkPermission("android.permission.RECORD_AUDIO"
                            , activity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
                    if (action == MotionEvent.ACTION_DOWN) {//按下
                        // Stops the parent from taking the gesture as a scroll, so dragging off
                        // the button reaches this listener as moves.
                        ivRecord.getParent().requestDisallowInterceptTouchEvent(true);
                        if (hasPermission) {
                            // A new recording is refused while the activity is still evaluating or
                            // while isCsEngineFallback() is true; returning false reports the down
                            // event as unconsumed.
                            if (activity.recording) {
                                activity.toast("请耐心等待评测结果...");
                                b = false;
                            } else if (activity.isCsEngineFallback()) {
                                activity.toast("评测失败，请稍后重试...");
                                b = false;
                            } else {
                                // Playback stops first. The pressed position is saved for
                                // updateVolume, and the voice line replaces the start prompt at
                                // zero volume.
                                player.setPlaying(false);
                                recordingPosition = getAdapterPosition();

                                tvStartRecord.setVisibility(View.INVISIBLE);
                                voiceLineView.setVisibility(View.VISIBLE);
                                voiceLineView.setVolume(0);

                                ivRecord.setBackgroundResource(R.drawable.evaluation_record_pressed);

                                // The text sent for evaluation is the exercise's content, not the
                                // content_display shown in tvSentence.
                                String sentence = exercises.get(recordingPosition).getQuestion().getContent();
                                activity.startSentenceEval(sentence, recordingPosition, expertMode);
                            }
                        } else {
                            // Without permission the press only asks for it; the grant callback is
                            // empty, so the user must press again to record.
                            PermissionUtils.requestPermissions(activity, new PermissionUtils.PermissionCallback() {
                                @Override
                                public void onGranted() {
                                    //权限获取成功后的回调
                                }
                            }, "android.permission.RECORD_AUDIO");
                        }

                    } else if (action == MotionEvent.ACTION_MOVE) {//拖动
                        // Coordinates are relative to the button, so a point outside 0..width by
                        // 0..height, such as x = -5, marks the gesture for cancel. Moving back
                        // inside clears the mark.
                        cancelRecord = event.getX() < 0
                                || event.getX() > ivRecord.getWidth()
                                || event.getY() < 0
                                || event.getY() > ivRecord.getHeight();
                        if (cancelRecord) {
                            tvCancelRecord.setVisibility(View.VISIBLE);
                        } else {
                            tvCancelRecord.setVisibility(View.GONE);
                        }


                    } else if (action == MotionEvent.ACTION_UP ||
                            action == MotionEvent.ACTION_CANCEL) {//抬起
                        Log.i("TAG", "SentenceHolder onTouch() action = " + action);
                        // Up and cancel both restore the idle look: start prompt in the hint
                        // color, no voice line, no cancel label, unpressed button.
                        tvStartRecord.setVisibility(View.VISIBLE);
                        voiceLineView.setVisibility(View.GONE);
                        tvStartRecord.setText("长按话筒，开始录音");
                        tvStartRecord.setTextColor(hintColor);
                        tvCancelRecord.setVisibility(View.GONE);
                        ivRecord.setBackgroundResource(R.drawable.evaluation_record_unpressed);
                        // A release inside stops the engine so the recording gets evaluated. A
                        // release outside resets the flag for the next gesture and cancels the
                        // engine instead.
                        if (!cancelRecord) {
                            activity.stopEngine();//停止练习调用函数
                            // For a non-buyer, expert mode lasts for one recording on this row.
                            if (!activity.isBuy() && expertMode) {
                                expertMode = false;
                            }
                        } else {
                            cancelRecord = false;
                            activity.cancelEngine();//取消练习
                        }
                    }
                    return b;
                }
            });

            llAiRead.setOnClickListener(this);
            tvModeSwitch.setOnClickListener(this);
            ivNormalRead.setOnClickListener(this);
        }

        /**
         * Looks up the bean at the row's current adapter position; it may be null for an unscored
         * sentence.
         */
        @Override
        @SensorsDataInstrumented
        public void onClick(View v) {
            int id = v.getId();
            SentenceBean bean = sentenceBeans[getAdapterPosition()];
            if (id == R.id.ll_ai_read) {
                String url = exercises.get(getAdapterPosition()).getQuestion().getAudio();
                if (TextUtils.isEmpty(url)) {
                    activity.showNoAudioHint();
                } else {
                    aiReading = true;
                    Log.i("TAG", "isUserReading = " + userReading);
                    // Only one icon shows as playing at a time, so an active user-playback icon is
                    // reset before the AI icon is set.
                    if (userReading) {
                        userReading = false;
                        Glide.with(activity)
                                .load(R.drawable.evaluation_user_default)
                                .into(ivNormalRead);
                    }
                    llAiRead.setBackgroundResource(R.drawable.evaluation_ai_read_bg);
                    Glide.with(activity)
                            .load(R.drawable.evaluation_ai_read)
                            .into(ivAiRead);
                    player.play(Uri.parse(url));
                }
            } else if (id == R.id.tvModeSwitch) {
                // Switching modes needs a login. The click is tracked before this early return
                // because the return skips the tracking call at the end.
                if (!CommonUtils.isLogin(activity)) {
                    new AlertDialog.Builder(activity)
                            .setCancelable(true)
                            .setMessage("体验专家模式要求先登录哦")
                            .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                                @SensorsDataInstrumented
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    NoticeHelper.openLogin();
                                    SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @SensorsDataInstrumented
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                                }
                            }).show();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    return;
                }
                // A buyer's switch only opens the purchase page.
                if (activity.isBuy()) {
                    NoticeHelper.openUrl(activity.getBuyUrl());
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    return;
                }
                // Entering expert mode spends one trial, so a count of 3 becomes 2. Clicking again
                // while already in expert mode opens the purchase page and spends nothing.
                if (activity.getExperienceCount() > 0) {
                    if (activity.isSentenceHintEnabled()) {
                        activity.showBuyExpertDialog();
                    }
                    if (!expertMode) {
                        expertMode = true;
                        showExpertMode();
                        activity.setExperienceCount(activity.getExperienceCount() - 1);

                        // Without a result the mode row stays visible for recording; with one it
                        // is hidden in favour of the scores.
                        if (bean == null) {
                            llNormalScore.setVisibility(View.INVISIBLE);
                            llModeNormal.setVisibility(View.VISIBLE);
                        } else {
                            llNormalScore.setVisibility(View.VISIBLE);
                            llModeNormal.setVisibility(View.GONE);
                        }
                        llExpertScore.setVisibility(View.VISIBLE);
                    } else {
                        NoticeHelper.openUrl(activity.getBuyUrl());
                    }
                    if (bean != null) {
                        bean.setExpertMode(true);
                    }
                    // With a trial spent, expertMode ends true exactly when this sentence has no
                    // result. With a result, the mode lives on the bean via setExpertMode instead.
                    expertMode = bean == null;
                } else {
                    // With no trials left, a dialog asks about buying; only a true result opens
                    // the purchase page.
                    activity.showDialog("您的专家模式体验次数已用完，是否前往购买？",
                            "立即前往", "下次再说", false)
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean aBoolean) throws Exception {
                                    if (aBoolean) {
                                        NoticeHelper.openUrl(activity.getBuyUrl());
                                    }
                                }
                            });
                }
            } else if (id == R.id.iv_normal_read) {
                // Mirrors the AI branch: the AI icon and background are reset first. The user icon
                // switches to playing even when there is no recording to play.
                userReading = true;
                Log.i("TAG", "isAiReading = " + aiReading);
                if (aiReading) {
                    aiReading = false;
                    Glide.with(activity)
                            .load(R.drawable.evaluation_ai_default)
                            .into(ivAiRead);
                    llAiRead.setBackgroundResource(R.drawable.evaluation_ai_unread_bg);
                }
                Glide.with(activity)
                        .load(R.drawable.evaluation_user_read)
                        .into(ivNormalRead);
                if (bean != null) {
                    String url = bean.getMp3Path();
                    if (!TextUtils.isEmpty(url)) {
                        player.play(Uri.parse(url));
                    }
                }
            }
            // Every path that reaches here is tracked; the two early returns above track before
            // returning.
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }

        /**
         * Sets the expert icon and label, and a hint with a count read from preferences under
         * join_count, or a fixed default if nothing is stored.
         */
        private void showExpertMode() {
            final Drawable drawable1 = activity.getResources().getDrawable(R.drawable.evaluation_mode_expert);
            drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
            tvModeSwitch.setCompoundDrawables(drawable1, null, null, null);//显示专家模式
            tvModeSwitch.setText("专家模式");
            SpanBuilder simplifySpanBuild = new SpanBuilder(activity, tvModeHint);
            simplifySpanBuild.append("已有")
                    .append(new TextUnit("" + PrefUtils.getInt(activity, "join_count", 999999)).setTextColor(activity.getResources().getColor(R.color.theme_color)))
                    .append("人使用了").append(new TextUnit("专家模式").setTextColor(activity.getResources().getColor(R.color.theme_color)));
            tvModeHint.setText(simplifySpanBuild.build());
        }

        /**
         * Builds a per-row player on the application context, the shared HTTP client and user
         * agent, and an audio_cache folder in the cache directory.
         */
        ExoUtil createPlayer() {
            return new ExoUtil(activity.getApplicationContext(),
                    HttpClientHolder.getClient(),
                    HttpClientHolder.getInstance().getUserAgent(),
                    new File(activity.getCacheDir(), "audio_cache"));
        }

        @Override
        public void playStateChange(boolean playbackOrBuffering, int playbackState) {
            // Playback counts as over when it has ended or is neither playing nor buffering. Each
            // icon marked as playing is then returned to its idle image, and any exception is
            // printed rather than thrown.
            if (playbackState == Player.STATE_ENDED || !playbackOrBuffering) {
                try {
                    Log.i("TAG", "playStateChange() end" + "---isUserReading = " + userReading + ",isAiReading = " + aiReading);
                    if (userReading) {
                        Glide.with(activity).load(R.drawable.evaluation_user_default).into(ivNormalRead);
                    }
                    if (aiReading) {
                        Glide.with(activity).load(R.drawable.evaluation_ai_default).into(ivAiRead);
                        llAiRead.setBackgroundResource(R.drawable.evaluation_ai_unread_bg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void playUpdate(long currentPosition, long duration, long buffered) {
        }

        @Override
        public void playError(String error) {
            // The toast shows first; the icons are reset only while the activity is not finishing.
            activity.toast("音频下载失败");
            if (activity.isFinishing()) return;
            if (userReading) {
                Glide.with(activity).load(R.drawable.evaluation_user_default).into(ivNormalRead);
            }
            if (aiReading) {
                Glide.with(activity).load(R.drawable.evaluation_ai_default).into(ivAiRead);
                llAiRead.setBackgroundResource(R.drawable.evaluation_ai_unread_bg);
            }
        }

        @Override
        public void focusChange(boolean hasFocus) {

        }

        @Override
        public void speedChanged(float speed) {
        }
    }

    @Override
    public int getItemCount() {
        return exercises.size() + 1;
    }

    /**
     * 85 and up gets the top comment, 60 to 84 the middle one, and anything lower the
     * encouragement; so 85 is top and 59 is bottom.
     */
    private String getScoreComment(int score) {
        String comment;
        if (score >= 85) {
            comment = "你读的真棒！";
        } else if (score >= 60) {
            comment = "你读的还不错哦！";
        } else {
            comment = "要继续努力呢！";
        }
        return comment;
    }

    /**
     * Returns the adapter's own array, so callers see later binds; entries may be null.
     */
    RecyclerView.ViewHolder[] getHolders() {
        return holders;
    }

    /**
     * Redraws the trial hint on row i after the count changes, using the same text as
     * bindSentence. It does nothing for the submit row, an unbound row, a row in expert mode, a
     * logged-out user or a buyer.
     */
    void refreshModeHint(int i) {
        // This check also keeps i inside holders, whose length is one less than getItemCount().
        if (i == getItemCount() - 1) return;
        SentenceHolder holder = (SentenceHolder) holders[i];
        if (holder == null) return;
        if (holder.expertMode) return;
        if (!CommonUtils.isLogin(activity)) return;
        if (activity.isBuy()) return;
        if (activity.getExperienceCount() > 0) {
            SpanBuilder simplifySpanBuild = new SpanBuilder(activity, holder.tvModeHint);
            int color = activity.getResources().getColor(R.color.theme_color);
            CharSequence string = simplifySpanBuild.append("点击切换")
                    .append(new TextUnit("专家模式").setTextColor(color))
                    .append("，还有")
                    .append(new TextUnit("" + activity.getExperienceCount()).setTextColor(color))
                    .append("次体验机会").build();
            holder.tvModeHint.setText(string);
        } else {
            holder.tvModeHint.setText("您的专家模式体验次数已用完");
        }
    }

    /**
     * Moves the voice line on the row being recorded, with i doubled first, so 30 becomes 60.
     */
    void updateVolume(int i) {
        // The submit row index lies outside holders, and an unbound row has no holder.
        if (recordingPosition == getItemCount() - 1) return;
        SentenceHolder holder = (SentenceHolder) holders[recordingPosition];
        if (holder == null) return;
        holder.voiceLineView.setVolume(i * 2);
        holder.voiceLineView.run();
    }


    /**
     * Submit row after all sentences; its button hands the whole evaluation to the activity.
     */
    class CommitHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.btn_commit)
        Button btnCommit;
        @BindView(R.id.ll_eval_complete)
        LinearLayout llEvalComplete;
        @BindView(R.id.ll_eval_uncomplete)
        LinearLayout llEvalUnComplete;

        CommitHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            btnCommit.setOnClickListener(new View.OnClickListener() {
                @SensorsDataInstrumented
                @Override
                public void onClick(View v) {
                    activity.submitEvaluation();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
    }


}
