/*
 * Shows one module's vocabulary words as swipeable pages, plays each word's pronunciation file and
 * scores the learner's reading with a speech evaluator. onCreate wires the views and calls
 * loadBook, which asks the SDK service for system data; the answer arrives in onUseModuleString,
 * which parses the downloaded words XML on the UI thread and builds the pages in setupPages.
 * Modules other than "MODULE 1 - Unit 1" need authorization: setupPages calls startDownload, whose
 * checkAuth answer comes back through onMessage and either rebuilds the pages or shows a wait or
 * purchase dialog. The fields modules and moduleIndex, together with the pager's current item,
 * select the current word, and the single alertDialog field holds whichever dialog is up.
 */
package com.galveren.ienglish.speech.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.ise.result.Result;
import com.iflytek.ise.result.xml.XmlResultParser;
import com.galveren.flippedjxb.dialog.AlertDialog;
import com.galveren.flippedjxb.dialog.DownloadDialog;
import com.galveren.flippedjxb.sdk.FlippedJxbRecord;
import com.galveren.flippedjxb.sdk.Help.MediaPlayerHelp;
import com.galveren.flippedjxb.sdk.Listener.PhoneAuthListener;
import com.galveren.flippedjxb.sdk.Listener.PhoneBingListener;
import com.galveren.flippedjxb.sdk.Listener.SystemListener;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.data.PayState;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.utils.FileUtil;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;
import com.galveren.flippedjxb.utils.NetUtils;
import com.galveren.flippedjxb.utils.SDKAppManager;
import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.adapter.WordPagerAdapter;
import com.galveren.ienglish.speech.model.ExerciseItem;
import com.galveren.ienglish.speech.model.ExerciseGroup;
import com.galveren.ienglish.speech.fragment.WordFragment;
import com.galveren.ienglish.video.StudyRecorder;
import com.galveren.ienglish.speech.util.WordsXmlParser;
import com.galveren.ienglish.speech.view.CircleProgress;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WordsActivity extends FragmentActivity implements OnClickListener, PhoneAuthListener, PhoneBingListener,
        SystemListener {

    private String bookId;
    private String moduleName;

    private AlertDialog alertDialog;
    /**
     * Set from the 8006 message in onMessage; while false, setupPages builds pages only when the
     * selected module is titled "MODULE 1 - Unit 1" and starts an authorization check for any
     * other module.
     */
    private boolean authorized;
    /**
     * True from the moment startDownload shows its spinner until the 8006 reply arrives; onMessage
     * dismisses progressDialog and acts on the reply only while this is set.
     */
    private boolean awaitingDownload;
    private ProgressDialog progressDialog;
    /**
     * Filled by WordsXmlParser in parseWords; each group is one module whose title is matched
     * against moduleName and whose items become the pages.
     */
    private List<ExerciseGroup> modules = new ArrayList<>();
    /**
     * Holds one fragment per item of the current module, in item order, so pager position i is
     * both fragments.get(i) and currentModuleWords().get(i).
     */
    private List<WordFragment> fragments = new ArrayList<>();

    private WordPagerAdapter pagerAdapter;

    /**
     * When true, finishing a word's audio advances the pager and selecting a page plays its word;
     * the pager's touch listener also consumes all touches so the user cannot swipe.
     */
    private boolean autoPlay = false;
    /**
     * Reset to true on every page change; the change-image button flips it for the current page
     * only.
     */
    private boolean showText = true;
    /**
     * Per-user, per-book folder for evaluation recordings, built in loadIntentData with a trailing
     * separator.
     */
    private String cachePath;
    private String userId;
    /**
     * Index into modules of the module being shown; set by setupPages, by onActivityResult, and
     * used by every current-word lookup.
     */
    private int moduleIndex = 0;
    /**
     * Number of items in all modules before the current one, which is the flat position of its
     * first word. Example: two earlier modules of 5 and 7 words give 12. It is sent to the menu as
     * "menuPosition".
     */
    private int moduleStartIndex = 0;
    /**
     * Replaced by onUseModuleString with the map the SDK delivers.
     */
    private HashMap<String, String> moduleStrings = new HashMap<>();
    /**
     * Set in onDestroy; the dialog-building paths check it so no dialog is built on a destroyed
     * activity.
     */
    private boolean destroyed = false;
    /**
     * The "ser" extra, passed on unchanged to the menu and to the finish, login and pay calls on
     * the SDK service.
     */
    private Serializable extraSerializable;

    /**
     * Created in onCreate, recreated after a running evaluation is cancelled in onClick and
     * onPause, and destroyed in onDestroy.
     */
    public SpeechEvaluator evaluator;
    public static WordsActivity instance = null;
    /**
     * Started with "word" in onCreate and stopped in onDestroy, so it spans the activity's whole
     * life.
     */
    private StudyRecorder recorder;

    private LinearLayout rightLayout;
    private ViewPager viewPager;
    private ImageView autoPlayButton;
    private ImageView menuButton;
    /**
     * The shared player from MediaPlayerHelp.getInstance used by the latest playWord call.
     */
    private MediaPlayer mediaPlayer;
    private ImageView changeImageButton;
    private ImageView speechTestButton;

    private ImageView playVoiceButton;
    private TextView moduleNameView;
    private CircleProgress speechTestProgress;
    private CircleProgress playVoiceProgress;
    private ImageView leftImage;
    private LinearLayout leftLayout;
    private TextView titleView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ienglish_words);

        SDKAppManager.getManager().addActivity(this);

        recorder = new StudyRecorder(this, SDKClient.getService(FlippedApi.class).getUser(this).getUserID());
        recorder.start("word");

        // The static instance points at the newest WordsActivity; onDestroy clears it.
        instance = this;
        destroyed = false;
        SpeechUtility.createUtility(this, "appid=YOUR_APP_ID");
        evaluator = SpeechEvaluator.createEvaluator(this, null);


        viewPager = findViewById(R.id.vPager);
        rightLayout = findViewById(R.id.llRight);
        menuButton = findViewById(R.id.ivMenu);
        autoPlayButton = findViewById(R.id.ivAutoPlay);
        changeImageButton = findViewById(R.id.ivChangeImage);
        speechTestButton = findViewById(R.id.ivSpeechTest);
        playVoiceButton = findViewById(R.id.ivPlayVoice);

        titleView = findViewById(R.id.tvTitle);
        moduleNameView = findViewById(R.id.tvModuleName);
        leftLayout = findViewById(R.id.llLeft);
        leftImage = findViewById(R.id.ivLeft);

        speechTestProgress = findViewById(R.id.cpSpeechTest);
        playVoiceProgress = findViewById(R.id.cpPlayVoice);


        // Only the back area and the menu listen now; the four player buttons get listeners in
        // setupPages once pages exist, so a tap cannot reach currentWord() before modules is
        // filled.
        leftLayout.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        // loadIntentData must run first because loadBook sends bookId to the service and the
        // evaluation path depends on cachePath.
        loadIntentData();
        loadBook();

        // Listens for the local system-message broadcast handled by systemReceiver; onDestroy
        // unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galveren.flippedjxb.SYSTEM_MESSAGE");
        LocalBroadcastManager.getInstance(this).registerReceiver(systemReceiver, filter);
    }

    /**
     * Reads the "bookID", "moduleName" and "ser" extras and derives cachePath from the current
     * user and the book.
     */
    private void loadIntentData() {
        bookId = getIntent().getStringExtra("bookID");
        moduleName = getIntent().getStringExtra("moduleName");
        // A missing or empty module name falls back to the first unit, the one module that
        // setupPages shows without authorization.
        if (TextUtils.isEmpty(moduleName)) {
            moduleName = "MODULE 1 - Unit 1";
        }
        moduleNameView.setText(moduleName);

        userId = SDKClient.getService(FlippedApi.class).getUser(this).getUserID();
        // The layout is getSavePath() + "data_cache/<userId>/<bookId>/yypc/", with a trailing
        // separator so file names can be appended directly.
        cachePath = SDKClient.getService(FlippedApi.class).getSavePath() + "data_cache" + File.separator
                + userId + File.separator + bookId + File.separator + "yypc" + File.separator;
        extraSerializable = getIntent().getSerializableExtra("ser");
    }

    /**
     * Builds a non-cancelable prompt: the download button starts showDownloadDialog for the given
     * module, and cancel goes through exitCourse(false), which may ask for confirmation before
     * leaving.
     */
    private void showNotDownloadedDialog(final String moduleName) {
        alertDialog = new AlertDialog(this).builder().setMsg("当前" + moduleName + "记单词资源未下载，需要立即下载").setCancelable(false)
                .setPositiveButton("立即下载", new OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        showDownloadDialog(moduleName);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                })
                .setNegativeButton("取消", new OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        exitCourse(false);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
        alertDialog.show();
    }

    /**
     * Resolves to getSavePath() + encode32("bookDown") / encode32(book id) /
     * encode32("words.xml"); it shares its book-folder prefix with getModulePath, which appends a
     * module folder instead of the file name.
     */
    private String getWordsXmlPath() {
        return SDKClient.getService(FlippedApi.class).getSavePath() + SDKClient.getService(FlippedApi.class).encode32("bookDown") + File.separator +
                SDKClient.getService(FlippedApi.class).encode32(normalizeBookId(bookId)) + File.separator + SDKClient.getService(FlippedApi.class).encode32("words.xml");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Study time is recorded only for users with a non-empty third-party ID; onPause uses the
        // same test, so resume and pause calls stay paired.
        if (!TextUtils.isEmpty(SDKClient.getService(FlippedApi.class).getUser(this).getThirdID())) {
            FlippedJxbRecord.onResume(this, SDKClient.getService(FlippedApi.class).getUser(this).getUserID(),
                    FlippedJxbRecord.ACTION.WORD, bookId);
        }
    }

    /**
     * The result comes back asynchronously through this activity's SystemListener callbacks,
     * chiefly onUseModuleString and onMessage.
     */
    private void loadBook() {
        SDKClient.getService(FlippedApi.class).fetchSystemData(this, bookId, this);
    }

    /**
     * Reads the encoded words file, decodes it to XML text and parses it into modules. Any
     * exception (missing file, decode or parse failure) and an empty module list both end in the
     * not-downloaded prompt for the first unit. It is called from onUseModuleString and after each
     * successful download, so pages are rebuilt from the newest files.
     */
    private void parseWords() {
        try {
            String xmlData = SDKClient.getService(FlippedApi.class).decodeText(FileUtil.readFile(getWordsXmlPath()));
            modules = WordsXmlParser.parse(xmlData);
            if (modules.size() == 0) {
                showNotDownloadedDialog("MODULE 1 - Unit 1");
            } else {
                setupPages();
            }
        } catch (Exception e) {
            showNotDownloadedDialog("MODULE 1 - Unit 1");
        }
    }

    /**
     * Removes the button listeners first, so every early return leaves the player buttons inert
     * until a module is fully built.
     */
    private void setupPages() {
        fragments.clear();
        speechTestButton.setOnClickListener(null);
        playVoiceButton.setOnClickListener(null);
        changeImageButton.setOnClickListener(null);
        autoPlayButton.setOnClickListener(null);
        // The first unit's files must be present before any module is shown, even one that is
        // itself downloaded.
        if (SDKClient.getService(FlippedApi.class).isModuleDownloaded(this, bookId, "MODULE 1 - Unit 1")) {
            moduleStartIndex = 0;
            // Finds moduleName's index while summing the item counts of the modules before it; the
            // loop breaks at the match, so the match's own items are not counted.
            for (int i = 0; i < modules.size(); i++) {
                if (modules.get(i).getTitle().equals(moduleName)) {
                    moduleIndex = i;
                    break;
                }
                moduleStartIndex += modules.get(i).getExerciseItems().size();
            }
            // Without authorization only the first unit opens; any other module goes to
            // startDownload, whose checkAuth reply calls setupPages again from onMessage.
            if (!authorized && !modules.get(moduleIndex).getTitle().equals("MODULE 1 - Unit 1")) {
                startDownload();
            } else {
                List<ExerciseItem> words = modules.get(moduleIndex).getExerciseItems();
                // Authorization alone is not enough: the selected module's own files must also be
                // downloaded.
                if (!SDKClient.getService(FlippedApi.class).isModuleDownloaded(this, bookId, moduleName)) {
                    showNotDownloadedDialog(moduleName);
                    return;
                }
                autoPlayButton.setOnClickListener(this);
                speechTestButton.setOnClickListener(this);
                playVoiceButton.setOnClickListener(this);
                changeImageButton.setOnClickListener(this);
                // Each fragment receives its item, the book id and the module title.
                for (ExerciseItem exerciseItem : words) {
                    fragments.add(WordFragment.newInstance(exerciseItem, bookId, modules.get(moduleIndex).getTitle()));
                }
                pagerAdapter = new WordPagerAdapter(getSupportFragmentManager(), fragments);
                viewPager.setAdapter(pagerAdapter);
                viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int arg0) {
                        // Every newly selected page starts with playback stopped and text shown on
                        // all fragments; with auto play on, the new word plays, which together
                        // with the completion listener in playWord chains through the whole
                        // module.
                        playVoiceProgress.reset();
                        MediaPlayerHelp.stop();
                        showText = true;
                        showAllFragments();
                        updateChangeImageIcon();
                        if (autoPlay) {
                            playWord(arg0);
                        }
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                        // Any scroll, even a partial one, cancels a running evaluation, so the
                        // score written by the evaluator callback, which looks up the current page
                        // when the result arrives, never lands on another word.
                        if (evaluator.isEvaluating()) {
                            evaluator.cancel();
                        }
                        speechTestProgress.reset();
                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }
                });
                viewPager.setOnTouchListener(new OnTouchListener() {

                    float downX, upX;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // With auto play off, the x position is taken at touch down and compared
                        // at touch up to detect swipes past either end; returning false lets the
                        // pager still handle the gesture. With auto play on, returning true
                        // consumes the touch and blocks swiping.
                        if (!autoPlay) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                downX = event.getX();
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                upX = event.getX();
                                if (viewPager.getCurrentItem() == 0) {
                                    // Example: on the first page, a touch down at x=50 and up at
                                    // x=300 is a 250-pixel rightward swipe, at least 200, so the
                                    // toast says this is already the first word of the unit.
                                    if (upX - downX >= 200.0f) {
                                        FlippedjxbUtils.showToast(WordsActivity.this, "已经是本单元第一个单词", Toast.LENGTH_SHORT);
                                    }
                                } else if (viewPager.getCurrentItem() == currentModuleWords().size() - 1) {
                                    // On the last page, a leftward swipe of 200 pixels or more
                                    // shows the already-last-word toast instead.
                                    if (downX - upX >= 200.0f) {
                                        FlippedjxbUtils.showToast(WordsActivity.this, "已经是本单元最后一个单词了", Toast.LENGTH_SHORT);
                                    }
                                }
                            }
                            return false;
                        }
                        return true;
                    }
                });
            }
        } else {
            showNotDownloadedDialog("MODULE 1 - Unit 1");
        }
    }

    /**
     * Only fragments that currently hide their text get setShowText(true), so fragments already
     * showing text are left alone.
     */
    private void showAllFragments() {
        for (WordFragment fragment : fragments) {
            if (!fragment.isShowText()) {
                fragment.setShowText(true);
            }
        }
    }

    private String getPronunciationPath(String subTitle) {
        // The whole relative path, including the current moduleName, is passed through encode32.
        // getModulePath uses encode16 of the module name for its folder part.
        return SDKClient.getService(FlippedApi.class).encode32("data" + File.separator + moduleName + "/word/pronunciation/" + subTitle + ".mp3");
    }

    /**
     * index is a pager position in the current module; the file played is
     * getModulePath(moduleName) + getPronunciationPath(subtitle).
     */
    private void playWord(int index) {
        String subTitle = modules.get(moduleIndex).getExerciseItems().get(index).getSubtitle();
        String mp3Path = getModulePath(moduleName) + getPronunciationPath(subTitle);

        // Playback through the shared helper is stopped before the player is taken again for the
        // new word.
        if (mediaPlayer != null) {
            MediaPlayerHelp.stop();
            mediaPlayer = null;
        }
        mediaPlayer = MediaPlayerHelp.getInstance();
        // The stream is closed as soon as setDataSource has its descriptor; an IOException, such
        // as a missing file, is printed and the method returns before preparation, so nothing
        // plays.
        try {
            FileInputStream fileInputStream = new FileInputStream(
                    mp3Path);
            try {
                mediaPlayer.setDataSource(fileInputStream.getFD());
            } finally {
                fileInputStream.close();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        // In auto play, the end of a word moves one page forward, and onPageSelected then plays
        // the next word; on the last page auto play is switched off, its icon restored and a toast
        // shown.
        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {// 播放结束
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (autoPlay) {
                    if (viewPager.getCurrentItem() == currentModuleWords().size() - 1) {
                        autoPlay = false;
                        FlippedjxbUtils.showToast(WordsActivity.this, "已经是本单元最后一个单词了", Toast.LENGTH_SHORT);
                        autoPlayButton.setImageResource(R.drawable.ienglish_btn_read);
                        MediaPlayerHelp.stop();
                    } else {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                    }
                }
            }
        });

        // Playback and the progress ring start only once asynchronous preparation completes.
        mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                playVoiceProgress.setVisibility(View.VISIBLE);
                playVoiceProgress.setBackgroundResource(R.drawable.ienglish_btn_play);
                playVoiceProgress.start((mp.getDuration() / 1000) % 60);
            }
        });
        mediaPlayer.prepareAsync();
    }

    /**
     * One handler serves every button and dispatches on the view id; each branch ends in the
     * analytics click tracking.
     */
    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivAutoPlay) {
            // Toggling auto play aborts a running evaluation, destroys the evaluator and creates a
            // fresh one.
            if (evaluator.isEvaluating()) {
                evaluator.cancel();
                evaluator.destroy();
                evaluator = SpeechEvaluator.createEvaluator(this, null);
            }
            autoPlay = !autoPlay;
            FlippedjxbUtils.showToast(this, "自动播放" + (autoPlay ? "开启" : "关闭"), Toast.LENGTH_SHORT);
            if (autoPlay) {
                autoPlayButton.setImageResource(R.drawable.ienglish_btn_pause_word);
                playWord(viewPager.getCurrentItem());
            } else {
                autoPlayButton.setImageResource(R.drawable.ienglish_btn_read);
                MediaPlayerHelp.stop();
            }
        } else if (id == R.id.llLeft) {
            exitCourse(false);
        } else if (id == R.id.ivPlayVoice) {
            playWord(viewPager.getCurrentItem());
        } else if (id == R.id.ivChangeImage) {
            // Changes text or picture mode for the current page only; onPageSelected resets it to
            // text on the next page.
            showText = !showText;
            updateChangeImageIcon();
            updateTextMode();
        } else if (id == R.id.ivSpeechTest) {
            // The speech button toggles: a tap while evaluating stops recording so the evaluator
            // can return its result; otherwise auto play and audio are stopped so no pronunciation
            // audio plays during the recording, and the progress ring runs while evaluation
            // starts.
            if (evaluator.isEvaluating()) {
                FlippedjxbUtils.showToast(this, "结束录音，解析结果", 800);
                speechTestProgress.setVisibility(View.GONE);
                speechTestProgress.reset();
                evaluator.stopEvaluating();
            } else {
                autoPlay = false;
                MediaPlayerHelp.stop();
                speechTestProgress.setVisibility(View.VISIBLE);
                speechTestProgress.setBackgroundResource(R.drawable.ienglish_btn_littlerecord);
                speechTestProgress.start(10);
                startEvaluation();
            }
        } else if (id == R.id.ivMenu) {
            // Opens the module menu with the current module's flat start index; the chosen module
            // and page come back to onActivityResult under request code 1000.
            Intent intent = new Intent(WordsActivity.this, WordsMenuActivity.class);
            intent.putExtra("bookID", bookId);
            intent.putExtra("ser", extraSerializable);
            intent.putExtra("menuPosition", moduleStartIndex);
            startActivityForResult(intent, 1000);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1000 with a result and OK status is handled; "menuPosition" is read as the
        // module index and "position" as the page within it.
        if (requestCode == 1000 && data != null) {
            if (resultCode == RESULT_OK) {
                moduleIndex = data.getIntExtra("menuPosition", 0);
                // An index outside modules, including any index when modules is empty, shows the
                // first-unit prompt instead of building pages.
                if (modules.size() == 0 || modules.size() <= moduleIndex) {
                    showNotDownloadedDialog("MODULE 1 - Unit 1");
                    return;
                }
                moduleName = modules.get(moduleIndex).getTitle();
                moduleStartIndex = 0;
                // Because moduleName was just read from that index, the loop stops at the first
                // module with the same title and recomputes moduleStartIndex as the item count of
                // the modules before it.
                for (int i = 0; i < modules.size(); i++) {
                    if (modules.get(i).getTitle().equals(moduleName)) {
                        moduleIndex = i;
                        break;
                    }
                    moduleStartIndex += modules.get(i).getExerciseItems().size();
                }
                moduleNameView.setText(moduleName);
                int position = data.getIntExtra("position", 0);
                // setupPages must install the adapter before setCurrentItem can move to the chosen
                // word.
                setupPages();
                viewPager.setCurrentItem(position);
            }
        }
    }

    /**
     * Records the learner reading the current word and stores a score on the item and its fragment
     * when the final result arrives.
     */
    private void startEvaluation() {
        // Recordings go under cachePath, in a folder named by encode16 of the module title plus
        // "/msc/", one .pcm file per subtitle.
        String filePath = cachePath + SDKClient.getService(FlippedApi.class).encode16(modules.get(moduleIndex).getTitle()) + "/msc/" + currentWord().getSubtitle()
                + ".pcm";
        // Parameters, including the audio path, must be set on the evaluator before
        // startEvaluating.
        configureEvaluator(filePath);
        // The item keeps the path of its recording as its remark.
        currentWord().setRemark(filePath);
        // Keeps only ASCII letters, digits, whitespace, periods, apostrophes, question marks,
        // commas and double quotes (the commas in the class are literal). Example: "What's this?
        // (2)" becomes "What's this? 2". If nothing is left, no evaluation starts.
        String text = currentWord().getSubtitle().replaceAll("[^A-Z,a-z,0-9,\\s,\\.,\\',\\?,\\,\"]", "");
        if (!TextUtils.isEmpty(text)) {
            evaluator.startEvaluating(text, null, new EvaluatorListener() {
                @Override
                public void onResult(EvaluatorResult evaluatorResult, boolean isLast) {
                    // Only the final result chunk is parsed.
                    if (isLast) {
                        Result result = new XmlResultParser().parse(evaluatorResult.getResultString());
                        if (!result.is_rejected) {
                            // The stored score is total_score times 20, truncated to an int: for
                            // example 4.37 gives 87.4 and then 87. A rejected result stores
                            // nothing and only shows the low-volume toast.
                            currentWord().setRank((int) (result.total_score * 20));
                            currentFragment().setScore((int) (result.total_score * 20));
                        } else {
                            FlippedjxbUtils.showToast(WordsActivity.this, "检测到无音量或音量小", 1000);
                        }
                    }
                }

                @Override
                public void onError(SpeechError speechError) {
                    // Error 11401 shows the same low-volume toast as a rejected result; any other
                    // error shows its description.
                    if (speechError.getErrorCode() == 11401) {
                        FlippedjxbUtils.showToast(WordsActivity.this, "检测到无音量或音量小", 1000);
                    } else {
                        FlippedjxbUtils.showToast(WordsActivity.this, "出错了，" + speechError.getErrorDescription(), 1000);
                    }
                }

                @Override
                public void onBeginOfSpeech() {
                    FlippedjxbUtils.showToast(WordsActivity.this, "请朗读", 800);
                }

                @Override
                public void onEvent(int i, int i1, int i2, Bundle bundle) {

                }

                @Override
                public void onVolumeChanged(int i, byte[] bytes) {

                }

                @Override
                public void onEndOfSpeech() {
                    // The ring is reset at the end of speech while the evaluator scores the
                    // recording.
                    speechTestProgress.reset();
                    FlippedjxbUtils.showToast(WordsActivity.this, "正在评测", 800);
                }
            });
        }
    }

    /**
     * Applies showText to the current item's enabled flag and to the current fragment, then
     * notifies the adapter so the pager redraws.
     */
    private void updateTextMode() {
        currentWord().setEnabled(showText);
        fragments.get(viewPager.getCurrentItem()).setShowText(showText);
        pagerAdapter.notifyDataSetChanged();
    }

    private void updateChangeImageIcon() {
        // Hidden text shows the picture icon, and shown text shows the text icon.
        changeImageButton.setImageResource(!showText ? R.drawable.ienglish_btn_pic : R.drawable.ienglish_btn_text);
    }

    /**
     * Sets up US English sentence reading of UTF-8 text with complete result detail, and saves the
     * recorded audio at evaluatorPath.
     */
    private void configureEvaluator(String evaluatorPath) {
        evaluator.setParameter("language",
                "en_us");
        evaluator.setParameter("category",
                "read_sentence");
        evaluator.setParameter("text_encoding",
                "utf-8");
        evaluator.setParameter("vad_bos", "5000");
        evaluator.setParameter("vad_eos", "2000");
        evaluator.setParameter("speech_timeout", "16000");
        evaluator.setParameter("result_level", "complete");
        evaluator.setParameter(
                "ise_audio_path", evaluatorPath);
    }


    /**
     * Needs a built module: it indexes the current module's items with the pager position, so it
     * throws if the position is past the end.
     */
    private ExerciseItem currentWord() {
        return currentModuleWords().get(viewPager.getCurrentItem());
    }

    private WordFragment currentFragment() {
        return fragments.get(viewPager.getCurrentItem());
    }

    /**
     * Throws if modules is empty, which is why the buttons that reach it are enabled only after
     * setupPages builds pages.
     */
    private List<ExerciseItem> currentModuleWords() {
        return modules.get(moduleIndex).getExerciseItems();
    }

    /**
     * Branches on NetUtils.getNetWorkType: 2 asks for confirmation before downloading, 0 shows the
     * timeout message, and any other value opens the download dialog directly. A successful
     * download calls parseWords, which rebuilds the pages from the new files.
     */
    private void showDownloadDialog(final String moduleName) {
        int status = NetUtils.getNetWorkType(this);
        if (status == 2) {
            // Any dialog already showing is dismissed first, so only one alertDialog is ever on
            // screen.
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = new AlertDialog(this).builder().setMsg(getString(R.string.dialog_download_toast_hint))
                    .setCancelable(false).setPositiveButton(getString(R.string.continue_download), new OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            DownloadDialog show = new DownloadDialog(WordsActivity.this, R.style.dialog);
                            show.setBookID(bookId);
                            show.setModuleName(moduleName);
                            show.setDialogTitle(moduleName + "记单词");
                            show.setListener(new DownloadDialog.OnDownloadListener() {
                                @Override
                                public void onSuccess() {
                                    parseWords();
                                }
                            });
                            show.show();
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    }).setNegativeButton(getString(R.string.closed_download), new OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
            alertDialog.show();
        } else if (status == 0) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = new AlertDialog(this).builder().setMsg(getResources().getString(R.string.timeout)).setCancelable(false)
                    .setPositiveButton("确定", new OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
            alertDialog.show();
        } else {
            DownloadDialog show = new DownloadDialog(WordsActivity.this, R.style.dialog);
            show.setBookID(bookId);
            show.setModuleName(moduleName);
            show.setDialogTitle(moduleName + "记单词");
            show.setListener(new DownloadDialog.OnDownloadListener() {
                @Override
                public void onSuccess() {
                    parseWords();
                }
            });
            show.show();
        }
    }

    /**
     * Ends with a separator so playWord can append the encoded pronunciation name directly.
     */
    private String getModulePath(String moduleName) {
        return SDKClient.getService(FlippedApi.class).getSavePath() + SDKClient.getService(FlippedApi.class).encode32("bookDown") + File.separator + SDKClient.getService(FlippedApi.class).encode32(normalizeBookId(bookId)) +
                File.separator + SDKClient.getService(FlippedApi.class).encode16(moduleName) + File.separator;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen always ends auto play and playback. A running evaluation is cancelled
        // and the evaluator destroyed and created again.
        autoPlayButton.setImageResource(R.drawable.ienglish_btn_read);
        autoPlay = false;
        MediaPlayerHelp.stop();
        if (evaluator.isEvaluating()) {
            evaluator.cancel();
            evaluator.destroy();
            evaluator = SpeechEvaluator.createEvaluator(this, null);
        }
        // Study-time recording pauses under the same third-party-ID test used in onResume.
        if (!TextUtils.isEmpty(SDKClient.getService(FlippedApi.class).getUser(this).getThirdID())) {
            FlippedJxbRecord.onPause(this, SDKClient.getService(FlippedApi.class).getUser(this).getUserID(),
                    FlippedJxbRecord.ACTION.WORD, bookId);
        }
    }

    /**
     * Ignores broadcasts while finishing; the code extra defaults to 8002 when missing. Codes
     * 9001, 8002 and 8001 each show a fixed message whose confirm button exits through
     * exitCourse(true), skipping the leave confirmation. Any other code only dismisses the current
     * dialog.
     */
    private BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.galveren.flippedjxb.SYSTEM_MESSAGE")) {
                if (isFinishing()) {
                    return;
                }
                int code = intent.getIntExtra("code", 8002);
                String msg = "";
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                switch (code) {
                    case 9001:
                        msg = getResources().getString(R.string.app_lost);
                        break;
                    case 8002:
                        msg = "服务器繁忙，请返回重试";
                        break;
                    case 8001:
                        msg = "你的账号已在别的设备登录，如不是你本人操作，请更改密码！";
                        break;
                    default:
                        break;
                }
                if (!TextUtils.isEmpty(msg)) {
                    alertDialog = new AlertDialog(WordsActivity.this).builder()
                            .setMsg(msg)
                            .setCancelable(false)
                            .setPositiveButton("确定", new OnClickListener() {
                                @Override
                                @SensorsDataInstrumented
                                public void onClick(View v) {
                                    exitCourse(true);
                                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                                }
                            });
                    alertDialog.show();
                }
            }

        }
    };

    @Override
    protected void onDestroy() {
        // destroyed is set first so that later callbacks build no dialogs on this instance.
        super.onDestroy();
        destroyed = true;
        recorder.stop();
        if (evaluator != null) {
            evaluator.destroy();
        }
        // The static reference is cleared only if it still points here, since a newer
        // WordsActivity may already have replaced it.
        if (instance == this) {
            instance = null;
        }
        SDKClient.getService(FlippedApi.class).sendActivityFinish(this, bookId, extraSerializable);

        // After unregistering, the field is set to null so a second pass skips unregistering.
        if (systemReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(systemReceiver);
            } catch (Exception e) {
                return;
            } finally {
                systemReceiver = null;
            }
        }
    }

    /**
     * Removes every "_G" from the id before it is encoded into paths: "1024_G" becomes "1024".
     */
    private String normalizeBookId(String bookId) {
        return bookId.replace("_G", "");
    }

    /**
     * Dispatches SDK messages by id. 8006 carries a boolean authorization result; 9003 starts
     * phone binding; 8007 authorizes the phone with the object's text; 8005 carries a boolean
     * online flag; 8009 exits after a toast. 8002 and unknown ids show the object's text with an
     * exit button, and 8008, 8011 and 8004 are ignored.
     */
    @Override
    public void onMessage(int messageId, Object object) {
        switch (messageId) {
            case 9001:
                exitCourse(true);
                break;
            case 8006:
                // The flag is stored even when no authorization check is pending, so a later
                // setupPages call sees it.
                authorized = (boolean) object;
                if (awaitingDownload) {
                    awaitingDownload = false;
                    progressDialog.dismiss();
                    if (authorized) {
                        // With the flag now true, setupPages passes its authorization gate and
                        // builds the requested module.
                        setupPages();
                    } else {
                        // An unauthorized book in the WAITEAUTH pay state gets a wait-for-sync
                        // notice; any other state gets the purchase dialog.
                        if (SDKClient.getService(FlippedApi.class).getPayState(this, bookId) == PayState.WAITEAUTH) {
                            if (!destroyed) {
                                if (alertDialog != null && alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }
                                alertDialog = new AlertDialog(this).builder()
                                        .setMsg("请等待书本购买信息同步，若30分钟后还出现该信息，请联系我们。")
                                        .setCancelable(false)
                                        .setPositiveButton("确定", new OnClickListener() {
                                            @Override
                                            @SensorsDataInstrumented
                                            public void onClick(View v) {
                                                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                                            }
                                        });
                                alertDialog.show();
                            }
                        } else {
                            showPurchaseDialog();
                        }
                    }
                }
                break;
            case 9003:
                SDKClient.getService(FlippedApi.class).bindPhone(this, this);
                break;
            case 8007:
                SDKClient.getService(FlippedApi.class).authorizePhone(this, object.toString(), this);
                break;
            case 8005:
                // The object must be a Boolean here, or the cast fails.
                boolean online = (boolean) object;
                if (online) {
                    SDKClient.getService(FlippedApi.class).checkLogin(this, WordsActivity.this);
                }
                break;
            case 8008:
                break;
            case 8011:
                break;
            case 8004:
                break;
            case 8009:
                FlippedjxbUtils.showToast(WordsActivity.this,"安卓系统时间不准确!",Toast.LENGTH_SHORT);

                exitCourse(true);
                break;
            case 8002:
                if (!destroyed) {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    alertDialog = new AlertDialog(this).builder()
                            .setMsg(object.toString())
                            .setCancelable(false)
                            .setPositiveButton("确定", new OnClickListener() {
                                @Override
                                @SensorsDataInstrumented
                                public void onClick(View v) {
                                    exitCourse(true);
                                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                                }
                            });
                    alertDialog.show();
                    break;
                }
                break;
            default:
                if (!destroyed) {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    alertDialog = new AlertDialog(this).builder()
                            .setMsg(object.toString())
                            .setCancelable(false)
                            .setPositiveButton("确定", new OnClickListener() {
                                @Override
                                @SensorsDataInstrumented
                                public void onClick(View v) {
                                    exitCourse(true);
                                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                                }
                            });
                    alertDialog.show();
                }
                break;
        }
    }

    @Override
    public void onSuccess(String msg) {
        FlippedjxbUtils.showToast(this, msg, Toast.LENGTH_SHORT);
    }

    @Override
    public void onError(String msg) {
        FlippedjxbUtils.showToast(this, msg, Toast.LENGTH_SHORT);
    }

    @Override
    public void onCancle() {
        // Cancelling phone binding finishes the activity directly, without exitCourse and its
        // download check.
        finish();
    }

    /**
     * The purchase button sends a pay order for this book with extraSerializable and then leaves
     * without the confirmation step; cancel only dismisses.
     */
    private void showPurchaseDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = new AlertDialog(this)
                .builder()
                .setMsg("请购买本书后再进行操作")
                .setCancelable(false)
                .setPositiveButton("前往购买", new OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View arg0) {
                        SDKClient.getService(FlippedApi.class).sendOrderPay(WordsActivity.this, bookId, extraSerializable);
                        exitCourse(true);
                        SensorsDataAutoTrackHelper.trackViewOnClick(arg0);
                    }
                }).setNegativeButton("取消", new OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
        alertDialog.show();
    }

    /**
     * parseWords builds views and fragments, so it is posted to the UI thread instead of run in
     * this callback.
     */
    @Override
    public void onUseModuleString(HashMap<String, String> moduleStrings, String id) {
        this.moduleStrings = moduleStrings;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                parseWords();
            }
        });
    }

    /**
     * For a user with a third-party ID, shows a cancelable spinner, marks awaitingDownload and
     * asks the service to check authorization; the answer comes back as message 8006. Other users
     * get a login prompt that sends a login broadcast and exits.
     */
    public void startDownload() {
        if (!TextUtils.isEmpty(SDKClient.getService(FlippedApi.class).getUser(this).getThirdID())) {
            progressDialog = new ProgressDialog(this, R.style.my_dialog);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.module_toast));
            progressDialog.setCancelable(true);
            progressDialog.show();
            awaitingDownload = true;
            SDKClient.getService(FlippedApi.class).checkAuth(this, bookId, this);
        } else {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = new AlertDialog(this).builder()
                    .setMsg("您还未登陆，请登陆再操作！")
                    .setCancelable(false)
                    .setPositiveButton("前往登陆", new OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View arg0) {
                            SDKClient.getService(FlippedApi.class).sendLoginBroadcast(WordsActivity.this, extraSerializable);
                            exitCourse(true);
                            SensorsDataAutoTrackHelper.trackViewOnClick(arg0);
                        }
                    }).setNegativeButton("取消", new OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * isMessage true means the exit was forced by a message or error and skips the confirmation.
     * When online and not forced, a dialog asks before pausing all downloads and finishing; when
     * online and forced, downloads pause and the activity finishes at once; offline it just
     * finishes. After onDestroy it does nothing.
     */
    private void exitCourse(boolean isMessage) {
        boolean isOnline = SDKClient.getService(FlippedApi.class).isOnline();
        if (!destroyed) {
            if (isOnline && !isMessage) {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = new AlertDialog(this).builder()
                        .setMsg("当前课本有单元正在下载，退出课本会暂停所有单元下载！")
                        .setCancelable(false)
                        .setPositiveButton("继续退出", new OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(View arg0) {
                                SDKClient.getService(FlippedApi.class).pauseAllDownloads(WordsActivity.this);
                                finish();
                                SensorsDataAutoTrackHelper.trackViewOnClick(arg0);
                            }
                        }).setNegativeButton("返回课本", new OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(View v) {
                                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                            }
                        });
                alertDialog.show();
            } else if (isOnline) {
                SDKClient.getService(FlippedApi.class).pauseAllDownloads(WordsActivity.this);
                finish();
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ifConsumed = false;
        switch (keyCode) {
            // Back is not passed to super; leaving happens only through exitCourse, which may
            // first ask for confirmation.
            case KeyEvent.KEYCODE_BACK:
                exitCourse(false);
                break;
            default:
                ifConsumed = super.onKeyDown(keyCode, event);
        }
        return ifConsumed;
    }

    @Override
    public void onPhoneAuthSuccess(String msg) {

    }

    /**
     * A phone authorization error or cancellation exits without confirmation, while success
     * changes nothing here.
     */
    @Override
    public void onPhoneAuthError(String msg) {
        exitCourse(true);
    }

    @Override
    public void onPhoneAuthCancle() {
        exitCourse(true);
    }
}
