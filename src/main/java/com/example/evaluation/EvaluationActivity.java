/*
 * Runs a sentence-by-sentence speech evaluation screen: it downloads an exercise set as JSON from
 * the intent URL, shows each sentence in a horizontal picker followed by one extra commit page,
 * and records and scores each sentence through either the online_cs engine path or the Sing engine
 * path, chosen by engineType. Engine results arrive through the overridden handle* callbacks and
 * are stored in the sentences array, which is indexed like the exercise list; when every slot is
 * filled, an average score is shown. Submitting uploads the recordings one by one to OSS with the
 * STS credentials from the exercise response, then posts a score body and, on success, opens the
 * returned result URL. A main-thread Handler serializes selection refresh (what 1), hint dismissal
 * (2) and the fallback from online_cs to offline_xs (3). A pay-result local broadcast and a login
 * event both reload the exercise.
 */
package com.example.evaluation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.example.evaluation.api.EvaluationApiFactory;
import com.example.evaluation.model.BaseNetResult;
import com.example.evaluation.model.EvaluationBody;
import com.example.evaluation.model.Exercise;
import com.example.evaluation.model.SentenceBean;
import com.example.evaluation.model.WordBean;
import com.google.gson.Gson;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.event.LoginStatusEvent;
import com.jalrorix.commonlib.event.OssEvent;
import com.jalrorix.commonlib.model.ChiShengPhrasesResult;
import com.jalrorix.commonlib.model.OssToken;
import com.jalrorix.commonlib.model.XSResult;
import com.jalrorix.simplifyspan.SpanBuilder;
import com.jalrorix.simplifyspan.unit.TextUnit;
import com.jalrorix.tools.NoticeHelper;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.NetworkUtils;
import com.jalrorix.util.PrefUtils;
import com.jalrorix.util.http.HttpClientHolder;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.Orientation;
import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;
import com.yarolegovich.discretescrollview.transform.Pivot;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 逐句评测
 * 分数颜色：85分及以上、60分 ~ 84分、60分以下各用一种颜色
 */
@Route(path = "/jalrorixEvaluation/openEvaluation")
public class EvaluationActivity extends AbsFunctionActivity {

    /**
     * Intent extra keys; onCreate reads the URL, book id and page number, and the pay-result
     * receiver matches the product id extra against productId.
     */
    public static String EXTRA_URL = "url";
    public static String EXTRA_TYPE = "type";
    public static String EXTRA_ENGINE_TYPE = "engine_type";
    public static String EXTRA_BOOK_ID = "book_id";
    public static String EXTRA_PAGE_NO = "page_no";
    public static String EXTRA_PRODUCT_ID = "product_id";

    /**
     * Evaluated once when the class is initialized, so it uses whatever base URL HttpClientHolder
     * returns at that moment.
     */
    public static String postAudioScoreUrl = HttpClientHolder.getInstance().getBaseUrl() + "/api/app/postaudioscore";

    @BindView(R.id.fl_eval_container)
    FrameLayout flEvalContainer;
    @BindView(R.id.ivBack)
    ImageView ivBack;
    @BindView(R.id.tvCurrent)
    TextView tvCurrent;
    @BindView(R.id.tvTotal)
    TextView tvTotal;
    @BindView(R.id.fl_top_score)
    FrameLayout flTopScore;
    @BindView(R.id.tvAverageScore)
    TextView tvAverageScore;
    @BindView(R.id.ivQuestion)
    ImageView ivQuestion;
    @BindView(R.id.item_picker)
    DiscreteScrollView itemPicker;
    @BindView(R.id.rv_sentence_number)
    RecyclerView rvSentenceNumber;

    private BroadcastReceiver resultReceiver;
    private String url;
    /**
     * Used when the response carries no enginetype; bindExercise overwrites it on first setup, and
     * handler message 3 switches it to offline_xs.
     */
    private String engineType = "mix_xs";
    private OssToken ossToken;
    /**
     * Truncated mean of all overall scores, computed only once every sentence has a result; until
     * then it stays 0 and is sent as avg_score.
     */
    private int averageScore;
    public boolean recording;
    /**
     * One slot per exercise, null until that sentence has been scored; completedCount tracks how
     * many slots are non-null.
     */
    private SentenceBean[] sentences;
    /**
     * Index of the sentence being recorded, set by startSentenceEval; handleEngineStop writes the
     * parsed result into this slot.
     */
    private int currentIndex;
    private String bookId;
    private String pageNo;
    private Exercise exercise;
    private boolean buyable;
    private String buyUrl;
    private int userId;
    private String productId;
    private SentenceAdapter sentenceAdapter;
    private SentenceAdapter2 numberAdapter;
    private String objectKeyPrefix;
    private int colorFail;
    private int colorFine;
    private int colorExcellent;
    private List<Exercise.ExercisesBean> exercises;
    /**
     * Initialized from the server response, exposed through getter and setter, and reported back
     * in onDestroy unless a submission succeeded.
     */
    private int experienceCount;//剩余体验次数
    /**
     * Guards the one-time engine and adapter setup, so later reloads after login or payment only
     * refresh the bound views.
     */
    private boolean sentencesReady;
    private boolean loggedIn;
    private boolean submitted;
    /**
     * Picker position of the current sentence, or -1 while the commit page after the last sentence
     * is showing.
     */
    private int selectedIndex;
    private PopupWindow hintPopup;
    private TextView noAudioHintView;
    private boolean sentenceHintEnabled = true;
    private boolean expertMode;
    private boolean singEngineReady;//单机引擎是否就绪
    private boolean csEngineFailed;//在线引擎是否失败
    /**
     * Path of the most recent recording; buildRecordPath sets it on every new recording and
     * handleEngineStop reads it, so one path is in flight at a time.
     */
    private String recordPath;
    /**
     * Incremented only when a slot goes from null to filled, so re-recording a sentence does not
     * count it twice; equals sentences.length once all are done.
     */
    private int completedCount = 0;

