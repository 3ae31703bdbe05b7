/*
 * Acts as the native side of a web page bridge: each WebViewFragmentListener callback takes a
 * BridgeMessage from an AbsWebViewFragment and turns it into an activity launch, a download, audio
 * playback, a notification, an image upload, a payment or a share, and reports results back
 * through methods on the calling fragment. Audio runs on three paths: a SoundPool for short
 * effects keyed 1001 to 1003, a MediaPlayerPool for looping clips whose path is kept in soundPath
 * so onPause and onResume can stop and restart it, and the inherited player reached through
 * getExoUtil(), which drives an inflated control bar. Image requests start ImageSelectorActivity
 * with request code 300 or 400, and code 700 carries a video path read through getPathFromIntent.
 * onActivityResult then sends the selection either to a sequential multipart upload Flowable or to
 * a base64 compression pipeline. The upload target and the image size survive activity recreation
 * through onSaveInstanceState and onCreate.
 */
package com.valletix.jalrorix.web;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.example.evaluation.EvaluationActivity;
import com.google.gson.Gson;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.book.BookMainActivity;
import com.valletix.jalrorix.book.CheckTokenActivity;
import com.valletix.jalrorix.book.GradeListActivity;
import com.valletix.jalrorix.clock.ClockSettingActivity;
import com.valletix.jalrorix.common.api.ApiFactory;
import com.valletix.jalrorix.common.app.AbsActivity;
import com.valletix.jalrorix.event.PageUpdateEvent;
import com.valletix.jalrorix.event.ViewEvent;
import com.valletix.jalrorix.model.BridgeMessage;
import com.valletix.jalrorix.model.PushTag;
import com.valletix.jalrorix.model.WebResult;
import com.valletix.jalrorix.receiver.MainService;
import com.valletix.jalrorix.ui.NetCheckActivity;
import com.valletix.jalrorix.ui.PhotoViewPlusActivity;
import com.valletix.jalrorix.ui.SysConfigTask;
import com.valletix.jalrorix.utils.AppUtils;
import com.valletix.jalrorix.utils.BookHelper;
import com.valletix.jalrorix.utils.PreferenceStore;
import com.valletix.jalrorix.utils.MediaPlayerPool;
import com.valletix.jalrorix.view.ProgressButton;
import com.jalrorix.commonlib.activity.AbsFoundationActivity;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.activity.PhotoViewActivity;
import com.jalrorix.commonlib.event.OssEvent;
import com.jalrorix.commonlib.model.EvalResult;
import com.jalrorix.commonlib.model.OssToken;
import com.jalrorix.imageselector.ImageSelectorActivity;
import com.jalrorix.tools.NoticeHelper;
import com.jalrorix.tools.OssUploader;
import com.jalrorix.tools.PermissionUtils;
import com.jalrorix.util.ActivityTask;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.FileNameUtils;
import com.jalrorix.util.FileUtils;
import com.jalrorix.util.ImageUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.NetworkUtils;
import com.jalrorix.util.PrefUtils;
import com.jalrorix.util.http.UploadRequestBody;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.umeng.analytics.MobclickAgent;
import com.uraroji.garage.android.lame.SimpleLame;

import io.reactivex.BackpressureStrategy;
import io.reactivex.annotations.NonNull;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jalrorix.booksdk.BookManager;
import jalrorix.booksdk.bean.Book2;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Abstract base for web screens. Its protected on... hooks and the onNothing listener methods are
 * empty here, so the bridge actions that reach them do nothing unless a subclass overrides them.
 * The subclass must pass its fragment to setWebFragment before back presses, refresh and close
 * events or clearWebCache can reach the page.
 */
public abstract class AbsWebViewActivity extends AbsActivity implements AbsWebViewFragment.WebViewFragmentListener {
    private static final String TAG = "AbsWebViewActivity";
    /**
     * Player position in milliseconds at the last notifyPlayUpdate call. playUpdate notifies the
     * page again only when the position has moved more than 1000 ms away from this value, in
     * either direction.
     */
    private long lastNotifyPosition;
    private View controlView;
    private ImageButton simplePlayButton;
    private TextView currentTimeText;
    private TextView durationText;
    private SeekBar seekBar;
    private ImageButton previousButton;
    private ImageButton playPauseButton;
    private ImageButton nextButton;
    private ImageButton modeButton;
    /**
     * Maps the effect ids the page sends as soundid (1001, 1002 and 1003) to the ids SoundPool
     * returned when onCreate loaded the raw resources.
     */
    private SparseIntArray soundIds = new SparseIntArray();
    private SoundPool soundPool;
    /**
     * Plays clip files by path with a loop count and a volume. A stop or a volume change addresses
     * the clip by the same path, and onDestroy releases the pool.
     */
    private MediaPlayerPool mediaPlayerPool;
    /**
     * URL of the clip last passed to playAudio. Every status sent to audioFragment is keyed by it,
     * and no status is sent while it is still null.
     */
    private String currentUrl;
    /**
     * elapsedRealtime of the last accepted seek. A seek released within 500 ms of it is dropped.
     */
    private long lastSeekTime;
    /**
     * True while the user drags the seek bar, so that playUpdate does not move the thumb under
     * their finger.
     */
    private boolean seekTracking;
    /**
     * Loop count and volume of the clip in soundPath, kept so that onResume can restart the clip
     * with the same settings.
     */
    private int repeatCount;
    private float repeatVolume;
    /**
     * Upload parameters from the latest image request. objectId, uploadUrl and the two sizes are
     * written in onSaveInstanceState and read back in onCreate, because the activity can be
     * recreated while the picker is in front.
     */
    String objectId;
    String uploadUrl;
    int maxSelectCount;
    int imageWidth;
    int imageHeight;
    /**
     * When true, each successful upload also compresses its image to base64 and emits a result
     * event for uploadCallback. selectImagesFromPaths sets it to false, so those uploads emit only
     * plain server results.
     */
    boolean uploadWithResult;
    /**
     * Path of the clip playing in mediaPlayerPool, or null after the page stops it. A non-null
     * value makes onPause stop the clip and onResume replay it.
     */
    private String soundPath;
    private ProgressBar progressBar;
    private TextView progressTitleText;
    private TextView progressDetailText;
    /**
     * Upload progress dialog. createUploadDialog builds a new one for each upload, and
     * dismissUploadDialog closes it.
     */
    private AlertDialog progressDialog;
    /**
     * Subscription of the running upload. Disposing it in cancelUpload makes emitter.isCancelled
     * return true, so the upload loop stops before the next image.
     */
    private io.reactivex.disposables.Disposable uploadDisposable;
    /**
     * The current selection. The upload and compression pipelines read it, and so does the
     * progress title. dismissUploadDialog sets it to null.
     */
    private ArrayList<ImageSelectorActivity.Result> selectedImages;
    private AbsWebViewFragment webFragment;
    /**
     * Fragment that last asked for player playback. It receives play status, position updates and
     * previous or next requests.
     */
    private AbsWebViewFragment audioFragment;
    private UploadResultCallback uploadCallback;
    /**
     * Starts at NORMAL. Only the mode button of the full control bar changes it.
     */
    private Mode playMode = Mode.NORMAL;
    /**
     * Track index sent by the page with the clip. It is sent back in notifyPlayControl so the page
     * knows which track the previous or next request refers to.
     */
    private int playIndex;
    /**
     * Control type of the current clip. Only the value wordread enables position updates to the
     * page.
     */
    private String playType;
    /**
     * The last app download started from the download dialog. The dialog's close icon cancels it.
     */
    private AsyncTask downloadTask;
    String imageType;
    /**
     * Receives the compressed base64 images from a request with code 400 or 700.
     */
    private AbsWebViewActivity.ImageChooseCallback imageCallback;
    /**
     * Text being scored by the speech engine. Every result or cancel report copies this field at
     * the moment it fires, so a later onRecordAudio call changes what those reports carry.
     */
    private String evalContent;
    /**
     * Last progress value emitted. The audio conversion stores whole percents here and the image
     * upload stores tenths, and a new progress event is sent only when the value changes.
     */
    private int uploadPercent;

    /**
     * Sets what the player does at track end: NORMAL stops, REPEAT replays the same clip, and
     * CONTINUE asks audioFragment for the next track. switchPlayMode cycles through the values in
     * that order.
     */
    private enum Mode {
        NORMAL,
        REPEAT,
        CONTINUE
    }

    public AbsWebViewFragment getWebViewFragment() {
        return webFragment;
    }

    public void setWebFragment(AbsWebViewFragment webFragment) {
        this.webFragment = webFragment;
    }

