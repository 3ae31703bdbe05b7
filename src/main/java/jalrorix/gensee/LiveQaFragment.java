/*
 * Shows the live session's question list and lets the user send a question. The host activity
 * supplies the player. Questions arrive through setQuestions and are kept by reference in one
 * list, which the adapter, the handler and onClick all read; onClick also appends the user's own
 * questions to it. Every refresh notifies the adapter and then shows either the list or the
 * no-question text, depending on whether the list is empty. The adapter shows only questions not
 * marked hidden, labels the user's own ones with "我" and lists each question's answers below it.
 * Lifecycle and click methods also report to the analytics helper.
 */
package jalrorix.gensee;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gensee.player.Player;
import com.jalrorix.simplifyspan.unit.TextUnit;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.UUID;

import jalrorix.gensee.bean.AnswerBean;
import jalrorix.gensee.ui.GenseeLiveActivity;

public class LiveQaFragment extends Fragment implements View.OnClickListener {
    private GenseeLiveActivity activity;
    private EditText etQaMsg;
    private Button sendQaBtn;

    private Player mPlayer;
    /**
     * Shared with whoever calls setQuestions, so the caller's later changes are seen here on the
     * next refresh. Null until the first setQuestions or the first question sent.
     */
    private ArrayList<Question> questions;
    private ArrayList<String> uuidList;
    /**
     * Set from outside through setMute; while true, onClick sends nothing and keeps the typed
     * text.
     */
    private boolean isMute;

    private ListView listView;
    private TextView tvNoQa;

    private QaAdapter qaAdapter;