    /**
     * The no-argument Handler binds to the looper of the thread creating the activity, so all
     * three message types run on the main thread. Message 1 carries the selected index in obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshSelection((Integer) msg.obj);
                    break;
                case 2:
                    hintPopup.dismiss();
                    break;
                // Fallback path, posted by both online init failure and online evaluation errors;
                // the offline engine is initialized without showing a progress dialog.
                case 3: { //降级
                    engineType = "offline_xs";
                    initSingEngine(engineType);
                    break;
                }
            }
        }
    };

    /**
     * Applies a settled picker selection: it scrolls the number strip, refreshes the hint and
     * updates the counter. For -1, meaning the commit page, the counter shows exercises.size() +
     * 1, e.g. "6" with 5 sentences, matching the extra page in the total.
     */
    private void refreshSelection(int targetSelectedIndex) {
        if (targetSelectedIndex != -1) {
            rvSentenceNumber.scrollToPosition(targetSelectedIndex);
            sentenceAdapter.refreshModeHint(targetSelectedIndex);
            tvCurrent.setText("" + (selectedIndex + 1));
        } else {
            tvCurrent.setText("" + (exercises.size() + 1));
        }
        numberAdapter.setSelectedPosition(targetSelectedIndex);
    }

    /**
     * Indexed with nextInt(3), so each of the three tips can be picked.
     */
    private String[] networkErrorTips = {"盒子发现您网络不见啦，快去找找！", "您的网络已中断/ 网络已断开，请重新连接", "网络有点差哦，建议换个网络环境试一下"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the user reads and records.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.evaluation_activity);
        ButterKnife.bind(this);
        Intent intent = getIntent();
        url = intent.getStringExtra(EXTRA_URL);
        bookId = intent.getStringExtra(EXTRA_BOOK_ID);
        pageNo = intent.getStringExtra(EXTRA_PAGE_NO);
        loggedIn = CommonUtils.isLogin(this);
        // Reloads only when the broadcast's product id equals productId; productId stays null
        // until the first bindExercise, so earlier broadcasts are ignored.
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String product_id = intent.getStringExtra(EXTRA_PRODUCT_ID);
                if (!TextUtils.isEmpty(product_id) && product_id.equals(productId)) {
                    new LoadExerciseTask().execute();
                }
            }
        };
        // Unregistered in onDestroy with the same instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("jalrorix.action.pay_result"));
        initColors();
        // First load; the UI is bound on the main thread in onPostExecute.
        new LoadExerciseTask().execute();
    }

    /**
     * Reloads only on a transition from logged out to logged in; a logout event just clears the
     * flag and keeps the loaded exercise.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleLoginEvent(LoginStatusEvent event) {
        if (!loggedIn && event.isLogin) {
            loggedIn = true;
            new LoadExerciseTask().execute();
        } else if (!event.isLogin) {
            loggedIn = false;
        }
    }

    private void initColors() {
        Resources resources = getResources();
        colorFail = resources.getColor(R.color.evaluation_score_fail);
        colorFine = resources.getColor(R.color.evaluation_score_fine);
        colorExcellent = resources.getColor(R.color.evaluation_score_exl);
    }

    /**
     * Boundaries are inclusive: 85 gives colorExcellent, 84 and 60 give colorFine, and 59 gives
     * colorFail.
     */
    public int getScoreColor(int score) {
        return score >= 85 ? colorExcellent : score >= 60 ? colorFine : colorFail;
    }

    /**
     * Fetches the exercise JSON off the main thread into the exercise field, then hands it to
     * bindExercise on the main thread.
     */
    private class LoadExerciseTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            showProgress("正在加载数据...");
        }

        @Override
        protected Void doInBackground(Void... params) {
            // FORCE_NETWORK skips the HTTP cache, so a reload after payment or login sees the
            // updated user info.
            Request request = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(url).build();
            try {
                Response response = getOkHttpClient().newCall(request).execute();
                // On a non-2xx response the field keeps its previous value, so a failed reload
                // rebinds the old exercise instead of showing the failure toast.
                if (response.isSuccessful()) {
                    byte[] results = response.body().bytes();
                    // Decodes the bytes with the platform default charset.
                    String result = new String(results);
                    exercise = new Gson().fromJson(result, Exercise.class);
                }
                if (response.body() != null) {
                    response.body().close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            hideProgress();
            if (exercise != null) {
                bindExercise();
            } else {
                toast("获取数据失败");
            }
        }
    }

    /**
     * Applies a loaded exercise. It always refreshes the user data and OSS credentials. Only the
     * first successful bind with sentences initializes the engine and builds the picker, number
     * strip and help button; later binds just rebind the sentence adapter. A non-zero error code
     * shows the server's description.
     */
    private void bindExercise() {
        if (exercise != null) {
            if (exercise.getError_code() == 0) {
                Exercise.UserinfoBean userinfoBean = exercise.getUserinfo();
                Exercise.ParamsBean paramsBean = exercise.getParams();
                int join_count = userinfoBean.getJoin_count();//参与评测次数
                this.productId = userinfoBean.getProduct_id();
                // Stores the join count in preferences under the key join_count.
                PrefUtils.putInt(this, "join_count", join_count);
                String enginetype = userinfoBean.getEnginetype();//引擎类型，如 online_cs、offline_xs
                userId = userinfoBean.getUserid();
                ossToken = new OssToken();
                ossToken.endpoint = paramsBean.getEndpoint();
                ossToken.AccessKeyId = paramsBean.getAccessKeyId();
                ossToken.AccessKeySecret = paramsBean.getAccessKeySecret();
                objectKeyPrefix = paramsBean.getObjectKey();
                ossToken.Expiration = paramsBean.getExpiration();
                ossToken.SecurityToken = paramsBean.getSecurityToken();
                ossToken.bucketName = paramsBean.getBucketName();
                buyable = userinfoBean.isbuy();
                buyUrl = userinfoBean.getBuy_url();
                experienceCount = userinfoBean.getExperience_count();
                // The first-time branch; because sentencesReady is set only for a non-empty list,
                // an empty page reruns this branch, including initEngine, on every reload.
                if (!sentencesReady) {
                    if (!TextUtils.isEmpty(enginetype)) {
                        engineType = enginetype;
                    }
                    if (CommonUtils.isDevMode(this)) {
                        toast("引擎类型：" + engineType);
                    }
                    initEngine();
                    String ruleUrl = userinfoBean.getRule_url();
                    exercises = exercise.getExercises();
                    // With no sentences, the counters are hidden and no adapters are created, so
                    // the other paths that use sentenceAdapter have nothing to act on.
                    if (exercises.size() == 0) {
                        tvCurrent.setVisibility(View.INVISIBLE);
                        tvTotal.setVisibility(View.INVISIBLE);
                        toast("该页没有评测内容");
                    } else {
                        tvCurrent.setText(String.valueOf(selectedIndex + 1));
                        // The total counts the extra commit page, e.g. 5 sentences show "/6".
                        tvTotal.setText("/" + String.valueOf(exercises.size() + 1));
                        sentences = new SentenceBean[exercises.size()];
                        sentenceAdapter = new SentenceAdapter(this);
                        itemPicker.setAdapter(sentenceAdapter);
                        ((DefaultItemAnimator) itemPicker.getItemAnimator()).setSupportsChangeAnimations(false);
                        itemPicker.setOrientation(Orientation.HORIZONTAL);
                        itemPicker.setItemTransitionTimeMillis(150);
                        itemPicker.setItemTransformer(new ScaleTransformer(getApplicationContext(), true));
                        // Keeps as many off-screen items as there are sentences.
                        itemPicker.setOffscreenItems(exercises.size());
                        itemPicker.addOnItemChangedListener(new DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder>() {
                            @Override
                            public void onCurrentItemChanged(@Nullable RecyclerView.ViewHolder currentItemHolder, int adapterPosition) {
                                // Positions 0..size-1 are sentences; position size is the commit
                                // page.
                                if (adapterPosition < exercises.size()) {
                                    // selectedIndex still holds the previous position here, so
                                    // this stops playback on the page being left.
                                    if (selectedIndex != -1) {
                                        SentenceAdapter.SentenceHolder holder = (SentenceAdapter.SentenceHolder) sentenceAdapter.getHolders()[selectedIndex];
                                        if (holder != null) {
                                            holder.player.setPlaying(false);
                                        }
                                    }
                                    if (selectedIndex != adapterPosition) {
                                        selectedIndex = adapterPosition;
                                    }
                                } else {
                                    selectedIndex = -1;
                                    // The commit page shows its completed panel only when every
                                    // sentence has a result, otherwise the incomplete panel.
                                    if (currentItemHolder != null) {
                                        ((SentenceAdapter.CommitHolder) currentItemHolder).llEvalComplete.setVisibility(completedCount == sentences.length ? View.VISIBLE : View.GONE);
                                        ((SentenceAdapter.CommitHolder) currentItemHolder).llEvalUnComplete.setVisibility(completedCount == sentences.length ? View.GONE : View.VISIBLE);
                                    }
                                }
                                // Debounces selection: each change cancels any pending refresh and
                                // posts a new one 100 ms later, so a fast fling refreshes only for
                                // the final position.
                                handler.removeMessages(1);
                                Message msg = Message.obtain();
                                msg.obj = selectedIndex;
                                msg.what = 1;
                                handler.sendMessageDelayed(msg, 100);
                            }
                        });
                        rvSentenceNumber.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                        numberAdapter = new SentenceAdapter2(sentences);
                        ((DefaultItemAnimator) rvSentenceNumber.getItemAnimator()).setSupportsChangeAnimations(false);
                        rvSentenceNumber.setAdapter(numberAdapter);
                        // Selects the first number once the strip has been laid out, then removes
                        // itself so this runs once.
                        rvSentenceNumber.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                rvSentenceNumber.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                numberAdapter.setSelectedPosition(0);
                            }
                        });
                        ivQuestion.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // ruleUrl is read at click time; an empty value makes the button
                                // do nothing.
                                if (!TextUtils.isEmpty(ruleUrl)) {
                                    NoticeHelper.openUrl(ruleUrl);
                                }
                            }
                        });
                        sentencesReady = true;
                    }
                } else {
                    // Reload path: purchase state and experience count may have changed, so all
                    // sentence pages are rebound.
                    sentenceAdapter.notifyDataSetChanged();
                }
            } else {
                toast(exercise.getError_desc());
            }
        }
    }

    /**
     * The progress dialog shown here is hidden by the matching init success or error callback.
     */
    private void initEngine() {
        Log.i("TAG", "EvaluationActivity initEngine() engineType = " + engineType);
        showProgress("正在初始化引擎...");
        if ("online_cs".equals(engineType)) {
            initCSEngine();
        } else {
            initSingEngine(engineType);
        }
    }

    /**
     * Called by the sentence pages; the check flag is kept as expertMode and copied into the
     * result. Every call creates a fresh record path for this index.
     */
    public void startSentenceEval(String text, int index, boolean check) {
        recording = true;
        currentIndex = index;
        expertMode = check;
        if ("online_cs".equals(engineType)) {
            startCSEngine(text, 0, "phrases", buildRecordPath(index));
        } else {
            startSingEngine(text, 0, "phrases", buildRecordPath(index), String.valueOf(userId));
        }
    }

    @Override
    protected void handleEngineVolume(int volume) {
        sentenceAdapter.updateVolume(volume);
    }

    /**
     * Turns an engine result into a SentenceBean for currentIndex. online_cs results parse as
     * ChiShengPhrasesResult with pron stored as rhythm; other engines parse as XSResult with
     * accuracy stored as rhythm. Replacing an earlier result deletes its recording, and the
     * average is recomputed once all slots are filled.
     */
    @Override
    protected void handleEngineStop(Object object) {
        if (engineType.equals("online_cs")) {
            ChiShengPhrasesResult result = CommonUtils.parseJson((String) object, ChiShengPhrasesResult.class);
            if (result != null && result.result != null) {
                // Float scores are truncated by the int cast, e.g. 87.9 becomes 87.
                int overall = (int) result.result.overall;
                int integrity = (int) result.result.integrity;
                int fluency = (int) result.result.fluency.overall;
                int rhythm = (int) result.result.pron;
                SentenceBean sentenceBean = new SentenceBean();
                sentenceBean.setExpertMode(expertMode);
                sentenceBean.setIntegrity(integrity);
                sentenceBean.setOverall(overall);
                sentenceBean.setFluency(fluency);
                sentenceBean.setRhythm(rhythm);
                sentenceBean.setEngine_used(engineType);
                List<WordBean> words = new ArrayList<>();
                if (result.result.details != null && !result.result.details.isEmpty()) {
                    for (ChiShengPhrasesResult.DetailsBean detail : result.result.details) {
                        WordBean word = new WordBean(detail.word, (int) detail.score);
                        words.add(word);
                    }
                }
                sentenceBean.setWords(words);
                sentenceBean.setUploadFile(new File(recordPath));
                sentenceBean.setMp3Path(recordPath);
                // Re-recording a sentence: the previous file is deleted so only the latest
                // recording per sentence stays in the cache, and completedCount is left unchanged.
                if (sentences[currentIndex] != null) {
                    File delFile = sentences[currentIndex].getUploadFile();
                    if (delFile != null && delFile.exists()) {
                        delFile.delete();
                    }
                } else {
                    completedCount++;
                }
                sentences[currentIndex] = sentenceBean;
                sentenceBean.setPosition(currentIndex);
                sentenceAdapter.notifyItemChanged(currentIndex);
                numberAdapter.notifyItemChanged(currentIndex);
                // Integer division truncates, e.g. scores 90, 85 and 70 give 245 / 3 = 81.
                if (completedCount == sentences.length) {
                    int sum = 0;
                    for (SentenceBean bean : sentences) {
                        if (bean != null) {
                            sum += bean.getOverall();
                        }
                    }
                    averageScore = sum / sentences.length;
                    SpanBuilder s = new SpanBuilder(this, tvAverageScore);
                    s.append("综合得分：").append(new TextUnit(averageScore + "").setTextColor(getScoreColor(averageScore)));
                    tvAverageScore.setText(s.build());
                }
                // recording is cleared only when a result was parsed; a null parse leaves the flag
                // as it was.
                recording = false;
            }
        } else {
            Log.i("TAG", "EvaluationActivity handleEngineStop() result = " + object.toString());
            // XSResult parsing takes the result's toString, unlike the online branch, which casts
            // to String.
            XSResult result = CommonUtils.parseJson(object.toString(), XSResult.class);
            if (result != null) {
                XSResult.ResultBean resultBean = result.getResult();
                int overall = resultBean.getOverall();
                int integrity = resultBean.getIntegrity();
                int fluency = resultBean.getFluency().getOverall();
                int rhythm = resultBean.getAccuracy();
                SentenceBean sentenceBean = new SentenceBean();
                sentenceBean.setExpertMode(expertMode);
                sentenceBean.setIntegrity(integrity);
                sentenceBean.setOverall(overall);
                sentenceBean.setFluency(fluency);
                sentenceBean.setRhythm(rhythm);
                sentenceBean.setEngine_used(engineType);
                List<WordBean> words = new ArrayList<>();
                List<XSResult.ResultBean.DetailsBean> details = resultBean.getDetails();
                for (int i = 0; i < details.size(); i++) {
                    XSResult.ResultBean.DetailsBean detail = details.get(i);
                    int score = detail.getScore();
                    String charX = detail.getCharX();
                    WordBean word = new WordBean(charX, score);
                    // Inserting at i appends in order, since i always equals the list's current
                    // size.
                    words.add(i, word);
                }
                sentenceBean.setWords(words);
                sentenceBean.setUploadFile(new File(recordPath));
                sentenceBean.setMp3Path(recordPath);
                if (sentences[currentIndex] != null) {
                    File delFile = sentences[currentIndex].getUploadFile();
                    if (delFile != null && delFile.exists()) {
                        delFile.delete();
                    }
                } else {
                    completedCount++;
                }
                sentences[currentIndex] = sentenceBean;
                sentenceBean.setPosition(currentIndex);
                sentenceAdapter.notifyItemChanged(currentIndex);
                numberAdapter.notifyItemChanged(currentIndex);
                if (completedCount == sentences.length) {
                    int sum = 0;
                    for (SentenceBean bean : sentences) {
                        if (bean != null) {
                            sum += bean.getOverall();
                        }
                    }
                    averageScore = sum / sentences.length;
                    SpanBuilder s = new SpanBuilder(this, tvAverageScore);
                    s.append("综合得分：").append(new TextUnit(averageScore + "").setTextColor(getScoreColor(averageScore)));
                    tvAverageScore.setText(s.build());
                }
                recording = false;
            }
        }
    }

    @Override
    protected void onCSEngineInitSuccess() {
        // Hides the progress shown by initEngine.
        hideProgress();
    }

    @Override
    protected void onCSEngineInitError() {
        hideProgress();
        // Marks the online engine as failed, so isCsEngineFallback reports true until the offline
        // engine is ready; message 3 then switches to offline_xs.
        csEngineFailed = true;
        handler.sendEmptyMessage(3);
        toast("初始化引擎失败");
    }

    @Override
    protected void onSingEngineInitError() {
        hideProgress();
        toast("初始化引擎失败");
    }

    /**
     * Clears csEngineFailed, so isCsEngineFallback turns false once the offline engine is usable.
     */
    @Override
    protected void onSingEngineInitSuccess() {
        singEngineReady = true;
        csEngineFailed = false;
        hideProgress();
    }

    @Override
    protected void handleEngineError(final String err) {
        Log.i("TAG", "EvaluationActivity handleEngineError() err = " + err);
        recording = false;
        // Only online errors trigger the fallback: the engine singleton is released and nulled
        // before message 3 reinitializes the offline engine. Offline errors only clear the
        // recording flag.
        if ("online_cs".equals(engineType)) {
            toast("评测失败，请稍后重试...");
            csEngineFailed = true;
            if (engineSingleton != null) {
                engineSingleton.release();
                engineSingleton = null;
            }
            handler.sendEmptyMessage(3);
        }
    }

    @Override
    protected void handleEngineTimeout() {
        recording = false;
    }

    @Override
    public void stopEngine() {
        if ("online_cs".equals(engineType)) {
            stopCSEngine();
        } else {
            stopSingEngine();
            Log.i("EvaluationActivity", "EvaluationActivity stopEngine()");
        }
    }

    /**
     * The online path has no cancel call here and stops the CS engine instead; the offline path
     * cancels singEngine, which must already be initialized.
     */
    @Override
    public void cancelEngine() {
        recording = false;
        if ("online_cs".equals(engineType)) {
            stopCSEngine();
        } else {
            singEngine.cancel();
            Log.i("EvaluationActivity", "EvaluationActivity cancelEngine()");
        }
    }

    @OnClick(R.id.ivBack)
    void back() {
        handleBackPressed();
    }

    @Override
    public void onBackPressed() {
        handleBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Without a successful submission, the current experience count is reported through
        // EvalService before teardown.
        if (!submitted) {
            //上传体验次数
            EvalService.startExperienceUpload(this, HttpClientHolder.getInstance().getBaseUrl() + "/api/app/update_exp_count?exp_count=" + experienceCount);
        }
        // Drops pending refresh, popup-dismiss and fallback messages so none runs after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    public void showBuyExpertDialog() {
        // Hints are turned off before the dialog and are not re-enabled in this method.
        setSentenceHintEnabled(false);
        showDialog("专家模式需要先购买哦！您当前专家模式的剩余体验次数为" + getExperienceCount() + "次，是否购买？", "立即购买", "考虑一下", false).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean isOk) throws Exception {
                if (isOk) {
                    NoticeHelper.openUrl(getBuyUrl());
                }
            }
        });
    }

    /**
     * Decides how to leave. It finishes at once if nothing was loaded or nothing recorded. If some
     * sentences are unscored, it asks before discarding. If all are scored, a logged-in user can
     * submit or leave while scores are posted in the background; a logged-out user can log in or
     * exit.
     */
    private void handleBackPressed() {
        if (sentences == null) {
            finish();
            return;
        }
        boolean allNull = true;
        boolean someNull = false;
        for (SentenceBean sentence : sentences) {
            if (sentence == null) {
                someNull = true;
            } else {
                allNull = false;
            }
        }
        if (allNull) {
            finish();
            return;
        }
        if (someNull) {
            showDialog("当前评测还未完成，真的要退出吗？退出后当前评测数据不会被保存！", "退出", "取消", true).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean isOk) throws Exception {
                    if (isOk) {
                        finish();
                    }
                }
            });
        } else {
            if (CommonUtils.isLogin(this)) {
                new AlertDialog.Builder(this).setMessage("你的努力成果还没有告诉盒子，提交了再离开吧！").setPositiveButton("现在提交", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (NetworkUtils.isNetworkAvailable(EvaluationActivity.this)) {
                            submitEvaluation();
                        } else {
                            // Offline: the dialog closes with a random tip and the activity stays
                            // open.
                            toast(networkErrorTips[new Random().nextInt(3)]);
                        }
                    }
                }).setNegativeButton("立即退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaving without submitting still posts the scores in the background;
                        // success is true, so each mp3name is the recording's file name even
                        // though this path uploads no audio.
                        EvalService.startEvalUpload(EvaluationActivity.this, postAudioScoreUrl, buildEvaluationBody(true));
                        finish();
                    }
                }).show();
            } else {
                // A login choice opens the login screen without finishing; the resulting login
                // event reloads the exercise.
                showDialog("您还没有登录，无法上传评测数据哦~", "立即登录", "直接退出", true).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isLogin) throws Exception {
                        if (isLogin) {
                            NoticeHelper.openLogin();
                        } else {
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds cacheDir/bookId_pageNo_(index+1)_yyyyMMddHHmmss.wav, e.g. "12_3_1_<timestamp>.wav"
     * for sentence 0 of book 12, page 3. It also stores the path in recordPath as a side effect.
     */
    private String buildRecordPath(int index) {
        String template = "yyyyMMddHHmmss";
        SimpleDateFormat f = new SimpleDateFormat(template, Locale.CHINA);
        String date = f.format(new Date());
        // Timestamps have one-second resolution, so two recordings of the same sentence within a
        // second get the same name.
        recordPath = new File(getCacheDir(), bookId + "_" + pageNo + "_" + (index + 1) + "_" + date + ".wav").getAbsolutePath();
        return recordPath;
    }

    public void submitEvaluation() {
        // The network is checked before login, so an offline user sees a tip rather than the login
        // screen.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast(networkErrorTips[new Random().nextInt(3)]);
            return;
        }
        if (CommonUtils.isLogin(this)) {
            uploadAudios();
        } else {
            NoticeHelper.openLogin();
        }
    }

    /**
     * Uploads every recording in array order, one at a time, because concatMap subscribes to the
     * next upload only after the previous one completes. uploadedCount starts at 1 so the progress
     * text names the file in flight, e.g. "1/5" during the first. Any failure ends the chain, and
     * postEvaluation(false) still posts the scores with empty mp3 names.
     */
    private void uploadAudios() {
        showProgress("正在上传，请稍等...");
        final int[] uploadedCount = {1};
        Flowable.fromArray(sentences)
                .subscribeOn(Schedulers.newThread())
                .concatMap(new Function<SentenceBean, Flowable<OssEvent>>() {
                    @Override
                    public Flowable<OssEvent> apply(@NonNull SentenceBean sentence) throws Exception {
                        Log.i("TAG", "EvaluationActivity concatMap call()");
                        // The mapper writes this item's file and key into the shared ossToken, and
                        // the upload below reads them back from there.
                        ossToken.uploadFile = sentence.getUploadFile();
                        // The object key ends with the file name, which is also what
                        // buildEvaluationBody sends as mp3name on success.
                        ossToken.objectKey = objectKeyPrefix + sentence.getUploadFile().getName();
                        return Flowable.create(new FlowableOnSubscribe<OssEvent>() {
                            @Override
                            public void subscribe(@NonNull final FlowableEmitter<OssEvent> emitter) throws Exception {
                                Log.i("TAG", "EvaluationActivity flatMap call()");
                                // A new OSS client is built for each file from the STS credentials
                                // received in bindExercise.
                                OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(ossToken.AccessKeyId, ossToken.AccessKeySecret, ossToken.SecurityToken);
                                OSSClient oss = new OSSClient(EvaluationActivity.this, ossToken.endpoint, credentialProvider);
                                final PutObjectRequest request = new PutObjectRequest(
                                        ossToken.bucketName,
                                        ossToken.objectKey,
                                        ossToken.uploadFile.getAbsolutePath());
                                request.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                                    @Override
                                    public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                                        // Progress events use BackpressureStrategy.LATEST, so
                                        // undelivered intermediate values may be dropped in favour
                                        // of the newest one.
                                        emitter.onNext(new OssEvent(currentSize, totalSize));
                                    }
                                });
                                final OSSAsyncTask<PutObjectResult> task = oss.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                                    @Override
                                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                                        Log.i("TAG", "EvaluationActivity onSuccess()");
                                        // The RESULT event advances the uploaded counter, and
                                        // completion lets concatMap start the next file.
                                        emitter.onNext(new OssEvent(ossToken.uploadFile));
                                        emitter.onComplete();
                                    }

                                    @Override
                                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                                        Log.i("TAG", "EvaluationActivity onFailure() :"
                                                + (clientException != null ? clientException.getMessage() : null) + ":::"
                                                + (serviceException != null ? serviceException.getMessage() : null));
                                        // No error is emitted if the subscriber already cancelled.
                                        if (!emitter.isCancelled()) {
                                            emitter.onError(new Exception("上传失败"));
                                        }
                                    }
                                });
                                // Disposing the chain cancels the put task if it is still running.
                                emitter.setCancellable(new Cancellable() {
                                    @Override
                                    public void cancel() throws Exception {
                                        Log.i("TAG", "EvaluationActivity cancel()");
                                        if (task != null && !task.isCompleted()) {
                                            task.cancel();
                                        }
                                    }
                                });
                            }
                        }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.newThread());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.subscribers.DisposableSubscriber<OssEvent>() {
                    @Override
                    public void onNext(OssEvent ossEvent) {
                        if (ossEvent.type == OssEvent.OssEventType.PROGRESS) {
                            // Long arithmetic before the division keeps the percentage exact, e.g.
                            // 51200 of 204800 bytes gives 25%.
                            String progress = (int) (100L * ossEvent.current / ossEvent.total) + "%";
                            Log.i("TAG", "EvaluationActivity 上传进度：" + progress);
                            updateProgress("正在上传..." + progress + "，已上传" + uploadedCount[0] + "/" + sentences.length);
                        } else if (ossEvent.type == OssEvent.OssEventType.RESULT) {
                            uploadedCount[0]++;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i("TAG", "EvaluationActivity onError() :" + e.getMessage());
                        postEvaluation(false);
                    }

                    @Override
                    public void onComplete() {
                        Log.i("TAG", "EvaluationActivity onNext() 上传音频完成");
                        postEvaluation(true);
                    }
                });
    }


    /**
     * Posts the scores after the upload chain ends; success chooses between real file names and
     * empty mp3 names. On errcode 0 it sets submitted so onDestroy skips the experience upload,
     * finishes, and opens result_url.
     */
    private void postEvaluation(boolean success) {
        EvaluationBody body = buildEvaluationBody(success);
        EvaluationApiFactory.createDefaultApi()
                .uploadEvaluation(postAudioScoreUrl, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.subscribers.DisposableSubscriber<BaseNetResult>() {
                    @Override
                    public void onNext(BaseNetResult result) {
                        hideProgress();
                        if (result == null) {
                            toast("提交信息出错");
                        } else if (result.errcode == 0) {
                            submitted = true;
                            toast("提交成功");
                            finish();
                            NoticeHelper.openUrl(result.result_url);
                        } else if (result.errcode == 1001) {
                            toast("提交失败，errcode = " + result.errcode);
                        } else {
                            toast(CommonUtils.isDevMode(EvaluationActivity.this) ? (result.errcode + " " + result.errmsg) : "提交信息出错!");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        hideProgress();
                        toast("提交信息出错");
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Builds one detail per sentence, pairing sentences[i] with exercise i from the loaded
     * exercise. Every slot of sentences is dereferenced, so each sentence must have a result
     * before this runs.
     */
    @android.support.annotation.NonNull
    private EvaluationBody buildEvaluationBody(boolean success) {
        EvaluationBody body = new EvaluationBody();
        body.book_id = bookId;
        body.page_id = pageNo;
        body.experience_count = experienceCount;
        body.avg_score = averageScore;
        body.detail = new EvaluationBody.Detail[sentences.length];
        List<Exercise.ExercisesBean> exerciseList = exercise.getExercises();
        for (int i = 0; i < sentences.length; i++) {
            SentenceBean sentence = sentences[i];
            // This local exercise shadows the activity field of the same name.
            Exercise.ExercisesBean exercise = exerciseList.get(i);
            body.detail[i] = new EvaluationBody.Detail();
            body.detail[i].exercise_id = exercise.getId();
            body.detail[i].pron = sentence.getRhythm();
            body.detail[i].fluency = sentence.getFluency();
            body.detail[i].integrity = sentence.getIntegrity();
            body.detail[i].text = exercise.getQuestion().getContent();
            body.detail[i].score = sentence.getOverall();
            if (success) {
                // Only the file name is sent, not the full cache path.
                File file = new File(sentence.getMp3Path());
                body.detail[i].mp3name = file.getName();
            } else {
                body.detail[i].mp3name = "";
            }
            body.detail[i].engine_used = sentence.getEngine_used();
        }
        return body;
    }

    public SentenceBean[] getSentences() {
        return sentences;
    }

    public Exercise getExercise() {
        return exercise;
    }

    /**
     * The counter updates at once; the selection refresh follows from the picker's item-changed
     * listener after the scroll settles.
     */
    public void setCurrentSentence(int index) {
        itemPicker.smoothScrollToPosition(index);
        tvCurrent.setText(String.valueOf(index + 1));
    }

    public boolean isBuy() {
        return buyable;
    }

    public String getBuyUrl() {
        return buyUrl;
    }

    public int getExperienceCount() {
        return experienceCount;
    }

    public void setExperienceCount(int experienceCount) {
        this.experienceCount = experienceCount;
    }

    /**
     * Scales each picker page by its distance from the centre: offset 0 gives 1.0, offset ±0.5
     * gives 0.925, and offset ±1 gives 0.85. With elevation enabled, the elevation shrinks in the
     * same proportion from 8 dp.
     */
    static class ScaleTransformer implements DiscreteScrollItemTransformer {

        private Pivot pivotX = Pivot.X.CENTER.create();
        private Pivot pivotY = Pivot.Y.CENTER.create();
        private float minScale = 0.85f;
        private float maxScale = 1f;
        private float diff = maxScale - minScale;
        private float elevationPx;
        private boolean useElevation;

        ScaleTransformer(Context context, boolean useElevation) {
            elevationPx = CommonUtils.dpToPx(context, 8);
            this.useElevation = useElevation;
        }

        @Override
        public void transformItem(View view, float position) {
            pivotX.setOn(view);
            pivotY.setOn(view);
            // Maps the offset so the centre is 1 and neighbours are 0; an offset of 2 gives -1,
            // i.e. scale 0.7.
            position = 1 - Math.abs(position);
            float diff = minScale + this.diff * position;
            view.setScaleX(diff);
            view.setScaleY(diff);
            // View elevation exists only from Lollipop on.
            if (useElevation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setElevation(elevationPx * position);
            }
        }
    }

    public void setSentenceHintEnabled(boolean enabled) {
        sentenceHintEnabled = enabled;
    }

    public boolean isSentenceHintEnabled() {
        return sentenceHintEnabled;
    }

    private String[] hintTexts = {"这句盒子不会哦，看你的啦！",
            "靠自己喽，你可以的！",
            "此时无声胜有声啦！",
            "这句太简单了，自己来吧！",
            "盒子把机会留给你喽！",
            "试试自己读的标不标准啦！"};

    /**
     * Builds the popup once and reuses it. Each call picks one of the six hint texts, dims the
     * window to 0.3 alpha and posts message 2 to dismiss it after 2500 ms. The dismiss listener
     * removes any pending message 2 and restores full alpha, whether the popup closed on the timer
     * or by touch.
     */
    public void showNoAudioHint() {
        if (hintPopup == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.evaluation_no_audio_hint, flEvalContainer, false);
            noAudioHintView = (TextView) contentView.findViewById(R.id.tvNoAudioHint);
            hintPopup = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            hintPopup.setTouchable(true);
            hintPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    handler.removeMessages(2);
                    setWindowAlpha(1f);
                }
            });
        }
        noAudioHintView.setText(hintTexts[new Random().nextInt(6)]);
        hintPopup.setAnimationStyle(R.style.popwin_anim_style);
        setWindowAlpha(0.3f);
        hintPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        handler.sendEmptyMessageDelayed(2, 2500);
    }

    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = alpha;
        getWindow().setAttributes(params);
    }

    /**
     * True only between an online failure and a successful offline init.
     */
    public boolean isCsEngineFallback() {
        return csEngineFailed && !singEngineReady;
    }
}