    @Override
    public void onBackPressed() {
        // While a page is loaded, the back press goes to the fragment, which decides between
        // navigating and closing. The system default runs only when no fragment has been set.
        if (webFragment != null) {
            webFragment.onBackControl();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Event bus handler delivered on the main thread. It passes a refresh request for the named
     * view and URL to the current fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(PageUpdateEvent event) {
        String destViewName = event.destViewName;
        String url = event.url;
        if (webFragment != null) {
            webFragment.refreshView(destViewName, url);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void closeView(ViewEvent event) {
        // Finishes only when the event names this screen's own view, so one broadcast closes just
        // the matching screen. The fragment's viewName must be non-null for the equals call.
        if (webFragment != null && webFragment.viewName.equals(event.viewName)) {
            finish();
        }
    }

    @Override
    public void onOpenSettings() {
        openSettings();
    }

    @Override
    public void onCheckUpdate() {
        SysConfigTask.checkForUpdate(this);
    }

    @Override
    public void onDownloadApp(BridgeMessage message) {
        handleAppDownload(message);
    }

    @Override
    public void onClose() {
        // Skips the call when the page asks to close while the activity is already finishing.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onPushTags(BridgeMessage message) {
        List<PushTag> pushTags = message.push_tags;
        // A missing tag list skips the save step, but the tags already stored are still synced.
        if (pushTags != null) {
            AppUtils.savePushTags(this, pushTags);
        }
        AppUtils.syncPushTags(this);
    }

    @Override
    public void onPlaySound(BridgeMessage msg) {
        handlePlayAudio(msg);
    }

    @Override
    public void onSoundOperation(BridgeMessage msg) {
        handleAudioOperation(msg);
    }

    @Override
    public void onSoundEffect(BridgeMessage msg) {
        playSoundAndVibrate(msg);
    }

    /**
     * Maps the bridge action name to a handler, and an unknown name has no effect. Some names
     * share a handler: tape and clickread both open the grade list or the book shelf.
     */
    private void dispatchAction(BridgeMessage msg) {
        switch (msg.name) {
            case "readbook":
                onReadBook(msg);
                break;
            case "tape":
                openGradeOrMyBook(msg.type, msg.ctype);
                break;
            case "openclickread":
                // Opens in click-read mode with the fixed product line A. An oral_test_ready value
                // of 1 turns evaluation on.
                openBookWithOptions(true, msg.experience, msg.oral_test_ready == 1, "A", false);
                break;
            case "openjxb":
                openBookWithOptions(true, msg.experience, msg.evaluation, msg.product_type, msg.simple);
                break;
            case "opentape":
                // Same launch in tape mode: clickRead is false and the product line is fixed to A.
                openBookWithOptions(false, msg.experience, msg.evaluation, "A", false);
                break;
            case "clickread":
                openGradeOrMyBook(msg.type, msg.ctype);
                break;
            case "openbook":
                openBookById(msg.bookid, true);
                break;
            case "freeaudio":
                playOnlineAudio(msg.url);
                break;
            case "freeclick":
                // forcetape is passed as the clickRead argument, and downloadAndOpenBook inverts
                // it, so forcetape true opens the book in tape mode. msg.url is used as the book
                // id here.
                downloadAndOpenBook(msg.forcetape, msg.url, msg.experience, msg.oral_test_ready == 1);
                break;
            case "openclock":  //打开闹钟设置
                openClockSetting(msg.bookid);
                break;
            case "createpicbook":  //制作绘本
                onCreatePicBook(msg);
                break;
            case "createstoryshow":  //增加小讲故事
                onCreateStoryShow(msg);
                break;
            case "createvideoshow":  //增加视频
                onCreateVideoShow(msg);
                break;
            case "openmyshow":
                onMyShowType(msg.myshowtype);
                break;
            case "kefu":  //显示客服
                applyKefuInfo(msg);
                break;
            case "video_check":
                openNetCheck(msg.video_hls_url);
                break;
            case "video_dub":
                onVideoDub(msg);
                break;
            case "myorderbook":
                openMyOrderBooks();
                break;
            case "openim":
                onOpenIm(msg);
                break;
            case "openim_grp":
                onOpenImGroup(msg);
                break;
            case "openlive":
                onOpenLive(msg);
                break;
            case "openvodlive":
                onOpenVodLive(msg);
                break;
            case "openvodlivebyindex":
                onOpenVodLiveByIndex(msg);
                break;
            case "quit_im_grp":
                onQuitImGroup(msg.group_id);
                break;
            case "openfile":
                onOpenFile(msg);
                break;
        }
    }

    // 打开文件
    protected void onOpenFile(BridgeMessage msg) {

    }

    // 打开单聊
    protected void onOpenIm(BridgeMessage msg) {

    }

    // 打开群聊
    protected void onOpenImGroup(BridgeMessage msg) {

    }

    /**
     * Empty hook that receives the id of the group to leave.
     */
    protected void onQuitImGroup(String id) {

    }

    //造故事
    protected void onCreateStoryShow(BridgeMessage msg) {

    }

    protected void onCreateVideoShow(BridgeMessage msg) {

    }

    //制作绘本
    protected void onCreatePicBook(BridgeMessage msg) {

    }

    //讲绘本
    protected void onReadBook(BridgeMessage msg) {

    }

    //直播课堂
    protected void onOpenLive(BridgeMessage msg) {

    }
    //点播课堂
    protected void onOpenVodLive(BridgeMessage msg) {

    }

    //点播课堂
    protected void onOpenVodLiveByIndex(BridgeMessage msg) {

    }
    //在线音乐
    private void playOnlineAudio(String url) {
        // Hands the track URL to the inherited openPlayOnlineAudio.
        openPlayOnlineAudio(url);
    }

    private void openMyOrderBooks() {
        // The order list needs a signed-in user. Without one, the inherited login flow starts
        // instead.
        if (CommonUtils.isLogin(this)) {
            Intent intent = new Intent(this, BookMainActivity.class);
            startActivity(intent);
        } else {
            login();
        }
    }

    protected void onVideoDub(BridgeMessage msg) {
        //视频配音
    }

    protected void applyKefuInfo(BridgeMessage msg) {
        // Stores the support contact fields in fields inherited from the base activity, then
        // starts the support login for the given scene.
        phoneNum = msg.phonenum;
        kefuMessage = msg.kefu_message;
        robotMessage = msg.robot_message;
        orderUrl = msg.myorder_url;
        loginKefu2(msg.scene);
    }

    private void openNetCheck(String hls_url) {
        // isM3u8 is passed as the string "true", not as a boolean, so the receiving screen has to
        // read it with getStringExtra.
        Intent intent = new Intent(this, NetCheckActivity.class);
        intent.putExtra("url", hls_url);
        intent.putExtra("isM3u8", "true");
        startActivity(intent);
    }

    protected void onMyShowType(int type) {
    }

    private void openClockSetting(String bookid) {
        // Opens the alarm settings screen for the given book id.
        Intent intent = new Intent(this, ClockSettingActivity.class);
        intent.putExtra("bookid", bookid);
        startActivity(intent);
    }

    protected void openBookWithOptions(boolean clickRead, boolean experience, boolean evaluation, String productType, boolean simple) {
        // Uses the book id from this activity's launch intent, not one from the message. Without a
        // bookId extra the request is ignored.
        String bookId = getIntent().getStringExtra("bookId");
        if (bookId != null)
            startCheckToken(bookId, clickRead, experience, evaluation, productType, simple);
    }

    /**
     * @param clickRead 是否是点读
     * @param bookId 绘本id
     * @param experience 体验绘本
     * @param evaluation 跟读评测
     * @param product_type 产品线
     * @param simple 精简版
     */
    private void startCheckToken(String bookId, boolean clickRead, boolean experience, boolean evaluation, String product_type, boolean simple) {
        // CheckTokenActivity receives every option as an extra. product_type arrives as null when
        // the call comes from downloadAndOpenBook.
        Intent intent = new Intent(this, CheckTokenActivity.class);
        intent.putExtra("bookId", bookId);
        intent.putExtra("clickRead", clickRead);
        intent.putExtra("experience", experience);
        intent.putExtra("evaluation", evaluation);
        intent.putExtra("product_type", product_type);
        intent.putExtra("simple", simple);
        startActivity(intent);
    }

    private void openGradeOrMyBook(String type, String ctype) {
        // A null or empty type, or schoolbook, opens the grade list in school book mode.
        // referencebook opens the same list in reference mode, mybook opens the book shelf with
        // ctype, and any other type does nothing.
        if (!TextUtils.isEmpty(type) && !type.equals("schoolbook")) {
            if (type.equals("referencebook")) {
                Intent intent = new Intent(this, GradeListActivity.class);
                intent.putExtra("type", "referencebook");
                startActivity(intent);
            } else if (type.equals("mybook")) {
                Intent intent = new Intent(this, BookMainActivity.class);
                intent.putExtra("ctype", ctype);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(this, GradeListActivity.class);
            intent.putExtra("type", "schoolbook");
            startActivity(intent);
        }
    }

    private void downloadAndOpenBook(final boolean clickRead, String bookId, final boolean experience, final boolean evaluation) {
        // Checks the network first and returns with a toast, so no progress dialog is shown.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast("无网络，请检查网络连接");
            return;
        }
        showProgress("正在加载数据...");
        // Loads on an IO thread and delivers to the main thread, so the subscriber can show toasts
        // and change the progress UI.
        BookHelper.loadBookList(this, bookId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.subscribers.DisposableSubscriber<List<Book2>>(){
                    @Override
                    public void onNext(@NonNull List<Book2> list) {
                        // Only the first returned book is saved and opened. An empty list just
                        // completes, and onComplete hides the progress.
                        if (list.size() > 0) {
                            Book2 book = list.get(0);
                            BookManager.getInstance().saveBook(AbsWebViewActivity.this, book);
                            // clickRead is inverted here, so the caller's flag acts as a
                            // tape-forcing flag.
                            startCheckToken(book.bookid, !clickRead, experience, evaluation, null, false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // Hides the progress here as well, because onComplete is not called after
                        // an error.
                        hideProgress();
                        toast("加载失败，请重试");
                    }

                    @Override
                    public void onComplete() {
                        hideProgress();
                    }
                });
    }

    private void openBookById(String bookId, boolean download) {
        // Checks for a local copy first, and only a missing book leads to a download. download
        // false, used on the retry after loading, turns a second miss into a failure toast instead
        // of another download.
        Book2 book = BookManager.getInstance().findBook(this, bookId);
        if (book != null) {
            BookHelper.openBook(this, book);
        } else if (!download) {
            toast("打开失败");
        } else if (!NetworkUtils.isNetworkAvailable(this)) {
            toast("无网络，请检查网络连接");
        } else {
            showProgress("正在加载数据...");
            // Runs on the thread pool executor rather than the default serial executor, so the
            // load does not wait behind other AsyncTasks.
            new LoadBookTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bookId);
        }
    }

    /**
     * Static nested task. It receives the activity as a parameter of each step instead of
     * capturing it.
     */
    private static class LoadBookTask extends ActivityTask<AbsWebViewActivity, String, Void, String> {

        LoadBookTask(AbsWebViewActivity context) {
            super(context);
        }

        @Override
        protected String doInBackground(AbsWebViewActivity context, String... params) {
            // Fetches info for a single id. A null or empty result leaves the store unchanged, and
            // the id is returned either way so the next step can retry the local lookup.
            String bookid = params[0];
            ArrayList<String> ids = new ArrayList<>();
            ids.add(bookid);
            List<Book2> books = MainService.fetchBookInfo(context, ids);
            if (books != null && !books.isEmpty()) {
                BookManager.getInstance().saveBooks(context, books);
            }
            return bookid;
        }

        @Override
        protected void onPostExecute(AbsWebViewActivity context, String currentId) {
            // Skips all UI work when the activity has gone or is finishing.
            if (context == null || context.isFinishing())
                return;
            context.hideProgress();
            // Looks the book up again with download false: if it is found it opens, and if it is
            // still missing the failure toast appears.
            context.openBookById(currentId, false);
        }
    }

    private String getBookListJson() {
        List<Book2> list = BookHelper.getLocalBooks(this);
        Gson gson = new Gson();
        // Returns null rather than an empty JSON array when no local books exist.
        return !list.isEmpty() ? gson.toJson(list) : null;
    }

    protected void clearWebCache() {
        if (webFragment != null)
            webFragment.cleanCache(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Both values come from the launching intent, and 0 leaves the window unchanged.
        int keepLight = intent.getIntExtra("keep_light", 0);
        int lightness = intent.getIntExtra("lightness", 0);
        if (keepLight != 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (lightness != 0) {
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // lightness is a percentage, so 60 sets a window brightness of 0.6f. It overrides the
            // system setting for this window only.
            params.screenBrightness = lightness / 100.0f;
            window.setAttributes(params);
        }
        // A launch from a notification carries notify_id, as set in postNotification. Opening
        // resets the stored count for that id, so the next message is numbered from 1 again.
        int notifyId = intent.getIntExtra("notify_id", -1);
        String messageId = intent.getStringExtra("messageid");
        // Reports the push open only when a message id came with the intent.
        if(!TextUtils.isEmpty(messageId)){
            JPushInterface.reportNotificationOpened(this, messageId);
        }
        if (notifyId != -1) {
            PreferenceStore.setNotifyCount(this, notifyId, 0);
        }
        // Restores the upload parameters saved in onSaveInstanceState, so a picker result that
        // arrives after recreation still uploads with the right target and size.
        if (savedInstanceState != null) {
            objectId = savedInstanceState.getString("objectId");
            uploadUrl = savedInstanceState.getString("uploadUrl");
            imageWidth = savedInstanceState.getInt("width");
            imageHeight = savedInstanceState.getInt("height");
        }
        // At most three effects sound at the same time. The keys 1001 to 1003 are the values the
        // page sends as soundid.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        soundIds.put(1001, soundPool.load(this, R.raw.s2, 1));
        soundIds.put(1002, soundPool.load(this, R.raw.s1, 1));
        soundIds.put(1003, soundPool.load(this, R.raw.s3, 1));
        mediaPlayerPool = new MediaPlayerPool();
    }

    /**
     * Builds the control bar once per activity. The first type seen decides the layout, and later
     * calls with another type keep the existing bar. simple has only a play and pause toggle,
     * wordread adds the times and a seek bar, and any other type also adds previous, next and mode
     * buttons.
     */
    private void initAudioControl(String type) {
        if (controlView == null) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (type.equals("simple")) {
                controlView = LayoutInflater.from(this).inflate(R.layout.layout_audio_control_simple_playpause, null);
                simplePlayButton = (ImageButton) controlView.findViewById(R.id.audio_simple_playpause);
                simplePlayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playPause();
                    }
                });
            } else if (type.equals("wordread")) {
                controlView = LayoutInflater.from(this).inflate(R.layout.layout_audio_control_simple, null);
                currentTimeText = (TextView) controlView.findViewById(R.id.audio_current);
                durationText = (TextView) controlView.findViewById(R.id.audio_duration);
                seekBar = (SeekBar) controlView.findViewById(R.id.audio_seekbar);
                playPauseButton = (ImageButton) controlView.findViewById(R.id.audio_playpause);
                // The seek bar works in thousandths of the duration, the same scale used in
                // playUpdate and onStopTrackingTouch.
                seekBar.setMax(1000);
                seekBar.setOnSeekBarChangeListener(seekListener);
                playPauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playPause();
                    }
                });
            } else {
                controlView = LayoutInflater.from(this).inflate(R.layout.layout_audio_control, null);
                currentTimeText = (TextView) controlView.findViewById(R.id.audio_current);
                durationText = (TextView) controlView.findViewById(R.id.audio_duration);
                seekBar = (SeekBar) controlView.findViewById(R.id.audio_seekbar);
                previousButton = (ImageButton) controlView.findViewById(R.id.audio_previous);
                playPauseButton = (ImageButton) controlView.findViewById(R.id.audio_playpause);
                nextButton = (ImageButton) controlView.findViewById(R.id.audio_next);
                modeButton = (ImageButton) controlView.findViewById(R.id.audio_mode);
                seekBar.setMax(1000);
                seekBar.setOnSeekBarChangeListener(seekListener);
                previousButton.setOnClickListener(controlClickListener);
                playPauseButton.setOnClickListener(controlClickListener);
                nextButton.setOnClickListener(controlClickListener);
                modeButton.setOnClickListener(controlClickListener);
            }
            // Adds the bar on top of the existing content with full-size layout params, leaving
            // the page in place.
            addContentView(controlView, layoutParams);
        }
    }