    private static final int REFRESH_VIEW = 1;
    /**
     * Created with no looper argument, so messages run on the looper of the thread that builds the
     * fragment. A REFRESH_VIEW message touches the adapter and both views, so it needs
     * onCreateView to have run first.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_VIEW:
                    qaAdapter.notifyDataSetChanged();
                    // The emptiness check counts every question, hidden ones included. A list
                    // whose questions are all hidden still shows the list view, with zero rows.
                    if (questions.size() == 0) {
                        listView.setVisibility(View.GONE);
                        tvNoQa.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        tvNoQa.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    public static LiveQaFragment newInstance() {
        return new LiveQaFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The host must be a GenseeLiveActivity, or this cast throws ClassCastException. The
        // player is read once here and reused by onClick and by the adapter.
        activity = (GenseeLiveActivity) getActivity();
        mPlayer = activity.getPlayer();//维护一个player的引用
        View view = inflater.inflate(R.layout.fragment_qa, container, false);
        etQaMsg = (EditText) view.findViewById(R.id.et_qa_msg);//输入框
        sendQaBtn = (Button) view.findViewById(R.id.sendQaBtn);//发送按钮

        listView = (ListView) view.findViewById(R.id.lvQa);
        tvNoQa = (TextView) view.findViewById(R.id.tvNoQa);

        // Listeners are set up before the adapter is created. That is why onClick and the handler
        // can rely on every view and the adapter once the view exists.
        initListener();
        initData();

        return view;
    }

    private void initData() {
        qaAdapter = new QaAdapter();
        listView.setAdapter(qaAdapter);
    }

    /**
     * Dropping focus fires the focus listener set up in initListener, and that listener hides the
     * soft keyboard.
     */
    public void clearFocus() {
        if (etQaMsg != null) {
            etQaMsg.clearFocus();
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onResume() {
        // A list set while the fragment was not visible made no refresh, so it is shown here. If
        // no list was ever set, both views keep their layout defaults.
        if (questions != null) {
            qaAdapter.notifyDataSetChanged();
            if (questions.size() == 0) {
                listView.setVisibility(View.GONE);
                tvNoQa.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                tvNoQa.setVisibility(View.GONE);
            }
        }
        super.onResume();
        SensorsDataAutoTrackHelper.trackFragmentResume(this);
    }

    private void initListener() {
        sendQaBtn.setOnClickListener(this);
        etQaMsg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Log.d("LiveQaFragment : ", hasFocus + ", View = " + view);
                // The keyboard is only hidden on focus loss. On focus gain it is left to the
                // system.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!hasFocus) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        // Starts the input unfocused, so the keyboard is not raised when the tab opens.
        etQaMsg.clearFocus();

        etQaMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only the button's look follows the text. The button stays clickable, so an empty
                // send is still caught in onClick.
                if (!TextUtils.isEmpty(charSequence)) {
                    sendQaBtn.setBackgroundResource(R.drawable.btn_send_ennabled);
                    sendQaBtn.setTextColor(Color.WHITE);
                } else {
                    sendQaBtn.setBackgroundResource(R.drawable.btn_send_disabled);
                    sendQaBtn.setTextColor(Color.parseColor("#999999"));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    public ArrayList<Question> getQuestions() {
        return questions;
    }

    public void setQuestions(ArrayList<Question> questions) {
        if (this.questions != questions) {
            this.questions = questions;
        }
        // Refreshes only while visible; otherwise onResume refreshes later. Any pending refresh is
        // dropped and a new one is set for 100 ms, so several calls within 100 ms produce a single
        // refresh.
        if (isVisible()) {
            mHandler.removeMessages(REFRESH_VIEW);
            mHandler.sendEmptyMessageDelayed(REFRESH_VIEW, 100);
        }
    }

    public boolean isMute() {
        return isMute;
    }

    public void setMute(boolean mute) {
        isMute = mute;
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View view) {
        if (view.getId() == R.id.sendQaBtn) {
            // The length check below uses the untrimmed text. For example, "  hi" passes the blank
            // check and counts as 4 characters.
            String contentText = etQaMsg.getText().toString();

            if (TextUtils.isEmpty(contentText.trim())) {
                Toast.makeText(activity.getApplicationContext(), "不能发送空白消息", Toast.LENGTH_SHORT).show();
                etQaMsg.setText("");
                clearFocus();
                // Each early return tracks the click itself, because it skips the tracking call at
                // the end.
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                return;
            }
            // Over 50 characters the text is kept so the user can shorten it. A 51-character
            // message shows the toast and nothing is sent.
            if (contentText.length() > 50) {
                Toast.makeText(activity.getApplicationContext(), "最多输入50个字符", Toast.LENGTH_SHORT).show();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                return;
            }

            // The question goes to the player first. A local copy is then added, so the user's own
            // question appears without waiting for a new list from setQuestions.
            if (!isMute) {
                // The id is the user id followed by a random UUID. The adapter labels a question
                // "我" when its id is this user id followed by a UUID.
                String questionUUID = mPlayer.getSelfInfo().getUserId() + UUID.randomUUID().toString();
                mPlayer.question(questionUUID, contentText);

                Question question = new Question();
                question.setQuestionId(questionUUID);
                question.setContent(contentText);
                question.setAskerName(mPlayer.getSelfInfo().getName());
                question.setAnswers(new ArrayList<AnswerBean>());
                question.setHidden(false);

                // If no list has been set yet, a new one is created here; a later setQuestions
                // then replaces it.
                if (null == questions) {
                    questions = new ArrayList<Question>();
                }
                questions.add(question);
                qaAdapter.notifyDataSetChanged();
                // notifyDataSetChanged redraws the rows at once. The message also runs the list
                // versus no-question switch, which matters when this is the first question.
                mHandler.sendEmptyMessage(REFRESH_VIEW);
                // Scrolls using the question's index in the full list, hidden questions included.
                listView.setSelection(questions.size() - 1);

                etQaMsg.setText("");
            } else {
                Toast.makeText(activity.getApplicationContext(), "你已被禁言", Toast.LENGTH_SHORT).show();
            }
            // Runs after both the sent and the muted paths, so the keyboard closes either way.
            etQaMsg.clearFocus();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @Override
    @SensorsDataInstrumented
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        SensorsDataAutoTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    @SensorsDataInstrumented
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SensorsDataAutoTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    @Override
    @SensorsDataInstrumented
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        SensorsDataAutoTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }

    /**
     * Rows are the questions that are not hidden, in list order. getItem and getItemId carry no
     * data.
     */
    private class QaAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts only questions not hidden. For example, hidden flags [false, true, false]
            // give 2 rows.
            if (questions == null) {
                return 0;
            }
            int count = 0;
            for (Question q : questions) {
                if (!q.isHidden()) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Maps a row position to the question with that many visible questions before it. With
         * hidden flags [false, true, false], position 1 skips the first question, passes the
         * hidden one and returns the third. Null means the position is past the last visible
         * question.
         */
        private Question visibleQuestion(int position) {
            for (Question q : questions) {
                if (!q.isHidden()) {
                    if (position == 0) {
                        return q;
                    }
                    position--;
                }
            }
            return null;
        }

        /**
         * The id must start with the user id and the remainder must round-trip through UUID
         * exactly. With user id "4", an id made for user "42" leaves "2" plus a UUID, 37
         * characters. Parsing that either throws or prints back a different string, so the result
         * is false.
         */
        private boolean isOwnQuestion(String questionId, String userId) {
            if (!questionId.startsWith(userId)) {
                return false;
            }
            String rest = questionId.substring(userId.length());
            try {
                return UUID.fromString(rest).toString().equals(rest);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        @Override
        public Object getItem(int i) {
            // No row object is exposed; getView finds its question through visibleQuestion.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Recycled rows reuse their holder through the tag, so the view lookups only happen on
            // first inflation.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(activity).inflate(R.layout.item_qa_view, viewGroup, false);
                holder.questionLayout = (LinearLayout) view.findViewById(R.id.ll_item_question);
                holder.questionView = (TextView) view.findViewById(R.id.tv_question);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            if (questions != null) {
                Question question = visibleQuestion(i);
                // Hidden questions are not counted as rows, so only visible questions reach here.
                if (question != null) {
                    com.jalrorix.simplifyspan.SpanBuilder builerA = new com.jalrorix.simplifyspan.SpanBuilder(
                            getContext(), holder.questionView);

                    // A question counts as the user's own when its id is the user id followed by
                    // a UUID.
                    String userId = mPlayer.getSelfInfo().getUserId() + "";
                    // The user id is turned into a string with + "" so it can be compared with the
                    // start of the question id.
                    TextUnit specialBuilder = new TextUnit((isOwnQuestion(question.getQuestionId(), userId) ? "我" : question.getAskerName()) + "的提问：");
                    specialBuilder.setTextSize(13.f);
                    specialBuilder.setTextColor(getResources().getColor(R.color.theme_color));
                    builerA.append(specialBuilder).append(question.getContent());
                    holder.questionView.setText(builerA.build());

                    ArrayList<AnswerBean> answers = question.getAnswers();
                    // A recycled row still holds the answer views of its previous question, so
                    // they are removed before this question's answers are added.
                    holder.questionLayout.removeAllViews();
                    for (AnswerBean answerBean : answers) {
                        // Each answer reuses the question row layout and only fills its text view,
                        // placed inside the question's answer container.
                        View answerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_qa_view, viewGroup, false);

                        TextView answerTv = (TextView) answerView.findViewById(R.id.tv_question);

                        com.jalrorix.simplifyspan.SpanBuilder answerBuilder = new com.jalrorix.simplifyspan.SpanBuilder(getContext(), answerTv);

                        TextUnit answerSpecial = new TextUnit("主讲人回复：");
                        answerSpecial.setTextSize(13.f);
                        answerSpecial.setTextColor(Color.parseColor("#00b9ff"));
                        answerBuilder.append(answerSpecial).append(answerBean.getAnswer());
                        answerTv.setText(answerBuilder.build());

                        holder.questionLayout.addView(answerView);
                    }
                }
            }

            return view;
        }
    }

    /**
     * Caches the answer container and the question text view of one row, kept in the row's tag.
     */
    static class ViewHolder {
        LinearLayout questionLayout;
        TextView questionView;
    }
}