    /**
     * Cycles NORMAL, then REPEAT, then CONTINUE, then back to NORMAL.
     */
    private void switchPlayMode() {
        if (playMode == Mode.NORMAL) {
            applyPlayMode(Mode.REPEAT);
        } else if (playMode == Mode.REPEAT) {
            applyPlayMode(Mode.CONTINUE);
        } else {
            applyPlayMode(Mode.NORMAL);
        }
    }

    /**
     * modeButton exists only in the full control layout. This method is reached only from that
     * layout's mode button, so the field is set whenever it runs.
     */
    private void applyPlayMode(Mode playMode) {
        this.playMode = playMode;
        if (playMode == Mode.REPEAT) {
            toast("复读模式");
            modeButton.setImageResource(R.drawable.ic_mode_repeat);
        } else if (playMode == Mode.CONTINUE) {
            toast("连读模式");
            modeButton.setImageResource(R.drawable.ic_mode_continue);
        } else {
            toast("正常模式");
            modeButton.setImageResource(R.drawable.ic_mode_normal);
        }
    }

    private void hideAudioControl() {
        // Hides the bar without removing it, so showAudioControl can bring the same view back.
        if (controlView != null)
            controlView.setVisibility(View.GONE);
    }

    private void showAudioControl() {
        if (controlView != null)
            controlView.setVisibility(View.VISIBLE);
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seekTracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Clearing the flag lets playUpdate move the thumb again.
            seekTracking = false;
            long currentTime = SystemClock.elapsedRealtime();
            // Allows at most one seek per 500 ms. A release inside that window is ignored, and the
            // thumb returns to the playing position on the next update.
            if (currentTime - lastSeekTime > 500) {
                lastSeekTime = currentTime;
                long duration = getExoUtil().getPlayer().getDuration();
                // Maps progress in thousandths to milliseconds. For example, progress 250 of a
                // 200000 ms track seeks to 250 * 200000 / 1000 = 50000 ms.
                long seekTime = seekBar.getProgress() * duration / 1000;
                getExoUtil().seekTo(seekTime);
            }
        }
    };

    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Previous and next do not change the track here. They send the current index to the
            // page with a direction flag, false for back and true for forward.
            if (v.getId() == R.id.audio_previous) {
                if (audioFragment != null) {
                    audioFragment.notifyPlayControl(playIndex, false);
                }
            } else if (v.getId() == R.id.audio_playpause) {
                playPause();
            } else if (v.getId() == R.id.audio_next) {
                if (audioFragment != null) {
                    audioFragment.notifyPlayControl(playIndex, true);
                }
            } else if (v.getId() == R.id.audio_mode) {
                switchPlayMode();
            }
        }
    };

    /**
     * Shows placeholder times and empty bars until the first playUpdate for the new clip arrives.
     */
    private void resetAudioControl() {
        if (seekBar != null) {
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);
        }
        if (currentTimeText != null) {
            currentTimeText.setText("-:-");
        }
        if (durationText != null) {
            durationText.setText("-:-");
        }
    }

    @Override
    public void playUpdate(long position, long buffered, long duration) {
        // Scales position and buffer to thousandths of the duration, so 30000 ms of 120000 ms
        // gives 250. A duration of zero or less gives 0, which avoids division by zero.
        int progress = duration <= 0 ? 0 : (int)(position * 1000 / duration);
        int secondaryProgress = duration <= 0 ? 0 : (int)(buffered * 1000 / duration);
        if (seekBar != null)
            seekBar.setSecondaryProgress(secondaryProgress);
        // Sends position updates to the page only in wordread mode, and only after more than one
        // second of movement. From a last value of 1000, a position of 2500 notifies and a
        // position of 1800 does not.
        if (audioFragment != null && Math.abs(position - lastNotifyPosition) > 1000 && !TextUtils.isEmpty(playType) && playType.equals("wordread")) {
            lastNotifyPosition = position;
            audioFragment.notifyPlayUpdate(position, currentUrl);
        }
        if (currentTimeText != null)
            currentTimeText.setText(CommonUtils.formatTime((int)position));
        if (durationText != null)
            durationText.setText(CommonUtils.formatTime((int)duration));
        // Leaves the thumb alone while the user drags it and while the duration is still zero.
        if (seekBar != null && !seekTracking && duration != 0)
            seekBar.setProgress(progress);
    }

    @Override
    public void playStateChange(boolean play, int state) {
        super.playStateChange(play, state);
        // state 3: ready, state 4: ended
        boolean status = state == 3 && play;
        // Only the ready and ended states reach the page, tagged with the current URL. Other
        // states only update the buttons.
        if (audioFragment != null && currentUrl != null) {
            if (state == 3) {
                audioFragment.notifyStatus(currentUrl, play ? "play" : "pause");
            } else if (state == 4) {
                audioFragment.notifyStatus(currentUrl, "stop");
            }
        }
        // The buttons show pause only while the player is ready and playing, and show play in
        // every other state.
        if (simplePlayButton != null) {
            simplePlayButton.setImageResource(status ? R.drawable.ic_player_pause_dark : R.drawable.ic_player_play_dark);
        }
        if (playPauseButton != null) {
            playPauseButton.setImageResource(status ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
        }
        // Applies the play mode at track end. REPEAT restarts the same clip, CONTINUE asks the
        // page for the track after playIndex, and NORMAL leaves the player stopped.
        if (state == 4) {
            if (playMode == Mode.REPEAT) {
                getExoUtil().replay();
            } else if (playMode == Mode.CONTINUE) {
                if (audioFragment != null) {
                    audioFragment.notifyPlayControl(playIndex, true);
                }
            }
        }
    }

    @Override
    public void playError(String msg) {
        super.playError(msg);
        // Tells the page that the current clip failed, under the same URL key used for status
        // updates.
        if (audioFragment != null && currentUrl != null) {
            audioFragment.notifyStatus(currentUrl, "playerror");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the looping clip while the activity is in the background but keeps soundPath, so
        // onResume restarts it with the stored loop count and volume.
        if (soundPath != null)
            stopAudioFile(soundPath, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (soundPath != null)
            setAudioVolumeAndPlay(soundPath, repeatCount, repeatVolume);
    }

    /**
     * Records the fragment, URL, index and type before playback starts, so the later player
     * callbacks report to that fragment.
     */
    private void playAudio(AbsWebViewFragment fragment, String url, int index, String begintime, String endtime, String type) {
        audioFragment = fragment;
        currentUrl = url;
        playIndex = index;
        playType = type;
        File audioFile = FileUtils.getCacheFile(this, currentUrl);
        // Deletes a cache file that FileUtils reports as empty, so the clip then streams from the
        // URL instead.
        if (audioFile.exists() && FileUtils.isEmptyFile(audioFile)) {
            audioFile.delete();
        }
        // The clickread type and an empty type play without any control bar.
        if (!TextUtils.isEmpty(type) && !type.equals("clickread")) {
            initAudioControl(type);
            resetAudioControl();
        }
        // begintime and endtime are seconds given as strings, and an empty string counts as 0. A
        // value that is not a number makes Float.valueOf throw NumberFormatException.
        float start = TextUtils.isEmpty(begintime) ? 0 : Float.valueOf(begintime);
        float end = TextUtils.isEmpty(endtime) ? 0 : Float.valueOf(endtime);
        Uri uri = audioFile.exists() ? Uri.fromFile(audioFile) : Uri.parse(currentUrl);
        // When both bounds are zero the whole clip plays. Otherwise the range is converted to
        // milliseconds, so 1.5 and 3.25 become 1500 and 3250.
        if (start == 0 && end == 0) {
            getExoUtil().play(uri);
        } else {
            getExoUtil().playRange(uri, (long)(start * 1000), (long)(end * 1000));
        }
    }

    private void controlAudio(String value, String mode) {
        // Unknown values are ignored. pause and play only toggle playWhenReady on the loaded
        // media, while stop ends playback.
        switch (value) {
            case "show":
                showAudioControl();
                break;
            case "hide":
                hideAudioControl();
                break;
            case "pause":
                getExoUtil().setPlayWhenReady(false);
                break;
            case "play":
                getExoUtil().setPlayWhenReady(true);
                break;
            case "stop":
                getExoUtil().stop();
                break;
        }
    }

    private void playSoundEffect(int soundEffectId, int repeats) {
        // An effect id that is not in the map gives 0 from the SparseIntArray. repeats is the
        // SoundPool loop count, where -1 loops forever.
        int soundId = soundIds.get(soundEffectId);
        soundPool.play(soundId, 1, 1, 0, repeats, 1);
    }

    private void setAudioVolumeAndPlay(String url, int loop, float volume) {
        // Stores the path, loop count and volume as the current clip before playing, and onResume
        // replays exactly these values.
        soundPath = url;
        repeatCount = loop;
        repeatVolume = volume;
        mediaPlayerPool.play(url, loop, volume);
    }

    private void stopAudioFile(String url, boolean needClear) {
        // needClear true marks an explicit stop from the page and forgets the clip. false, as used
        // by onPause, keeps the clip so it can resume.
        mediaPlayerPool.stop(url);
        if (needClear)
            soundPath = null;
    }

    private void setAudioVolume(String url, float volume) {
        mediaPlayerPool.setVolume(url, volume);
    }

    private void handlePlayAudio(BridgeMessage msg) {
        if (TextUtils.isEmpty(msg.url)) {
            return;
        }
        // For example, repeats 3 becomes a loop count of 2, and repeats 0 or below becomes -1.
        int repeat = msg.repeats > 0 ? msg.repeats - 1 : -1; // repeats==-1 means loop; repeats==1 means ignore repeat; repeats==2 means repeat 1 time
        final File audioFile = FileUtils.getCacheFile(this, msg.url);
        final float volume = msg.volume;
        // A cached copy plays at once without a network check.
        if (audioFile.exists()) {
            setAudioVolumeAndPlay(audioFile.getAbsolutePath(), repeat, volume);
        } else if (!NetworkUtils.isNetworkAvailable(this)) {
            toast("当前无网络");
        } else {
            // Copies repeat into a final local so the download callback can capture it.
            final int loops = repeat;
            AppUtils.downloadFile(this, msg.url, audioFile.getAbsolutePath(), new AppUtils.DownloadListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onResult(boolean success) {
                    // Ignores the result while the activity is finishing, so no clip starts after
                    // the user has left.
                    if (isFinishing())
                        return;
                    if (success) {
                        setAudioVolumeAndPlay(audioFile.getAbsolutePath(), loops, volume);
                    } else {
                        toast("下载资源出错");
                    }
                }

                @Override
                public void onProgress(long currentBytes, long totalBytes) {

                }
            });
        }
    }

    private void handleAudioOperation(BridgeMessage msg) {
        // Addresses the clip by its cache path, the same key setAudioVolumeAndPlay used.
        // Operations other than stop and volume are ignored.
        File audioFile = FileUtils.getCacheFile(this, msg.url);
        if (msg.operation.equals("stop")) {
            stopAudioFile(audioFile.getAbsolutePath(), true);
        } else if (msg.operation.equals("volume")) {
            setAudioVolume(audioFile.getAbsolutePath(), msg.volume);
        }
    }

    private void playSoundAndVibrate(BridgeMessage msg) {
        int repeat = msg.repeats > 0 ? msg.repeats - 1 : -1; // repeats==-1 means loop; repeats==1 means ignore repeat; repeats==2 means repeat 1 time
        // A soundid of 0 means no sound, so the page can ask for vibration alone.
        if (msg.soundid != 0) {
            playSoundEffect(msg.soundid, repeat);
        }
        if (msg.vibrate) {
            vibrator();
        }
    }

    private void handleAppDownload(BridgeMessage msg) {
        // Only platform strings containing android are handled, and any other value gets a
        // not-supported toast.
        if (!TextUtils.isEmpty(msg.platform) && msg.platform.contains("android")) {
            showAppDownloadDialog(msg.download_url, msg.pack_name, msg.app_name, msg.company, msg.icon, msg.version, msg.brief, msg.v, msg.auto_open);
        } else {
            toast(getString(R.string.app_not_support));
        }
    }

    private void showAppDownloadDialog(final String url, final String packageName, String appName, String company, String iconUrl, String version, String description, String value, boolean autoOpen) {
        // With auto_open set and the app already installed, the app launches directly and no
        // dialog appears.
        if (autoOpen && CommonUtils.isAppInstalled(this, packageName)) {
            CommonUtils.openApp(this, packageName);
        } else {
            // The APK path depends only on the URL's file name in the public Downloads folder, so
            // a file from an earlier download at the same name is found again.
            final File downloadFile = getDownloadFile(url);
            View contentView = LayoutInflater.from(this).inflate(R.layout.layout_download_dialog, null);
            ImageView iconImage = (ImageView) contentView.findViewById(R.id.app_icon);
            TextView nameText = (TextView) contentView.findViewById(R.id.app_name);
            TextView authorText = (TextView) contentView.findViewById(R.id.app_author);
            TextView versionText = (TextView) contentView.findViewById(R.id.app_version);
            TextView varifyText = (TextView) contentView.findViewById(R.id.app_varify);
            TextView infoText = (TextView) contentView.findViewById(R.id.app_info);
            ImageView closeIcon = (ImageView) contentView.findViewById(R.id.close_icon);
            final ProgressButton progressButton = (ProgressButton) contentView.findViewById(R.id.app_progress);
            nameText.setText(appName);
            // The verification line appears only when the message carries a value.
            if (!TextUtils.isEmpty(value)) {
                varifyText.setVisibility(View.VISIBLE);
                varifyText.setText(value);
            }
            authorText.setText(getString(R.string.app_author, company));
            versionText.setText(getString(R.string.app_version, version));
            infoText.setText(getString(R.string.app_info, description));
            Glide.with(this).load(iconUrl).into(iconImage);
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(contentView)
                    .setCancelable(false)
                    .create();
            // The button opens the app if it is installed, installs the APK if its file already
            // exists, and otherwise downloads it.
            if (CommonUtils.isAppInstalled(this, packageName)) {
                progressButton.setText(R.string.app_open);
                progressButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonUtils.openApp(AbsWebViewActivity.this, packageName);
                        dialog.dismiss();
                    }
                });
            } else if (downloadFile.exists()) {
                progressButton.setText(R.string.app_install);
                progressButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonUtils.installApk(AbsWebViewActivity.this, downloadFile);
                        dialog.dismiss();
                    }
                });
            } else {
                progressButton.setText(R.string.app_download);
                progressButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled while the download runs so it cannot start twice. It is enabled
                        // again only after a failure.
                        progressButton.setClickable(false);
                        downloadTask = AppUtils.downloadFile(AbsWebViewActivity.this, url, downloadFile.getAbsolutePath(), new AppUtils.DownloadListener() {
                            @Override
                            public void onStart() {
                                progressButton.setText(getString(R.string.app_downloading));
                            }

                            @Override
                            public void onFinish() {

                            }

                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    CommonUtils.installApk(AbsWebViewActivity.this, downloadFile);
                                    dialog.dismiss();
                                } else {
                                    progressButton.setProgress(0);
                                    progressButton.setText(R.string.app_download_error);
                                    progressButton.setClickable(true);

                                }
                            }

                            @Override
                            public void onProgress(long currentBytes, long totalBytes) {
                                if (totalBytes > 0) {
                                    // Percent of bytes received, so 3 MB of 12 MB shows 25%. An
                                    // unknown total of zero or less leaves the button unchanged.
                                    int progress = (int) (currentBytes * 100 / totalBytes);
                                    progressButton.setProgress(progress);
                                    progressButton.setText(getString(R.string.app_downloading) + progress + "%");
                                }
                            }
                        });
                    }
                });
            }
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing cancels any running download and deletes the file at the download
                    // path, even one that finished earlier, so the next offer starts from scratch.
                    if (downloadTask != null)
                        downloadTask.cancel(true);
                    if (downloadFile.exists()) {
                        downloadFile.delete();
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    private File getDownloadFile(String url) {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String filename = FileNameUtils.getFileName(url);
        return new File(downloadDir, filename);
    }

    private void openPhotoView(BridgeMessage msg) {
        // With an object id, the viewer with comments opens and receives the author and comment
        // extras. Without one, the plain viewer gets only the position and the picture lists.
        if (msg.object_id != null) {
            Intent intent = new Intent(this, PhotoViewPlusActivity.class);
            intent.putExtra("arg_start_pos", msg.start_pos);
            intent.putExtra("arg_thumbnail", msg.thumbnail);
            intent.putExtra("arg_large_pic", msg.large_pic);
            intent.putExtra("arg_original_pic", msg.original_pic);
            intent.putExtra("arg_status_bar", msg.status_bar);

            intent.putExtra("arg_head_img", msg.head_img);
            intent.putExtra("arg_user_id", msg.user_id);
            intent.putExtra("arg_object_id", msg.object_id);  //评论的id
            intent.putExtra("arg_post_url", msg.post_url);   //评论的接口
            intent.putExtra("arg_comment_obj_type", msg.quick_comment_object_type);
            intent.putExtra("arg_status_bar", msg.status_bar);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, PhotoViewActivity.class);
            intent.putExtra("arg_start_pos", msg.start_pos);
            intent.putExtra("arg_thumbnail", msg.thumbnail);
            intent.putExtra("arg_large_pic", msg.large_pic);
            intent.putExtra("arg_original_pic", msg.original_pic);
            startActivity(intent);
        }
    }

    private void openUrl(String url) {
        // Hands the URL to whatever app handles ACTION_VIEW. If no app handles it, startActivity
        // throws ActivityNotFoundException.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Wraps the fragment in an engine callback. Results and cancels are tagged with the message
     * type and engine type, and with evalContent as it stands when the event fires.
     */
    private void initAudioScore(AbsWebViewFragment fragment, BridgeMessage msg) {
        AbsFunctionActivity.AiEngineCallback callback = new AbsFunctionActivity.AiEngineCallback() {
            @Override
            public void onEngineInit(boolean success) {
                fragment.onAudioScoreInitResult(success);
            }

            @Override
            public void onVolumeChanged2(int volume) {
                fragment.onAudioScoreVolume(volume);
            }

            @Override
            public void onEvalResult(EvalResult response) {
                response.type = msg.type;
                response.content = evalContent;
                response.enginetype = msg.enginetype;
                fragment.onAudioScoreResult(response);
            }

            @Override
            public void onCanceled() {
                EvalResult response = new EvalResult();
                response.type = msg.type;
                response.content = evalContent;
                response.enginetype = msg.enginetype;
                fragment.onAudioScoreCancel(response);
            }
        };
        initEngineNoUI(msg.type, msg.enginetype, msg.userid, callback);
    }

    private void uploadAudioScore(AbsWebViewFragment fragment, String fileUri, String activityId, OssToken ossToken) {
        // Uploads only a recording that exists and is not empty. Otherwise a toast asks the user
        // to record again.
        String path = Uri.parse(fileUri).getPath();
        File file = new File(path);
        if (file.exists() && file.length() > 0) {
            showProgress("请稍候...");
            // Two stages run in order on one stream. The conversion emits TYPE_C percentages, and
            // then concatWith subscribes to the upload, whose events are mapped to TYPE_U.
            Flowable.create(new FlowableOnSubscribe<ConvertProgress>() {
                @Override
                public void subscribe(@NonNull FlowableEmitter<ConvertProgress> emitter) throws Exception {
                    String path = Uri.parse(fileUri).getPath();
                    final long totalSize = new File(path).length();
                    // Writes the MP3 next to the source as path.mp3. The token's uploadFile points
                    // at it before the upload stage subscribes.
                    final File convertFile = new File(path + ".mp3");
                    ossToken.uploadFile = convertFile;
                    SimpleLame.init(16000, 1, 16000, 128, 5);
                    SimpleLame.convert(path, convertFile.getAbsolutePath(), new SimpleLame.Callback() {
                        @Override
                        public void onProgress(int progress) {
                            // Divides progress by the source file size, so progress 40000 with a
                            // 160000-byte file gives 25. An event goes out only when that whole
                            // percent changes.
                            int percent = (int) (progress * 100 / totalSize);
                            if (uploadPercent != percent) {
                                uploadPercent = percent;
                                ConvertProgress event = new ConvertProgress(ConvertProgress.TYPE_C);
                                event.percent = uploadPercent;
                                emitter.onNext(event);
                            }
                        }
                    });
                    // close runs after convert returns, and onComplete then lets concatWith start
                    // the upload.
                    SimpleLame.close();
                    emitter.onComplete();
                }
            }, BackpressureStrategy.LATEST)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .concatWith(OssUploader.upload(this, ossToken)
                .map(new io.reactivex.functions.Function<OssEvent, ConvertProgress>() {
                    @Override
                    public ConvertProgress apply(@NonNull OssEvent event) throws Exception {
                        ConvertProgress progress = new ConvertProgress(ConvertProgress.TYPE_U);
                        if (event.type == OssEvent.OssEventType.RESULT) {
                            progress.percent = 100;
                        } else if (event.type == OssEvent.OssEventType.PROGRESS) {
                            // Upload progress as a percent of bytes. A result event reports 100,
                            // and any other event type leaves 0.
                            progress.percent = (int) (100L * event.current / event.total);
                        }
                        return progress;
                    }
                }))
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribeWith(new io.reactivex.subscribers.DisposableSubscriber<ConvertProgress>(){

                @Override
                public void onNext(@NonNull ConvertProgress event) {
                    // Both stages share one progress dialog, and only its text switches between
                    // converting and uploading.
                    if (event.type == ConvertProgress.TYPE_C) {
                        updateProgress("正在转码..." + event.percent + "%");
                    } else {
                        updateProgress("正在上传..." + event.percent + "%");
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    // Reports the failure to the analytics SDK before telling the user.
                    MobclickAgent.reportError(AbsWebViewActivity.this, e);
                    hideProgress();
                    showErrorDialog("上传失败，请重试", false);
                    // A failure is shown to the user and also reported to the page with the
                    // activity id.
                    fragment.onAudioScoreUploadResult(false, activityId);
                }

                @Override
                public void onComplete() {
                    hideProgress();
                    // Success is reported only after both conversion and upload have completed.
                    fragment.onAudioScoreUploadResult(true, activityId);
                }
            });
        } else {
            toast("文件已损坏,请重新录制");
        }
    }

    private void showNotification(BridgeMessage msg) {
        // Large icon source, in order: the cached file, a fresh download that is then cached, or
        // the launcher icon when there is no URL or the download fails.
        if (!TextUtils.isEmpty(msg.icon)) {
            File iconFile = FileUtils.getCacheFile(this, msg.icon);
            if (iconFile.exists()) {
                Logger2.info(TAG, "image from cache: " + iconFile);
                Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
                postNotification(msg, bitmap);
            } else {
                Logger2.info(TAG, "image from net: " + msg.icon);
                // Skips Glide's own caches because the bitmap is saved to the app cache file,
                // which later notifications read first.
                Glide.with(this)
                    .load(msg.icon)
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            // Saves the downloaded icon at quality 85 so the next notification
                            // with this URL skips the network.
                            ImageUtils.saveBitmap(bitmap, 85, iconFile);
                            postNotification(msg, bitmap);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                            postNotification(msg, bitmap);
                        }
                    });
            }
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            postNotification(msg, bitmap);
        }
    }

    private void cancelNotification(int notifyId) {
        // Also resets the stored count, so the next message for this id is numbered from 1.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(notifyId);
        PreferenceStore.setNotifyCount(this, notifyId, 0);
    }

    private void postNotification(BridgeMessage msg, Bitmap largeIcon) {
        // Counts messages per msgid: the stored count is raised by one and saved back. For
        // example, after two earlier messages for the same id the third shows the count 3.
        int oldCount = PreferenceStore.getNotifyCount(this, msg.msgid);
        int count = ++oldCount;
        PreferenceStore.setNotifyCount(this, msg.msgid, oldCount);
        boolean always_tone = msg.always_tone == 1; //连续多次消息是否也响铃、震动
        String subtitle;
        PendingIntent contentIntent;
        // After the first message, the subtitle gets the count string as a prefix.
        if (count > 1) {
            subtitle = getString(R.string.notification_number, count) + msg.subtitle;
        } else {
            subtitle = msg.subtitle;
        }
        Intent intent = AppUtils.createOpenIntent(this, msg.url, "");
        intent.putExtra("notify_id", msg.msgid);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so
        // notify_id stays current.
        contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Sound plays when always_tone is set or the count is within limit, and only when the
        // device is not muted and soundflag is non-zero. With limit 2, the first two messages
        // sound and the third is silent.
        boolean useTone = (always_tone || count <= msg.limit) && !AppUtils.isMuted(this) && msg.soundflag != 0;
        NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(msg.title)
                .setContentText(subtitle)
                .setTicker(subtitle)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setDefaults(useTone ? Notification.DEFAULT_SOUND : 0)
                .setLargeIcon(largeIcon)
                .setColor(ContextCompat.getColor(this, R.color.theme_color))
                .setSmallIcon(R.drawable.ic_notification);

        // msgid is the notification id, so a later message with the same id replaces the earlier
        // notification.
        notifyManager.notify(msg.msgid, builder.build());
    }

    private void downloadResource(final AbsWebViewFragment fragment, final String url, boolean recache) {
        // An empty URL is ignored, and the page gets no status.
        if (!TextUtils.isEmpty(url)) {
            final File file = FileUtils.getCacheFile(this, url);
            // recache forces a new download even when a cached copy exists. A cached file reports
            // downloadfinish at once, without any network.
            if (recache || !file.exists()) {
                if (NetworkUtils.isNetworkAvailable(this)) {
                    AppUtils.downloadFile(this, url, file.getAbsolutePath(), new AppUtils.DownloadListener() {
                        @Override
                        public void onStart() {
                            Logger2.debug("[download] started");
                        }

                        @Override
                        public void onFinish() {
                            Logger2.debug("[download] canceled");
                        }

                        @Override
                        public void onResult(boolean success) {
                            // Skips the toast and the page update while the activity is finishing.
                            if (isFinishing())
                                return;
                            if(success){
                                Logger2.debug("[download] success");
                                fragment.notifyStatus(url, "downloadfinish");
                            } else {
                                toast("下载资源出错");
                                fragment.notifyStatus(url, "downloaderror");
                                Logger2.warn("[download] error");
                            }
                        }

                        @Override
                        public void onProgress(long currentBytes, long totalBytes) {
                            Logger2.debug("[download] " + currentBytes + "/" + totalBytes);
                        }

                    });
                } else {
                    // Without network the page gets no status callback, only the toast and a log
                    // line.
                    toast("无网络，无法下载资源");
                    Logger2.error(TAG, "[download] no network");
                }
            } else {
                Logger2.debug(TAG, "[download] cached: " + file);
                fragment.notifyStatus(url, "downloadfinish");
            }
        }
    }

    /**
     * Stores the upload target and opens the picker with request code 300, and the upload starts
     * in onActivityResult. uploadWithResult true makes each result carry a base64 preview for the
     * callback.
     */
    public void selectImages(String objectId, int maxCount, int width, int height, String uploadUrl, UploadResultCallback callback) {
        this.objectId = objectId;
        this.imageWidth = width;
        this.imageHeight = height;
        this.uploadUrl = uploadUrl;
        this.maxSelectCount = maxCount;
        this.uploadWithResult = true;
        uploadCallback = callback;
        Intent intent = new Intent(this, ImageSelectorActivity.class);
        intent.putExtra("max_select_count", maxCount);
        intent.putExtra("add_watermask", true);
        startActivityForResult(intent, 300);
    }

    /**
     * Request code 400 compresses the chosen images to base64 without uploading them. The type
     * video skips the picker and calls onVideoPicked.
     */
    private void selectImagesWithCallback(String objectId, int maxCount, int width, int height, String type, ImageChooseCallback callback) {
        this.imageType = type;
        this.objectId = objectId;
        this.imageWidth = width;
        this.imageHeight = height;
        this.maxSelectCount = maxCount;
        this.imageCallback = callback;
        if (!TextUtils.isEmpty(type) && type.equals("video")) {
            onVideoPicked(objectId);
        } else {
            Intent intent = new Intent(this, ImageSelectorActivity.class);
            intent.putExtra("max_select_count", maxCount);
            intent.putExtra("add_watermask", true);
            startActivityForResult(intent, 400);
        }
    }

    //视频选择
    protected void onVideoPicked(String objectId) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only the values onCreate restores.
        outState.putString("objectId", objectId);
        outState.putString("uploadUrl", uploadUrl);
        outState.putInt("width", imageWidth);
        outState.putInt("height", imageHeight);
    }

    @Override
    protected void onDestroy() {
        // Cancels the upload and dismisses its dialog before the superclass teardown, then
        // releases both sound pools after it.
        cancelUpload();
        dismissUploadDialog();
        super.onDestroy();
        soundPool.release();
        mediaPlayerPool.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 300:
                if (resultCode == RESULT_OK) {
                    // The upload needs a non-empty selection and a network connection. Without a
                    // network the selection is stored, but no upload starts.
                    selectedImages = data.getParcelableArrayListExtra("result_list");
                    if (selectedImages != null && !selectedImages.isEmpty() && NetworkUtils.isNetworkAvailable(this)) {
                        startUpload();
                    }
                }
                break;
            case 400:
                if (resultCode == RESULT_OK) {
                    selectedImages = data.getParcelableArrayListExtra("result_list");
                    if (selectedImages != null && !selectedImages.isEmpty()) {
                        processSelectedImages();
                    }
                }
                break;
            case 700:
                if (resultCode == RESULT_OK) {
                    // A picked video is wrapped as a single result holding only its path, and then
                    // goes through the same compression path as images.
                    String videoPath = getPathFromIntent(data);
                    if (!TextUtils.isEmpty(videoPath)) {
                        selectedImages = new ArrayList<>();
                        final ImageSelectorActivity.Result video = new ImageSelectorActivity.Result();
                        video.path = videoPath;
                        selectedImages.add(video);
                        processSelectedImages();
                    }
                } else if (resultCode != RESULT_CANCELED) {
                    toast("获取视频封面失败,请重新选择!");
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    //获取本地媒体文件绝对路径
    protected String getPathFromIntent(Intent data){
        // Returns an empty string, which onActivityResult treats as no video.
        return "";
    }

    private void processSelectedImages() {
        showProgress("正在处理图片...");

        // For the story type, the raw selection first goes to onImagesSelected, and then
        // compression runs for every type.
        if (!TextUtils.isEmpty(imageType) && imageType.equals("story")) {
            onImagesSelected(selectedImages);
        }
        Flowable.fromIterable(selectedImages)
            .map(new io.reactivex.functions.Function<ImageSelectorActivity.Result, CompressedImage>() {
                @Override
                public CompressedImage apply(@NonNull ImageSelectorActivity.Result image) throws Exception {
                    // Runs on the IO scheduler. A failure gives a null base64, which onNext
                    // reports with a toast for that image while the others continue.
                    String base64 = compressToBase64(image.path, imageWidth, imageHeight);
                    return new CompressedImage(image, base64);
                }
            })
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribeWith(new io.reactivex.subscribers.DisposableSubscriber<CompressedImage>(){

                @Override
                public void onNext(@NonNull CompressedImage image) {
                    if (image.base64 == null) {
                        toast("图片处理失败");
                        return;
                    }
                    // rotation is always sent as an empty string.
                    if (imageCallback != null)
                        imageCallback.onChosen(objectId, image.image.path,
                                image.base64, "", image.image.width, image.image.height, image.image.type, image.image.thumbnail);
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    // Hides the progress on error, because onComplete does not follow an error.
                    hideProgress();
                }

                @Override
                public void onComplete() {
                    hideProgress();
                }
            });
    }

    //选择完媒体文件
    protected void onImagesSelected(ArrayList<ImageSelectorActivity.Result> list){
    }

    /**
     * Pairs a picker result with its base64 text so both reach the main-thread subscriber
     * together.
     */
    private static class CompressedImage {
        ImageSelectorActivity.Result image;
        String base64;

        CompressedImage(ImageSelectorActivity.Result image, String base64) {
            this.image = image;
            this.base64 = base64;
        }
    }

    /**
     * Uploads the given paths directly without the picker. uploadWithResult false means only
     * TYPE_U events are emitted, which startUpload's consumer does not handle, so only the dialog
     * shows the work.
     */
    private void selectImagesFromPaths(String[] paths, String uploadUrl) {
        this.uploadUrl = uploadUrl;
        this.uploadWithResult = false;
        selectedImages = new ArrayList<>();
        for (String path : paths) {
            ImageSelectorActivity.Result image = new ImageSelectorActivity.Result();
            image.path = path;
            selectedImages.add(image);
        }
        startUpload();
    }

    private void startUpload() {
        // The dialog is shown first because progress events write into its views. Uploads run on
        // IO, and events arrive on the main thread.
        createUploadDialog();
        uploadDisposable = createUploadObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<UploadEvent>() {
                    @Override
                    public void accept(UploadEvent event) throws Exception {
                        if (event.eventType == UploadEvent.TYPE_P) {
                            updateUploadProgress(event.index, event.currentBytes, event.totalBytes);
                        } else if (event.eventType == UploadEvent.TYPE_R) {
                            // Result events need uploadCallback, which selectImages sets together
                            // with uploadWithResult true.
                            uploadCallback.onUploaded(objectId,
                                    event.response.web_url, event.path, event.response.img_name,
                                    event.image.width, event.image.height, event.image.type, event.image.thumbnail);
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        dismissUploadDialog();
                        // need login leads to the login flow, and other UploadExceptions show
                        // their message. Any other error shows a generic failure.
                        if (throwable instanceof UploadException) {
                            UploadException exception = (UploadException) throwable;
                            if ("need login".equals(exception.getMessage())) {
                                toast("请先登录");
                                login();
                            } else {
                                showErrorDialog("上传失败：" + exception.getMessage(), false);
                            }
                        } else {
                            showErrorDialog("上传失败", false);
                        }
                    }
                }, new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        dismissUploadDialog();
                    }
                });
    }

    private static class UploadException extends RuntimeException {
        UploadException(String message) {
            super(message);
        }
    }

    /**
     * TYPE_P carries byte progress and TYPE_U a plain server result. TYPE_R carries the result
     * together with the base64 text and the picker info.
     */
    private static class UploadEvent {
        static final int TYPE_P = 0;
        static final int TYPE_U = 1;
        static final int TYPE_R = 2;

        int eventType;
        int index;
        long currentBytes;
        long totalBytes;
        WebResult response;
        String path;
        ImageSelectorActivity.Result image;

        UploadEvent(int index, long currentBytes, long totalBytes) {
            this.eventType = TYPE_P;
            this.index = index;
            this.currentBytes = currentBytes;
            this.totalBytes = totalBytes;
        }

        UploadEvent(int index, WebResult response) {
            this.index = index;
            this.eventType = TYPE_U;
            this.response = response;
        }

        UploadEvent(int index, String path, WebResult response, ImageSelectorActivity.Result image) {
            this.eventType = TYPE_R;
            this.index = index;
            this.path = path;
            this.response = response;
            this.image = image;
        }
    }

    private Flowable<UploadEvent> createUploadObservable() {
        // Captures the selection list when the Flowable is built. The loop keeps using this list
        // even after dismissUploadDialog sets the field to null.
        final ArrayList<ImageSelectorActivity.Result> images = selectedImages;
        return Flowable.create(new FlowableOnSubscribe<UploadEvent>() {
            @Override
            public void subscribe(@NonNull final FlowableEmitter<UploadEvent> emitter) throws Exception {
                // Uploads images one at a time in order. Cancellation is checked before each
                // image, so a disposal takes effect after the current request finishes.
                for (int i = 0; i < images.size() && !emitter.isCancelled(); i++) {
                    final ImageSelectorActivity.Result image = images.get(i);
                    MultipartBody body = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("imgfile", "image.jpg",
                                    RequestBody.create(MediaType.parse("image/*"), new File(image.path)))
                            .build();
                    final int index = i;
                    UploadRequestBody.UploadProgressListener progressListener = new UploadRequestBody.UploadProgressListener() {
                        @Override
                        public void onProgress(long currentBytes, long totalBytes) {
                            // Tracks progress in tenths so events stay few. For example, 450 of
                            // 1000 bytes gives 4, so an image emits about eleven progress events
                            // at most.
                            int progress = (int) (currentBytes * 10 / totalBytes);
                            if (progress != uploadPercent) {
                                uploadPercent = progress;
                                Logger2.warn("emitter onNext " + progress);
                                emitter.onNext(new UploadEvent(index, currentBytes, totalBytes));
                            }
                        }
                    };
                    UploadRequestBody requestBody = new UploadRequestBody(body, progressListener);
                    Response<WebResult> response = null;
                    try {
                        // execute is a synchronous call, which is possible here because subscribe
                        // runs on the IO scheduler.
                        response = ApiFactory.createDefault(AbsWebViewActivity.this).uploadImage(uploadUrl, requestBody).execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Signals the error only while still subscribed. After disposal the error
                        // is dropped, and return ends the loop either way.
                        if (!emitter.isCancelled())
                            emitter.onError( new UploadException(e.getMessage()));
                        return;
                    }
                    if (response != null && response.body() != null) {
                        // errcode 1002 becomes the need login message, which startUpload turns
                        // into a login prompt. Any other non-zero code carries the server's
                        // errmsg.
                        if (response.body().errcode == 1002) {
                            if (!emitter.isCancelled())
                                emitter.onError( new UploadException("need login"));
                            return;
                        } else if (response.body().errcode != 0) {
                            if (!emitter.isCancelled())
                                emitter.onError( new UploadException(response.body().errmsg));
                            return;
                        } else {
                            if (uploadWithResult) {
                                String base64 = compressToBase64(image.path, imageWidth, imageHeight);
                                if (base64 == null) {
                                    if (!emitter.isCancelled())
                                        emitter.onError( new UploadException("compress failed"));
                                    return;
                                }
                                // Passes the base64 text as the path argument, so event.path holds
                                // base64 rather than a file path.
                                emitter.onNext( new UploadEvent(i, base64, response.body(), image));
                            } else {
                                emitter.onNext( new UploadEvent(i, response.body()));
                            }
                        }
                    } else {
                        if (!emitter.isCancelled())
                            emitter.onError( new UploadException("response is empty"));
                        return;
                    }
                }
                // Reached only after every image has uploaded, or after a cancellation stopped the
                // loop.
                emitter.onComplete();
            }
        }, BackpressureStrategy.BUFFER);
    }

    /**
     * Decodes near the target size, scales to it, encodes a JPEG at quality 70 and returns base64
     * on one line. Any exception, including a null bitmap failing at getWidth, returns null.
     */
    private String compressToBase64(String path, int width, int height) {
        String base64 = null;
        Bitmap bitmap = null;
        try {
            bitmap = ImageUtils.scaleBitmap(ImageUtils.decodeBitmap(path, width, height), width, height, false);
            Logger2.verbose("thumbnail: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
            byte[] buffer = bos.toByteArray();
            Logger2.verbose("length: " + buffer.length);
            base64 = Base64.encodeToString(buffer, Base64.NO_WRAP);
            bitmap.recycle();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64;
    }

    private void cancelUpload() {
        if (uploadDisposable != null && !uploadDisposable.isDisposed()) {
            uploadDisposable.dispose();
        }
    }

    /**
     * Builds a new dialog and binds new progress views for each upload. The negative button
     * disposes the subscription, and AlertDialog closes itself when that button is pressed.
     */
    private void createUploadDialog() {
        View progressView = LayoutInflater.from(this).inflate(R.layout.layout_progress_dialog, null);
        progressBar = (ProgressBar) progressView.findViewById(android.R.id.progress);
        progressTitleText = (TextView) progressView.findViewById(android.R.id.text1);
        progressDetailText = (TextView) progressView.findViewById(android.R.id.text2);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressDialog = new AlertDialog.Builder(this)
                .setTitle("正在上传")
                .setView(progressView)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelUpload();
                    }
                })
                .setCancelable(false)
                .create();
        progressDialog.show();
    }

    /**
     * The bar shows the percent of the current image, and the title shows its 1-based position, so
     * index 1 of 3 images reads as image 2 of 3. selectedImages is still set while the dialog is
     * open.
     */
    private void updateUploadProgress(int index, long currentBytes, long totalBytes) {
        int progress = 0;
        if (totalBytes != 0)
            progress = (int) (currentBytes * 100 / totalBytes);
        if (progress >= 0 && progress <= 100) {
            if (progressBar != null)
                progressBar.setProgress(progress);
            if (progressTitleText != null)
                progressTitleText.setText("第" + (index + 1) + "张/共" + selectedImages.size() + "张");
            if (progressDetailText != null)
                progressDetailText.setText(CommonUtils.formatSize(currentBytes) + "/" + CommonUtils.formatSize(totalBytes));
        }
    }

    private void dismissUploadDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
        // Clears the selection, so it is dropped after success, failure or destroy alike.
        selectedImages = null;
    }

    /** A message for a region of the app: here its page opens (the main screen shows its tabs). */
    @Override
    public void onBridgeMessage(BridgeMessage message, String json) {
        // Passes the current page's viewName as the origin, or null when no fragment has been set.
        onOpenTabs(message, webFragment == null ? null : webFragment.viewName);
    }

    @Override
    public boolean isMainTab(String key) {
        // Default answers for subclasses: no key is a main tab, there is no extra URL, and
        // resolveUrl returns null.
        return false;
    }

    @Override
    public String getExtraUrl() {
        return null;
    }

    @Override
    public String resolveUrl(String url) {
        return null;
    }

    @Override
    public void onAuthWeixin(final AbsWebViewFragment fragment, BridgeMessage msg) {
        // Passes the authorization code from the inherited authWeixin flow back to the requesting
        // fragment.
        authWeixin(msg.oauthreq, new AuthCallback() {
            @Override
            public void onAuthResult(String code) {
                fragment.authResult(code);
            }
        });
    }

    @Override
    public void onPayWeixin(final AbsWebViewFragment fragment, BridgeMessage msg) {
        // Reads return_url before paying and hands it back with the result under the wxpayRsp
        // name.
        final String returnUrl = msg.payreq.get("return_url");
        payWeixin(msg.payreq, new PayCallback() {
            @Override
            public void onPayResult(String result, String msg) {
                fragment.payResult("wxpayRsp", result, msg, returnUrl);
            }
        });
    }

    @Override
    public void onPayAlipay(final AbsWebViewFragment fragment, BridgeMessage msg) {
        // Same flow as the WeChat payment, with the result named alipay_result.
        final String returnUrl = msg.paydata.get("return_url");
        payAlipay(msg.paydata, new PayCallback() {
            @Override
            public void onPayResult(String result, String msg) {
                fragment.payResult("alipay_result", result, msg, returnUrl);
            }
        });
    }

    @Override
    public void onOpenTabs(BridgeMessage msg, String from) {
        // A tabs list opens a tab screen with parallel arrays of URLs, view names and titles plus
        // the selected index. Otherwise a single page opens if a URL is given, with the template,
        // ratio and brightness settings.
        if (msg.tabs != null && msg.tabs.items != null) {
            String[] urls = new String[msg.tabs.items.length];
            String[] viewNames = new String[msg.tabs.items.length];
            String[] titles = new String[msg.tabs.items.length];
            int i = 0;
            for (BridgeMessage.TabsInfo.TabItem item : msg.tabs.items) {
                urls[i] = item.url;
                viewNames[i] = item.view_name;
                titles[i] = item.title;
                i++;
            }
            NoticeHelper.openTabs(msg.template, from, urls, viewNames, titles, msg.tabs.selectindex);
        } else {
            if (!TextUtils.isEmpty(msg.url))
                NoticeHelper.openPage(msg.url, msg.template, msg.template_ratio, msg.view_name, from, msg.keeplight, msg.lighteness);
        }
    }

    @Override
    public void onScan(final AbsWebViewFragment fragment) {
        // Forwards the scanned type and value to the fragment that asked.
        onStartScanner(new AbsFoundationActivity.ScanResultCallback() {
            @Override
            public void onResult(String type, String value) {
                fragment.onScanResult(type, value);
            }
        });
    }

    @Override
    public void onLocation(final AbsWebViewFragment fragment) {
        requestLocation(new LocationCallback() {
            @Override
            public void onLocationReceived(String address, String province, String city, String latitude, String longitude) {
                fragment.onLocationUpdate(address, province, city, latitude, longitude);
            }
        });
    }

    @Override
    public String getUserIdentifier() {
        return CommonUtils.getUserId(this);
    }

    @Override
    public void onRegisterToken() {
        AppUtils.registerToken(this);
    }

    @Override
    public void onDispatchAction(BridgeMessage msg) {
        dispatchAction(msg);
    }

    @Override
    public void onVideoResult(final AbsWebViewFragment fragment, BridgeMessage msg) {
        // Truncates the duration to an int before the call.
        int duration = (int) msg.duration;
        playVideo(msg.mp4, msg.hls, msg.title, msg.auto_play, msg.seektime, duration, msg.size, new VideoResultCallback() {
            @Override
            public void onVideoResult(String url, String seektime, String videoId, String json) {
                fragment.postVideoPlay(url, json, seektime, videoId);
            }
        });
    }

    @Override
    public String onGetBookList() {
        return getBookListJson();
    }

    @Override
    public boolean shouldOverride(String url) {
        return false;
    }

    @Override
    public void onOpenUrl(String url) {
        openUrl(url);
    }

    /**
     * Empty listener method, like the other onNothing methods below.
     */
    @Override
    public void onNothing1(BridgeMessage msg) {

    }

    @Override
    public void onNothing2(BridgeMessage msg) {

    }

    @Override
    public void onNothing3() {

    }

    @Override
    public void onNothing4(String html) {

    }

    @Override
    public void onNothing5(String cookie, String Authorization, String human_type) {

    }

    @Override
    public void onNothing6(String mp4, String hls, String videoInfoJson) {

    }

    @Override
    public void onNothing7(String experience, String bookid, String product_id) {

    }

    @Override
    public void onOpenBook(BridgeMessage msg) {
        // With a book id, the book is synced. Without one, a local broadcast carrying product_id
        // is sent inside this process only.
        if (!TextUtils.isEmpty(msg.bookid)) {
            BookHelper.syncBook(getApplicationContext(), msg.sdkid, msg.bookid, msg.type, msg.product_type);
        } else {
            Intent intent = new Intent("jalrorix.action.pay_result");
            intent.putExtra("product_id", msg.product_id);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void onStartUpdate() {
        MainService.startUpdateToken(getApplicationContext(), true);
    }

    @Override
    public void onNothing8(AbsWebViewFragment fragment, BridgeMessage msg) {

    }

    @Override
    public void onNothing9() {

    }

    @Override
    public void onStartSysConfig() {
        // Starts the system config refresh on the service, with true as its flag.
        MainService.startSysConfig(this, true);
    }

    @Override
    public void onOpenPhoto(BridgeMessage msg) {
        openPhotoView(msg);
    }

    @Override
    public void onSelectImages(BridgeMessage msg) {
        // Uses msg.url as the upload endpoint for the listed local paths.
        selectImagesFromPaths(msg.images, msg.url);
    }

    @Override
    public void onFileUpload(final AbsWebViewFragment fragment, BridgeMessage msg) {
        // The callback sends each uploaded image's fields back to the fragment unchanged.
        selectImages(msg.obj_id, msg.max_upload, msg.width, msg.height, msg.url, new UploadResultCallback() {
            @Override
            public void onUploaded(String obj_id, String url_link, String image_path, String img_name, String width, String height, String local_type, String thumbnail) {
                fragment.onFileUpload(obj_id, url_link, image_path, img_name, width, height, local_type, thumbnail);
            }
        });
    }

    @Override
    public void onImageChoose(final AbsWebViewFragment fragment, BridgeMessage msg) {
        // msg.mode becomes the image type, so video or story selects the special paths.
        selectImagesWithCallback(msg.obj_id, msg.max_upload, msg.width, msg.height, msg.mode, new ImageChooseCallback() {
            @Override
            public void onChosen(String obj_id, String local_path, String base64, String rotation, String width, String height, String local_type, String thumbnail) {
                fragment.onImageChoosed(obj_id, local_path, base64, rotation, width, height, local_type, thumbnail);
            }
        });
    }

    @Override
    public void onPlayStatus(BridgeMessage msg) {
        // Handles show, hide, play, pause and stop; msg.mode is passed along.
        controlAudio(msg.playstatus, msg.mode);
    }

    @Override
    public void onPlayAudioFile(final AbsWebViewFragment fragment, BridgeMessage msg) {
        // msg.mode becomes the control type that picks the bar layout.
        playAudio(fragment, msg.url, msg.index, msg.begintime, msg.endtime, msg.mode);
    }

    @Override
    public void onSignTime() {
        // Stores the sign time under a key ending in the user id, so each account keeps its own
        // value.
        long sign_time = System.currentTimeMillis();
        PrefUtils.putLong(this, "app_sign_time_" + CommonUtils.getUserId(this), sign_time);
    }

    @Override
    public void onShowNotification(BridgeMessage msg) {
        showNotification(msg);
    }

    @Override
    public void onCancelNotification(BridgeMessage msg) {
        cancelNotification(msg.msgid);
    }

    @Override
    public void onLoadBookList(String bookid) {
        BookHelper.loadBook(this, bookid);
    }

    @Override
    public void onDownloadResource(AbsWebViewFragment fragment, BridgeMessage msg) {
        downloadResource(fragment, msg.url, msg.recache);
    }

    @Override
    public void onShare(final AbsWebViewFragment fragment, final String type, final BridgeMessage msg) {
        // A screenshot share skips the share parameters and the callback, so the page gets no
        // shareResult in that case.
        if (msg.screenshot) {
            captureScreenshotShare();
        } else {
            showShare(type, msg.url_image, msg.url_link, msg.share_title, msg.share_friend, msg.share_content, new AbsFoundationActivity.ShareResultCallback() {
                @Override
                public void onShareResult(boolean isSuccess, String msgId) {
                    fragment.shareResult(isSuccess, msgId);
                    // Sends the analytics event only when the message carries course data. A JSON
                    // error is printed and does not affect the share result already sent.
                    if (msg.mount_point != null) {
                        try {
                            JSONObject properties = new JSONObject();
                            properties.put("course_title", msg.mount_point.course_title);
                            properties.put("course_ID", msg.mount_point.course_ID);
                            properties.put("course_subject", msg.mount_point.course_subject);
                            properties.put("module", msg.mount_point.module);
                            properties.put("charge_type", msg.mount_point.charge_type);
                            properties.put("course_price", msg.mount_point.course_price);
                            properties.put("discount_price", msg.mount_point.discount_price);
                            properties.put("share_type", type);
                            properties.put("success", isSuccess);
                            SensorsDataAPI.sharedInstance().track("CourseShare", properties);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    protected void captureScreenshotShare() {
        com.tarek360.instacapture.Instacapture.INSTANCE.capture(this, new com.tarek360.instacapture.listener.ScreenCaptureListener() {
            @Override
            public void onCaptureFailed(Throwable throwable) {
                toast("截图失败");
            }

            @Override
            public void onCaptureComplete(Bitmap bitmap) {
                // Every capture overwrites the same file in Downloads, so only the latest
                // screenshot is kept.
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File file = new File(dir, "bdc_share_bmp");
                ImageUtils.saveBitmap(bitmap, 85, file);
                showShareImage(file);
            }

            @Override
            public void onCaptureStarted() {
            }
        });
    }

    @Override
    public void onAudioScore(AbsWebViewFragment fragment, BridgeMessage msg) {
        // Sets evalContent before the engine starts, so its callbacks carry this text.
        evalContent = msg.content;
        initAudioScore(fragment, msg);
    }

    @Override
    public void onRecordAudio(String content) {
        evalContent = content;
        // The engine starts only after RECORD_AUDIO is granted. This callback handles no denial,
        // so nothing starts in that case.
        PermissionUtils.requestPermissions(this, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                startEngine(evalContent);
            }
        }, Manifest.permission.RECORD_AUDIO);
    }

    @Override
    public void onStopEngine() {
        stopEngine();
    }

    @Override
    public void onCancelEngine() {
        cancelEngine();
    }

    @Override
    public void onUploadAudioScore(final AbsWebViewFragment fragment, BridgeMessage msg) {
        // msg.parmers supplies the OSS token that the upload stage uses.
        uploadAudioScore(fragment, msg.localpath, msg.activityid, msg.parmers);
    }

    @Override
    public void onOpenEvaluation(BridgeMessage msg) {
        // When offline, one of three messages is picked at random.
        if (NetworkUtils.isNetworkAvailable(this)) {
            openEvaluation(msg.url, msg.type, msg.enginetype, msg.book_id, msg.page_no);
        } else {
            Random random = new Random();
            String[] strs = {"盒子发现您网络不见啦，快去找找！", "您的网络已中断/ 网络已断开，请重新连接", "网络有点差哦，建议换个网络环境试一下"};
            toast(strs[random.nextInt(3)]);
        }
    }

    private void openEvaluation(String url, String type, String engineType, String bookId, String pageNo) {
        // Opens the screen by router path rather than by class, and passes each value under the
        // EvaluationActivity extra keys.
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/jalrorixEvaluation/openEvaluation")
                .withString(EvaluationActivity.EXTRA_URL, url)
                .withString(EvaluationActivity.EXTRA_TYPE, type)
                .withString(EvaluationActivity.EXTRA_ENGINE_TYPE, engineType)
                .withString(EvaluationActivity.EXTRA_BOOK_ID, bookId)
                .withString(EvaluationActivity.EXTRA_PAGE_NO, pageNo)
                .navigation();
    }

    /**
     * Receives each uploaded image's server link, name and picker info. Width and height arrive as
     * strings.
     */
    public interface UploadResultCallback {
        void onUploaded(String obj_id, String url_link, String image_path, String img_name, String width, String height, String local_type, String thumbnail);
    }

    /**
     * Receives each compressed image. base64 is null-free here, because failed images are reported
     * by toast instead.
     */
    public interface ImageChooseCallback {
        void onChosen(String objectId, String path, String base64, String rotation, String width, String height, String local_type, String thumbnail);
    }

    /**
     * TYPE_C marks conversion progress and TYPE_U upload progress. percent runs from 0 to 100 in
     * both.
     */
    private static class ConvertProgress {
        static final int TYPE_C = 0;
        static final int TYPE_U = 1;

        int type;
        int percent;

        ConvertProgress(int type) {
            this.type = type;
        }
    }
}
