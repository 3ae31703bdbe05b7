/*
 * Shows a book's pages in a swipeable pager and plays the audio segment of whichever rectangular
 * track region the user taps on a page image. Loading starts in loadBook, which runs a
 * BookInitTask on the single-thread executor. Its callback, onBookLoaded, checks the data and then
 * calls initReader, which builds the catalog, the thumbnail strip, the sorted list of every track
 * and the page adapter. Each pager page gets a PageViewHolder that loads its image from a
 * downloaded file, the cache or the network, and downloads any missing audio or gif files through
 * a ResourceLoadTask. Player callbacks (playStateChange, playUpdate) use currentTrack,
 * pendingTrack and readMode to move between tracks in continuous and repeat modes, and uiHandler
 * messages retry a pending track until its page is shown and ready. In experience mode, pages at
 * or past getPreviewEnd() are blocked behind a purchase dialog.
 */
package jalrorix.booksdk;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.example.evaluation.EvaluationActivity;
import com.google.android.exoplayer2.Player;
import com.jalrorix.commonlib.view.HackyViewPager;
import com.jalrorix.tools.PermissionUtils;
import com.jalrorix.util.ActivityTask;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.FileUtils;
import com.jalrorix.util.ImageUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.NetworkUtils;
import com.jalrorix.util.PrefUtils;
import com.jalrorix.util.ScreenHelper;
import com.jalrorix.util.ViewAnimUtils;
import com.jalrorix.util.http.HttpClientHolder;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jalrorix.booksdk.bean.Book;
import jalrorix.booksdk.bean.Book2;
import jalrorix.booksdk.bean.ReadRecord;
import jalrorix.booksdk.event.BookEvent;
import jalrorix.booksdk.event.EventHolder;
import jalrorix.booksdk.view.ArcMenu;
import jalrorix.booksdk.view.ClickReadView;
import jalrorix.booksdk.view.DividerItemDecoration;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Activity for the page reader. It receives the book-load result from BookInitTask, tap
 * coordinates from each page's photo view, video and gif requests from ClickReadView, and player
 * state, position and audio-focus changes through the overridden playStateChange, playUpdate and
 * focusChange callbacks.
 */
public class ClickReadActivity extends AbsRootActivity implements BookInitTask.BookInitCallback, ClickReadView.VideoCallback, PhotoViewAttacher.OnPhotoTapListener {

    /**
     * The book-init task and every page's ResourceLoadTask are submitted here, so they run one at
     * a time in submission order. A page's downloads can wait behind another page's. onDestroy
     * shuts it down, so no task can be started after that.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Changes of mode: continueRead moves NORMAL to CONTINUE; repeatRead moves NORMAL to
     * REPEAT_SELECT; the second track tap in REPEAT_SELECT moves to REPEAT through
     * startRepeatPlay; resetNormal returns from any mode to NORMAL. Only NORMAL lets a tap on
     * empty page area show the controls.
     */
    enum ReadMode {
        NORMAL,             // 正常浏览
        CONTINUE,           // 连续点读
        REPEAT_SELECT,      // 复读选区
        REPEAT,             // 复读播放
    }

    @BindView(R.id.pager)
    HackyViewPager mViewPager;
    @BindView(R.id.repeat_option)
    TextView mRepeatSingleView;
    @BindView(R.id.thumbnail_list)
    RecyclerView thumbnailListView;
    @BindView(R.id.page_number_view)
    TextView pageNumberView;
    @BindView(R.id.play_pause)
    ImageView mPlayPauseView;
    @BindView(R.id.translate_view)
    TextView translateView;
    @BindView(R.id.repeat_select_info)
    TextView infoView;
    @BindView(R.id.simple_back)
    View simpleBack;
    @BindView(R.id.catalog_layout)
    View catalogLayout;
    @BindView(R.id.recyclerview)
    RecyclerView mRecyclerView;
    @BindView(R.id.arc_menu)
    ArcMenu arcMenu;
    @BindView(R.id.clickread_header)
    View header;
    @BindView(R.id.stop_read)
    View stopBtn;

    /**
     * Null until onBookLoaded accepts the data. A pager position, a thumbnail position and
     * TrackInfo.pageIndex are all indexes into this list.
     */
    private List<Book.BookPage> pages;
    private boolean showThumbnail;
    private Book2 book;
    private Book bookData;
    private ClickReadAdapter pageAdapter;
    String bookId;
    /**
     * Every track of every page, each stamped with its page index, then sorted by TrackInfo's own
     * ordering. CONTINUE and REPEAT step through it with indexOf(currentTrack) + 1.
     */
    private List<Book.TrackInfo> tracks = new ArrayList<>();
    private ReadMode readMode = ReadMode.NORMAL;
    /**
     * Ends of the repeat range. startRepeatPlay swaps them if needed, so during REPEAT
     * startTrack.track_id <= stopTrack.track_id.
     */
    private Book.TrackInfo startTrack;
    private Book.TrackInfo stopTrack;
    private boolean repeatSingle;
    /**
     * Playback rate, kept between 0.5 and 1.5 by the speed slider's mapping.
     */
    private float speed = 1;
    /**
     * When true, getMp3Url prefers mp3url_hiq, and local page files are looked up with this flag.
     */
    private boolean hiq;
    /**
     * True while the player reports buffering; scheduleTranslate turns it into a show or hide of
     * the page's loading indicator.
     */
    private boolean paused;
    /**
     * Track that should play next but may have to wait for a page turn, prepared resources or the
     * current mp3 to end; playPendingTrack consumes it.
     */
    private Book.TrackInfo pendingTrack;
    /**
     * Track whose audio segment is playing or was last played. playUpdate watches the player
     * position against its start and end times.
     */
    private Book.TrackInfo currentTrack;
    private boolean experienceMode;
    private boolean evalMode;
    private boolean showFeedback;
    private Handler uiHandler;
    private ThumbnailAdapter thumbnailAdapter;
    private ScreenHelper orientationHelper;
    /**
     * Activity start time in milliseconds; onDestroy reports the elapsed time, clamped, as reading
     * duration.
     */
    private long startTime;
    /**
     * Set only in initReader when it opens at the first catalog item's page; otherwise it keeps
     * its default of 0. getPreviewEnd counts from it.
     */
    private int currentPageIndex;
    /**
     * Player position seen by the previous playUpdate call. Track boundaries are detected by
     * comparing it with the new position.
     */
    private long lastPlayPosition;
    /**
     * Zero means not read yet. getBrightness then fills it from the system setting.
     */
    private int brightness;
    /**
     * Built on the first showMoreSetting call and reused afterwards, so its switches and sliders
     * keep their listeners.
     */
    private PopupWindow moreSettingsPopup;

    /**
     * Builds the settings popup once, with feedback, brightness, speed, translation and area
     * controls, then dims the activity window to 40% alpha and shows the popup at the top. The
     * dismiss listener restores full alpha.
     */
    @OnClick(R.id.setting)
    public void showMoreSetting() {
        if(moreSettingsPopup == null) {
            View menu = getLayoutInflater().inflate(R.layout.layout_clickread_header_expand, null);
            menu.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreSettingsPopup.dismiss();
                }
            });
            View feedbackView = menu.findViewById(R.id.feedback);
            // The feedback entry follows the "show_feedback" intent extra read in loadBook.
            feedbackView.setVisibility(showFeedback?View.VISIBLE:View.GONE);
            feedbackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFeedback();
                    moreSettingsPopup.dismiss();
                }
            });
            // Slider range 0..255 matches the system brightness setting. Progress 0 is ignored by
            // setBrightness, so the slider cannot darken the window to zero.
            SeekBar b = menu.findViewById(R.id.brightness_seekbar);
            b.setMax(255);
            b.setProgress(getBrightness());
            b.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    setBrightness(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            SeekBar s = menu.findViewById(R.id.speed_seekbar);
            s.setMax(100);
            // Maps speed 0.5..1.5 linearly onto progress 0..100. Example: speed 1 gives 100 * 0.5
            // / 1.0 = 50. Progress 25 maps back to 0.5 + 1.0 * 25 / 100 = 0.75.
            s.setProgress((int)(100 * (speed-0.5f)/(1.5f - 0.5f)));
            s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    speed = 0.5f + (1.5f - 0.5f) * progress / 100;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The new speed goes to the player only when the finger lifts. Dragging only
                    // updates the field.
                    getExoUtil().setSpeed(speed);
                }
            });
            SwitchCompat translate = menu.findViewById(R.id.translate_switch);
            // Stores the translation preference; showTranslate reads it on every track. Turning it
            // off hides the current translation at once.
            translate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b1) {
                    PrefUtils.putBoolean(ClickReadActivity.this, "click_read_translate", b1);
                    if (!b1) {
                        translateView.setVisibility(View.GONE);
                    }
                }
            });
            // The listener is attached before setChecked, so the stored value (default true) is
            // applied through the same path.
            boolean translateEnable = PrefUtils.getBoolean(this, "click_read_translate", true);
            translate.setChecked(translateEnable);
            if (!translateEnable) {
                translateView.setVisibility(View.GONE);
            }
            SwitchCompat area = menu.findViewById(R.id.area_switch);
            // Stores whether track areas are outlined. setAreaShown applies it to pages already
            // created, and showImage reads the preference for pages loaded later.
            area.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b1) {
                    PrefUtils.putBoolean(ClickReadActivity.this, "click_read_area_show", b1);
                    setAreaShown(b1);
                }
            });
            boolean areaEnable = PrefUtils.getBoolean(this, "click_read_area_show", false);
            area.setChecked(areaEnable);
            setAreaShown(areaEnable);
            // Width MATCH_PARENT (-1), height WRAP_CONTENT (-2), focusable, so the popup takes key
            // and touch focus while open.
            moreSettingsPopup = new PopupWindow(menu, -1, -2, true);
            moreSettingsPopup.setTouchable(true);
            moreSettingsPopup.setOutsideTouchable(true);
            moreSettingsPopup.setAnimationStyle(R.style.ClickReadPopMenuStyle);
            // A background drawable is set; on older platform versions setOutsideTouchable only
            // dismisses the popup on outside touches when one is present.
            moreSettingsPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            moreSettingsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    //透明度动画
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 1f;
                    getWindow().setAttributes(lp);
                    if (orientationHelper != null) {
                        // The screen helper is refreshed after the popup closes, as it is after
                        // every dialog and tap in this activity.
                        orientationHelper.refresh();
                    }
                }
            });
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.4f;
        getWindow().setAttributes(lp);
        moreSettingsPopup.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, 0);
    }

    /**
     * Values below 1 are ignored. Otherwise the 0..255 value becomes a window brightness fraction,
     * e.g. 128 / 255.0 ≈ 0.50. Only this window changes, not the system setting.
     */
    private void setBrightness(int b1) {
        if (b1 >= 1) {
            brightness = b1;
            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.screenBrightness = brightness / 255.0f;
            window.setAttributes(lp);
        }
    }

    /**
     * Reads the system brightness only while the cached value is 0. If reading fails, the error is
     * printed and 0 is returned, so the slider starts at 0.
     */
    private int getBrightness() {
        if (brightness == 0) {
            try {
                brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return brightness;
    }

    /**
     * Stops any playback, then posts a feedback BookEvent (code 0) for the current page. online is
     * 0 when BookManager reports downloaded files for the book, otherwise 1. Needs pages to be
     * loaded.
     */
    private void sendFeedback() {
        resetNormal();
        Book.BookPage page = getCurrentPage();
        boolean isDownloaded = BookManager.getInstance().hasDownloadedFiles(bookId);
        // 0: feedback
        BookEvent event = new BookEvent(0);
        event.bookId = bookId;
        event.online = isDownloaded ? 0 : 1;
        event.type = "click";
        event.page = page.page_name;
        EventBus.getDefault().post(event);
    }

    @OnClick({R.id.back, R.id.simple_back})
    public void backPress() {
        finish();
    }

    @OnClick(R.id.play_pause)
    public void playPausePress() {
        // Toggles the player. The button is visible only in CONTINUE and REPEAT, and its icon
        // follows playStateChange.
        getExoUtil().playOrPause();
    }

    @OnClick(R.id.catalog)
    public void openCatalog() {
        // The catalog overlay is closed again by onBackPressed, hideCatalog or a catalog item
        // click.
        ViewAnimUtils.showView(catalogLayout);
    }

    /**
     * With repeatSingle on, playNextTrack replays currentTrack before checking the mode.
     * continueRead, startRepeatPlay and resetNormal all turn it off again.
     */
    @OnClick(R.id.repeat_option)
    public void repeatSinglePress() {
        repeatSingle = !repeatSingle;
        updateRepeatSingleView();
        toast(repeatSingle ? "单句重复已开" : "单句重复已关");
    }

    /**
     * Experience mode blocks any page index at or past this value. Example: currentPageIndex 0 and
     * 20 pages give min(5, 19) = 5, so pages 0..4 stay open. A 3-page book gives min(5, 2) = 2.
     */
    private int getPreviewEnd() {
        return Math.min(currentPageIndex + 5, pages.size()-1);
    }

    /**
     * Non-cancelable prompt. Confirming posts a buy BookEvent (code 2) carrying the feature type
     * and returns to NORMAL; cancelling only refreshes the screen helper.
     */
    private void showBuyDialog(final String type) {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("当前为体验模式，购买后可以使用完整版哦~")
                .setCancelable(false)
                .setPositiveButton("前往购买", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // 2: buy
                        BookEvent event = new BookEvent(2);
                        event.bookId = bookId;
                        event.type = type;
                        EventBus.getDefault().post(event);
                        resetNormal();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (orientationHelper != null) {
                            orientationHelper.refresh();
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * A purchase of either the click-read or the evaluation feature for this book lifts experience
     * mode for the rest of the session. Both extras are expected to be present, since equals is
     * called on each.
     */
    @Override
    protected void onPurchased(Intent intent) {
        String id = intent.getStringExtra("bookid");
        String type = intent.getStringExtra("type");
        if (type.equals("clickread") && id.equals(bookId)) {
            experienceMode = false;
        }
        if (type.equals("evaluation") && id.equals(bookId)) {
            experienceMode = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: uiHandler must exist before any showControls call, ButterKnife.bind must
        // run before the pager and list are set up, and loadBook runs last because it touches
        // bound views.
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();
        uiHandler = new Handler(handlerCallback);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Keeps the screen on while reading, and the volume keys control the music stream that the
        // player uses.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The screen helper is created only on KitKat and later, so every use of
            // orientationHelper checks for null.
            orientationHelper = new ScreenHelper(this, 3, 3);
        }
        setContentView(R.layout.activity_click_read);
        ButterKnife.bind(this);
        mViewPager.setPageTransformer(true, new FadeScalePageTransformer());
        mViewPager.addOnPageChangeListener(pageChangeListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        updateRepeatSingleView();
        loadBook();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (orientationHelper != null) {
            orientationHelper.refresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Cancels every live page download and stops the executor from accepting tasks. It then saves
     * the pager position unless the book is an ecard and posts a read-record BookEvent (code 1).
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pageAdapter != null) {
            for (PageViewHolder holder : pageAdapter.viewHolders) {
                if (holder != null) {
                    holder.cancelLoad();
                }
            }
        }
        executor.shutdown();
        if (!isEcardMode() && pages!=null && mViewPager.getCurrentItem()<pages.size()) {
            PrefUtils.saveLastPage(this, bookId, mViewPager.getCurrentItem());
        }
        // Elapsed time is clamped to 0..30 minutes. Example: a 45-minute session is reported as
        // 1800000 ms / 1000 = "1800" seconds.
        long playTime = Math.max(0,Math.min(System.currentTimeMillis() - startTime,30*60*1000));
        Logger2.verbose("record book:" + bookId);
        // 1: read record
        BookEvent event = new BookEvent(1);
        event.bookread = new ReadRecord.ReadRecordItem();
        event.bookread.bookid = bookId;
        event.bookread.duration = String.valueOf(playTime / 1000);
        event.bookread.playtime = CommonUtils.getCurrentTime();
        EventBus.getDefault().post(event);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open catalog overlay and only otherwise leaves the activity.
        if (catalogLayout.isShown()) {
            catalogLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    private void updateRepeatSingleView() {
        int resId = repeatSingle ? R.drawable.clickread_menu_single_repeat_on : R.drawable.clickread_menu_single_repeat_off;
        mRepeatSingleView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }

    /**
     * Applies the area preference to pages that already have holders. Ecard books never show track
     * outlines.
     */
    private void setAreaShown(boolean show) {
        if (!isEcardMode() && pageAdapter!=null) {
            for (PageViewHolder holder : pageAdapter.viewHolders) {
                if (holder != null) {
                    if (show) {
                        holder.readView.showTracks();
                    } else {
                        holder.readView.hideTracks();
                    }
                }
            }
        }
    }

    /**
     * Reads the mode flags and book id from the intent and resolves the book record, from the demo
     * loader or BookManager. The record then supplies the final bookId, hiq and catalog URL. An
     * empty id finishes at once. Otherwise a BookInitTask starts, and its result arrives in
     * onBookLoaded.
     */
    private void loadBook() {
        Intent intent = getIntent();
        experienceMode = intent.getBooleanExtra("experience_mode", false);
        evalMode = intent.getBooleanExtra("eval", false);
        showFeedback = intent.getBooleanExtra("show_feedback", true);
        showThumbnail = intent.getBooleanExtra("show_thumbnail", true);
        bookId = intent.getStringExtra("book_id");
        String catalogUrl = null;
        if(BookManager.getInstance().isDemoBook(bookId)) {
            book = BookManager.getInstance().loadDemoBook(this);
        }else {
            book = BookManager.getInstance().findBook(this, bookId);
        }
        // Ecard books use only the simple back button. Other books get the full header.
        if (isEcardMode()) {
            simpleBack.setVisibility(View.VISIBLE);
            header.setVisibility(View.GONE);
        } else {
            simpleBack.setVisibility(View.GONE);
            header.setVisibility(View.VISIBLE);
        }
        if(book!=null){
            bookId = book.bookid;
            hiq = book.hiq;
            catalogUrl = book.catalogueurl;
        }
        if(TextUtils.isEmpty(bookId)){
            finish();
        }else{
            showProgress("正在加载...");
            BookInitTask task = new BookInitTask(this);
            // catalogUrl stays null when no book record was found; the task then receives only the
            // id.
            task.executeOnExecutor(executor, bookId, catalogUrl);
        }
    }

    /**
     * Checks the loaded data in order: no data, no pages, no audio section, then an outdated
     * "fake" book type. Only data that passes every check becomes bookData and pages and starts
     * initReader. A non-null book2 replaces the current record first, and hiq follows it.
     */
    @Override
    public void onBookLoaded(Book data, Book2 book2) {
        hideProgress();
        if (book2 != null) {
            book = book2;
            hiq = book != null && book.hiq;
        }
        if (data == null) {
            showErrorDialog("无法打开书本", true);
        } else if (data.bookpage ==null || data.bookpage.isEmpty()) {
            toast("本书不支持点读");
            finish();
        } else if (data.bookaudio == null) {
            showErrorDialog("无法打开书本", true);
        } else if (!TextUtils.isEmpty(data.bookaudio.booktype) && data.bookaudio.booktype.equals("fake")) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("请更新书本后再使用，点击确定立刻更新")
                    .setCancelable(false)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Starts a fresh download of the outdated book, then leaves the
                            // reader, since its data cannot be used.
                            downloadBook(false);
                            finish();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .create()
                    .show();
        } else {
            bookData = data;
            pages = bookData.bookpage;
            initReader();
        }
    }

    /**
     * With msg true, status codes 2 or 3 and 1 or 5 only report the book's state in a toast. Any
     * other status, or msg false, deletes the stored book, starts a new download and marks the
     * stored record with download = 1. BookManager must still have a record for bookId.
     */
    private void downloadBook(boolean msg) {
        if (book != null) {
            int status = BookManager.getInstance().getBookStatus(bookId);
            if (msg && (status == 2 || status == 3)) {
                toast("这本书已下载");
            } else if (msg && status == 1) {
                toast("这本书已在下载队列");
            } else if (msg && status == 5) {
                toast("这本书已在下载队列");
            } else {
                Logger2.debug("start download: " + bookId);
                BookManager.getInstance().deleteBook(bookId);
                BookManager.getInstance().startDownload(bookId, book.downloadurl, book.bookname);
                toast(book.bookname + "开始下载");
                Book2 stored = BookManager.getInstance().findBook(this, bookId);
                stored.download = 1;
                BookManager.getInstance().updateBook(this, stored);
            }
        }
    }

    /**
     * An ecard book has clicktype "ecard". This hides the header, arc menu, translation and track
     * outlines, and skips saving the last page.
     */
    private boolean isEcardMode() {
        return book != null && !TextUtils.isEmpty(book.clicktype) && book.clicktype.equals("ecard");
    }

    /**
     * Played at startup while currentTrack is still null, so the STATE_ENDED branch in
     * playStateChange returns without moving to any track.
     */
    private void playWelcomeSound() {
        Uri uri = Uri.parse("file:///android_asset/welcome.mp3");
        getExoUtil().play(uri);
    }

    /**
     * The only pager jump with the experience-mode check. Example: with a preview end of 5,
     * gotoPage(5) shows the buy dialog and the pager stays put.
     */
    void gotoPage(int index) {
        if(experienceMode && index >= getPreviewEnd()) {
            showBuyDialog("clickread");
        }else{
            mViewPager.setCurrentItem(index);
        }
    }

    int getCurrentPageIndex() {
        return mViewPager == null ? 0 : mViewPager.getCurrentItem();
    }


    /**
     * Runs once the book data is accepted. initCatalog, then initThumbnails, which also builds the
     * track list and the page adapter, must both come before any page jump, because the adapter
     * needs the page count.
     */
    private void initReader() {
        playWelcomeSound();
        initCatalog();
        initThumbnails();
        updatePageNumber(0);
        int page = PrefUtils.getLastPage(this, bookId);
        // Resumes at the saved page only outside experience mode and only when the page is in
        // range. The stored value is cleared to 0 here; onDestroy saves the current page again.
        if (!experienceMode && page > 0 && page < pages.size()) {
            PrefUtils.saveLastPage(this, bookId, 0);
            gotoPage(page);
        } else {
            // Otherwise opens at the first catalog item's first page. bookitem must contain at
            // least one item.
            currentPageIndex = getItemPageIndex(bookData.bookaudio.bookitem.get(0));
            gotoPage(currentPageIndex);
        }
        /**
         * 新引导
         */
        if (PrefUtils.getInt(this, "click_read_version", 0) < CommonUtils.getVersionCode(this)) {
            final View tipsLayout = ((ViewStub)findViewById(R.id.tips_container)).inflate();
            final View tip2 = tipsLayout.findViewById(R.id.tips2);
            final View tip3 = tipsLayout.findViewById(R.id.tips3);
            final View tip4 = tipsLayout.findViewById(R.id.tips4);
            tip2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tip2.setVisibility(View.GONE);
                    tip3.setVisibility(View.VISIBLE);
                }
            });
            tip3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tip3.setVisibility(View.GONE);
                    tip4.setVisibility(View.VISIBLE);
                }
            });
            tip4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tipsLayout.setVisibility(View.GONE);
                    PrefUtils.putInt(ClickReadActivity.this, "click_read_version", CommonUtils.getVersionCode(ClickReadActivity.this));
                }
            });
        }
        if (isEcardMode()) {
            arcMenu.setVisibility(View.GONE);
        } else {
            arcMenu.setVisibility(View.VISIBLE);
            // Opens the arc menu automatically on the first six non-ecard openings. The counter is
            // kept in preferences.
            int count = PrefUtils.getInt(this, "arcmenu_open", 0);
            if (count < 6 && !arcMenu.isOpen()) {
                count++;
                PrefUtils.putInt(this, "arcmenu_open", count);
                arcMenu.toggleMenu();
            }
        }
        if (orientationHelper != null) {
            orientationHelper.refresh();
        }
    }

    /**
     * A catalog item maps to the first entry of its pageindex array. A null item, or a missing or
     * empty array, maps to page 0.
     */
    private int getItemPageIndex(Book.BookItem item) {
        if (item != null && item.pageindex!=null && item.pageindex.length > 0) {
            return item.pageindex[0];
        } else {
            return 0;
        }
    }

    /**
     * The text is built left to right, so index + 1 is added first. Example: index 0 of 12 pages
     * gives "1/12". If the thumbnail strip is showing, its auto-hide timer restarts.
     */
    private void updatePageNumber(int index) {
        pageNumberView.setText(index + 1 + "/" + pages.size());
        if (thumbnailAdapter != null) {
            thumbnailAdapter.notifyDataSetChanged();
        }
        if (thumbnailListView.getVisibility() == View.VISIBLE) {
            showControls();
        }
        thumbnailListView.scrollToPosition(index);
    }

    /**
     * Stamps each track with the index of the page it sits on and collects all tracks into the
     * sorted list. It then sets up the horizontal thumbnail strip, whose scrolling keeps the
     * controls visible, and creates the pager adapter last.
     */
    private void initThumbnails() {
        int index = 0;
        for (Book.BookPage page : pages) {
            if (page.track_info != null) {
                for (Book.TrackInfo t : page.track_info) {
                    t.pageIndex = index;
                    tracks.add(t);
                }
            }
            index++;
        }
        Collections.sort(tracks);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        thumbnailListView.setLayoutManager(layoutManager);
        thumbnailAdapter = new ThumbnailAdapter(this, pages);
        thumbnailListView.setAdapter(thumbnailAdapter);
        thumbnailListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                showControls();
            }
        });
        showControls();
        pageAdapter = new ClickReadAdapter(this);
        mViewPager.setAdapter(pageAdapter);
    }

    /**
     * Only when thumbnails are enabled. Each call removes the pending hide message before posting
     * a new one, so the controls hide 5 seconds after the last call.
     */
    private void showControls() {
        if (showThumbnail) {
            if (thumbnailListView.getVisibility() == View.GONE) {
                ViewAnimUtils.showView(thumbnailListView, 300);
            }
            if (!isEcardMode() && header.getVisibility() == View.GONE) {
                ViewAnimUtils.showView(header, 300);
            }
            uiHandler.removeMessages(MSG_HIDE_CONTROLS);
            uiHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 5000);
        }
    }

    /**
     * Fades out the thumbnail strip and, except for ecard books, the header. This runs from the
     * auto-hide message and from several menu actions.
     */
    private void hideControls() {
        if (thumbnailListView.getVisibility() == View.VISIBLE) {
            ViewAnimUtils.hideView(thumbnailListView, 300);
        }
        if (!isEcardMode() && header.getVisibility() == View.VISIBLE) {
            ViewAnimUtils.hideView(header, 300);
        }
    }

    /**
     * Builds the catalog list. A header item is inserted whenever the unit differs from the
     * previous item's unit, and every item gets a running id, but only clickread items are listed.
     * Example: units A, A, B with all items clickread give header A, item, item, header B, item.
     * An empty or null unit leaves lastUnit empty, so the next item always starts a new header.
     */
    private void initCatalog() {
        String lastUnit = null;
        ArrayList<Book.BookItem> items = new ArrayList<>();
        int index = 0;
        for (Book.BookItem i : bookData.bookaudio.bookitem) {
            if (TextUtils.isEmpty(lastUnit) || !lastUnit.equals(i.unit)) {
                lastUnit = i.unit;
                Book.BookItem item = new Book.BookItem();
                item.unit = lastUnit;
                item.isHeader = true;
                items.add(item);
            }
            i.id = index++;
            if (i.clickread) {
                items.add(i);
            }
        }
        CatalogAdapter adapter = new CatalogAdapter(this, items);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Closes the catalog and, within the preview limit, leaves continuous or repeat playback
     * before jumping, so the jump does not race with a pending track.
     */
    void onCatalogItemClick(Book.BookItem item) {
        catalogLayout.setVisibility(View.GONE);
        int index = getItemPageIndex(item);
        if (experienceMode && index >= getPreviewEnd()) {
            showBuyDialog("clickread");
        } else {
            if (readMode == ReadMode.REPEAT || readMode == ReadMode.CONTINUE) {
                resetNormal();
            }
            gotoPage(index);
        }
    }

    void hideCatalog() {
        catalogLayout.setVisibility(View.GONE);
    }

    /**
     * Downloads one page's missing resource files one after another into BookManager's cache
     * files, reporting per-file percent progress. The boolean result becomes the page's
     * isResourcePrepared flag in onPostExecute.
     */
    private static class ResourceLoadTask extends ActivityTask<PageViewHolder, Void, Integer, Boolean> {
        int position;
        ArrayList<String> urls;
        int total;
        /**
         * Number of URLs started so far, shown as the first number in "[done/total]".
         */
        int doneCount;

        ResourceLoadTask(PageViewHolder holder, int position, ArrayList<String> urls) {
            super(holder);
            this.position = position;
            this.urls = urls;
        }

        @Override
        protected void onPreExecute(PageViewHolder holder) {
            if (holder != null) {
                holder.showLoading();
                holder.setLoadingText("资源等待下载中...");
            }
        }

        @Override
        protected Boolean doInBackground(PageViewHolder holder, Void... voids) {
            if (holder != null) {
                long start = System.currentTimeMillis();
                boolean success = NetworkUtils.isNetworkAvailable(holder.activity.getApplicationContext());
                total = urls.size();
                Logger2.debug("need download url size: " + total);
                for (String url : urls) {
                    if (isCancelled()) {
                        return false;
                    }
                    doneCount++;
                    Logger2.verbose("download: " + url);
                    File file = BookManager.getInstance().getCacheFile(url);
                    boolean fileReady = file.exists() && !FileUtils.isEmptyFile(file);
                    if (!fileReady) {
                        fileReady = downloadFile(url, file);
                    }
                    if (!fileReady) {
                        success = false;
                    }
                }
                Logger2.debug("****spend time: " + (System.currentTimeMillis() - start));
                return success;
            } else {
                return false;
            }
        }

        /**
         * Forces a network request and streams the body into a "_tmp" file next to the target.
         * After the loop the old target is deleted, and the temp file replaces it only if the task
         * was not cancelled. A non-2xx response closes its body and returns false. Any exception
         * closes the streams, deletes the target and returns false.
         */
        private boolean downloadFile(String url, File file) {
            Request request = new Request.Builder()
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .url(CommonUtils.formatUrl(url))
                    .build();
            File tmpfile = new File(file.getAbsolutePath() + "_tmp");
            Response response = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                response = BookManager.getInstance().getHttpClient().newCall(request).execute();
                if (response.isSuccessful()) {
                    is = response.body().byteStream();
                    fos = new FileOutputStream(tmpfile);
                    byte[] buffer = new byte[10240];
                    int length;
                    int progress = -1;
                    long total = response.body().contentLength();
                    long sum = 0;
                    while (!isCancelled()) {
                        length = is.read(buffer);
                        if (length <= 0) {
                            break;
                        }
                        fos.write(buffer, 0, length);
                        sum += length;
                        // Progress is published only when the length is known and the whole
                        // percent changes. Example: 10240 of 200000 bytes gives 5, and further
                        // reads are silent until 6.
                        if (total > 0) {
                            long percent = sum * 100 / total;
                            if (progress != percent) {
                                progress = (int) percent;
                                publishProgress(progress);
                            }
                        }
                    }
                    fos.close();
                    if (file.exists()) {
                        file.delete();
                    }
                    if (!isCancelled()) {
                        tmpfile.renameTo(file);
                    }
                    is.close();
                    return true;
                } else {
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return false;
                }
            } catch (Exception e) {
                closeQuietly(fos);
                closeQuietly(is);
                closeQuietly(response);
                if (file.exists()) {
                    file.delete();
                }
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Close failures are ignored so that cleanup after an error does not throw again.
         */
        private static void closeQuietly(Closeable c) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        protected void onProgressUpdate(PageViewHolder holder, Integer... values) {
            if (holder != null) {
                int progress = values[0];
                holder.setLoadingText("正在下载资源[" + doneCount + "/" + total + "]..." + progress + "%");
            }
        }

        @Override
        protected void onCancelled(PageViewHolder holder, Boolean ret) {

        }

        /**
         * Hides the spinner, records the result on the page and, on failure, shows the error
         * layout. Its button calls prepareResource again.
         */
        @Override
        protected void onPostExecute(PageViewHolder holder, Boolean ret) {
            if (holder != null) {
                holder.hideLoading();
                holder.setResourcePrepared(ret);
                if (!ret) {
                    holder.showResourceError();
                }
            }
        }
    }

    /**
     * Views and download state for one pager position. Created in instantiateItem and dropped in
     * destroyItem, so at most one holder exists per position. Its retry buttons reload the image
     * or the resources.
     */
    private static class PageViewHolder {
        View imageErrorLayout;
        View imageProgress;
        ClickReadView readView;
        View resErrorLayout;
        View resProgress;
        TextView resLoadingText;
        ResourceLoadTask loadTask;
        int position;
        ClickReadActivity activity;

        public PageViewHolder(View view, int position, ClickReadActivity activity) {
            this.position = position;
            this.activity = activity;
            readView = view.findViewById(R.id.book_click_read);
            imageErrorLayout = view.findViewById(R.id.click_image_error_layout);
            imageProgress = view.findViewById(R.id.click_image_progress);
            resErrorLayout = view.findViewById(R.id.click_res_error_layout);
            resProgress = view.findViewById(R.id.click_res_progress);
            resLoadingText = view.findViewById(R.id.click_res_loading_text);
            view.findViewById(R.id.click_image_error_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadImage();
                }
            });
            view.findViewById(R.id.click_res_error_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prepareResource();
                }
            });
            readView.setOnPhotoTapListener(activity);
            readView.setVideoCallback(activity);
        }

        /**
         * Does nothing once the page is marked prepared. A page with no tracks is prepared at
         * once. Otherwise it collects, without duplicates, each gif extension URL whose cache file
         * is missing or empty, and each mp3 URL whose local page file and cache file are both
         * missing. No URLs means prepared. Otherwise any earlier task is cancelled and a new one
         * is queued on the shared executor.
         */
        private void prepareResource() {
            hideResourceError();
            Book.BookPage page = activity.getPage(position);
            if (!page.isResourcePrepared) {
                if (page.track_info == null) {
                    Logger2.warn("ClickReadActivity", "no track info: " + position);
                    page.isResourcePrepared = true;
                } else {
                    ArrayList<String> urls = new ArrayList<>();
                    boolean fileReady;
                    for (Book.TrackInfo trackInfo : page.track_info) {
                        // extend_type is read whenever extend_url is non-empty, so the two are
                        // expected to be set together.
                        if (!TextUtils.isEmpty(trackInfo.extend_url) && trackInfo.extend_type.equals("gif")) {
                            File file = BookManager.getInstance().getCacheFile(trackInfo.extend_url);
                            fileReady = file.exists() && !FileUtils.isEmptyFile(file);
                            if (!fileReady && !urls.contains(trackInfo.extend_url)) {
                                urls.add(trackInfo.extend_url);
                            }
                        }
                        File file = BookManager.getInstance().getPageFile(activity.bookId, trackInfo.mp3name, activity.hiq);
                        String mp3url = activity.getMp3Url(trackInfo);
                        // A track with no local page file and no mp3 URL is skipped here.
                        // playTrack also refuses to play it.
                        if (!file.exists()) {
                            if (TextUtils.isEmpty(mp3url)) {
                                continue;
                            }
                            file = BookManager.getInstance().getCacheFile(mp3url);
                            fileReady = file.exists() && !FileUtils.isEmptyFile(file);
                            if (!fileReady && !urls.contains(mp3url)) {
                                urls.add(mp3url);
                            }
                        }
                    }
                    if (urls.isEmpty()) {
                        page.isResourcePrepared = true;
                        Logger2.debug("ClickReadActivity", "resource prepared: " + position);
                    } else {
                        cancelLoad();
                        Logger2.debug("ClickReadActivity", "start new load task: " + position);
                        loadTask = new ResourceLoadTask(this, position, urls);
                        loadTask.executeOnExecutor(activity.executor);
                    }
                }
            }
        }

        /**
         * Cancels with interruption and forgets the task, so a later prepareResource starts fresh.
         */
        private void cancelLoad() {
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }

        /**
         * These UI helpers do nothing once the activity is finishing, because download results can
         * arrive after the user leaves.
         */
        private void showLoading() {
            if(!activity.isFinishing()){
                resProgress.setVisibility(View.VISIBLE);
            }
        }

        private void setLoadingText(String text) {
            if(!activity.isFinishing()){
                resLoadingText.setText(text);
            }
        }

        private void hideLoading() {
            if(!activity.isFinishing()){
                resProgress.setVisibility(View.GONE);
            }
        }

        private void setResourcePrepared(boolean prepared) {
            if(!activity.isFinishing()){
                activity.getPage(position).isResourcePrepared = prepared;
            }
        }

        private void showResourceError() {
            if(!activity.isFinishing()){
                resErrorLayout.setVisibility(View.VISIBLE);
            }
        }

        private void hideResourceError() {
            if(!activity.isFinishing()){
                resErrorLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Installs the decoded page image and its pixel size in the read view, hides the progress
         * and error views, and refreshes the thumbnails. For non-ecard books it also applies the
         * area preference. If the page is recreated during repeat selection, the chosen start
         * track is selected again.
         */
        private void showImage(Bitmap resource) {
            readView.setImageBitmap(resource);
            readView.setContentSize(resource.getWidth(), resource.getHeight());
            imageErrorLayout.setVisibility(View.GONE);
            imageProgress.setVisibility(View.GONE);
            activity.thumbnailAdapter.notifyDataSetChanged();
            if (!activity.isEcardMode()) {
                Book.BookPage page = activity.getPage(position);
                if (PrefUtils.getBoolean(activity, "click_read_area_show", false)) {
                    readView.showTracks();
                } else {
                    readView.hideTracks();
                }
                //complete repeat read start track selection
                if (activity.readMode == ReadMode.REPEAT_SELECT &&
                        activity.startTrack != null &&
                        page.track_info != null &&
                        !page.track_info.isEmpty() &&
                        page.track_info.contains(activity.startTrack)) {
                    readView.selectTrack(activity.startTrack);
                }
            }
        }

        /**
         * Tries three image sources in order: the downloaded book file, the cache file for
         * page_url, then the network URL. A local file that fails to decode is deleted, so the
         * retry button falls through to the next source. A network image is shown and then saved
         * to the cache file as a quality-90 image. Glide's memory and disk caches are skipped, so
         * caching goes only through these files.
         */
        private void loadImage() {
            imageProgress.setVisibility(View.VISIBLE);
            imageErrorLayout.setVisibility(View.GONE);
            final Book.BookPage page = activity.getPage(position);
            // Track regions are set before the image arrives, so taps and outlines use this page's
            // tracks.
            readView.setTrackInfo(page.track_info);

            final File downloadedFile = BookManager.getInstance().getBookShowFile(activity.bookId, page.page_name);
            if (downloadedFile != null && downloadedFile.exists()) {
                Logger2.verbose("load downloaded image: " + position);
                Glide.with(activity)
                        .load(downloadedFile).asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                Logger2.warn("load downloaded image error, delete: " + position);
                                imageErrorLayout.setVisibility(View.VISIBLE);
                                imageProgress.setVisibility(View.GONE);
                                downloadedFile.delete();
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                showImage(resource);
                            }
                        });
                return;
            }

            final File file = BookManager.getInstance().getCacheFile(page.page_url);
            if (file.exists() && !FileUtils.isEmptyFile(file)) {
                Logger2.verbose("load cached image: " + position);
                Glide.with(activity)
                        .load(file).asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                Logger2.warn("load cached image error, delete: " + position);
                                imageErrorLayout.setVisibility(View.VISIBLE);
                                imageProgress.setVisibility(View.GONE);
                                file.delete();
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                showImage(resource);
                            }
                        });
                return;
            }

            Logger2.verbose("load network image: " + position);
            Glide.with(activity)
                    .load(CommonUtils.formatUrl(page.page_url)).asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            Logger2.warn("load network image error: " + position);
                            imageErrorLayout.setVisibility(View.VISIBLE);
                            imageProgress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            showImage(resource);
                            ImageUtils.saveBitmap(resource, 90, file);
                        }
                    });
        }
    }

    /**
     * Pager adapter that inflates one page view per position and keeps its holder in an array
     * sized to the page count. A slot is null whenever that page is not instantiated, so
     * getViewHolder callers must check for null.
     */
    private static class ClickReadAdapter extends PagerAdapter {
        private PageViewHolder[] viewHolders;
        private int currentPosition = -1;

        ClickReadActivity activity;

        ClickReadAdapter(ClickReadActivity activity) {
            this.activity = activity;
            viewHolders = new PageViewHolder[activity.pages.size()];
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return activity.pages.size();
        }

        /**
         * Every time the pager creates a page, it starts the image load and the resource check. A
         * page created again after being destroyed repeats both.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Logger2.info("ClickReadActivity", "instantiateItem: " + position);
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_click_read, container, false);
            container.addView(view);
            viewHolders[position] = new PageViewHolder(view, position, activity);
            viewHolders[position].loadImage();
            viewHolders[position].prepareResource();
            return view;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (currentPosition != position) {
                Logger2.error("ClickReadActivity", "setPrimaryItem: " + position);
                currentPosition = position;
            }
        }

        PageViewHolder getViewHolder(int position) {
            return viewHolders[position];
        }

        /**
         * Cancels the page's download and clears its slot, so later lookups for this position
         * return null.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Logger2.info("ClickReadActivity", "destroyItem: " + position);
            container.removeView((View)object);
            if (viewHolders[position] != null) {
                viewHolders[position].cancelLoad();
                viewHolders[position] = null;
            }
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            updatePageNumber(position);
            if(experienceMode && position>=getPreviewEnd()) {
                gotoPage(position-1);
                showBuyDialog("clickread");
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * what codes for uiHandler. Each sender removes earlier messages with the same code, so at
     * most one of each is pending.
     */
    private static final int MSG_HIDE_CONTROLS = 0;
    private static final int MSG_TRY_PLAY_PENDING_TRACK = 2;
    private static final int MSG_SHOW_TRANSLATE = 3;

    private Handler.Callback handlerCallback = new Handler.Callback() {
        // Messages arriving after finish are reported as unhandled. MSG_TRY_PLAY_PENDING_TRACK
        // passes arg1 as the seek flag. MSG_SHOW_TRANSLATE shows the page's loading text when arg1
        // is 1 (buffering) and hides it when 0. It needs currentTrack, which scheduleTranslate
        // checks before sending.
        @Override
        public boolean handleMessage(Message message) {
            boolean ret = true;
            if (isFinishing()) {
                return false;
            }
            switch (message.what) {
                case MSG_HIDE_CONTROLS:
                    hideControls();
                    break;

                case MSG_TRY_PLAY_PENDING_TRACK:
                    playPendingTrack(message.arg1 == 1);
                    break;

                case MSG_SHOW_TRANSLATE:
                    PageViewHolder holder = pageAdapter.getViewHolder(currentTrack.pageIndex);
                    boolean force = message.arg1 == 1;
                    if (holder != null) {
                        if (force) {
                            holder.showLoading();
                            holder.setLoadingText("加载中...");
                        } else {
                            holder.hideLoading();
                        }
                    }
                    break;

                default:
                    ret = false;
                    break;
            }
            return ret;
        }
    };

    /**
     * Clears the repeat-start selection on the start track's page, if that page is still
     * instantiated.
     */
    private void clearTrackSelection() {
        if (startTrack != null) {
            PageViewHolder holder = pageAdapter.getViewHolder(startTrack.pageIndex);
            if (holder != null) {
                holder.readView.clearSelection();
            }
        }
    }

    /**
     * Tap handler for every page. Once the current page's resources are prepared, the first track
     * in list order whose region contains the point handles the tap. Otherwise, in NORMAL mode
     * with the strip hidden, the tap shows the controls; in every other case it hides them. An
     * open arc menu is closed first.
     */
    @Override
    public void onPhotoTap(View view, float x, float y) {
        Logger2.debug("ClickReadActivity", "onPhotoTap: x=" + x + ", y=" + y);
        if (orientationHelper != null) {
            orientationHelper.refresh();
        }
        if (arcMenu.isOpen()) {
            arcMenu.toggleMenu();
        }
        Book.BookPage page = getCurrentPage();
        if (page != null && page.isResourcePrepared && page.track_info != null) {
            for (Book.TrackInfo t : page.track_info) {
                if (isTrackHit(t, x, y)) {
                    onTrackTapped(t);
                    return;
                }
            }
        }
        if (readMode == ReadMode.NORMAL && thumbnailListView.getVisibility() == View.GONE) {
            showControls();
        } else {
            hideControls();
        }
    }

    /**
     * Half-open rectangle test in the same coordinates the tap handler receives. A rectangle with
     * zero or negative width or height never hits. Example: left 0.1, right 0.3: x = 0.1 hits, x =
     * 0.3 misses.
     */
    static boolean isTrackHit(Book.TrackInfo trackInfo, float x, float y) {
        return trackInfo.track_left < trackInfo.track_right
                && trackInfo.track_top < trackInfo.track_bottom
                && x >= trackInfo.track_left
                && x < trackInfo.track_right
                && y >= trackInfo.track_top
                && y < trackInfo.track_bottom;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoCompletion(EventHolder holder) {
        hideTranslate();
    }

    /**
     * Opens the video screen from the region's rounded bounds with no transition. The rectangle is
     * rounded to integers for the intent.
     */
    @Override
    public void onPlayVideo(String source, RectF rectF, float ratio) {
        Logger2.verbose("showVideo: " + source);
        Intent intent = new Intent(this, ExoVideoActivity.class);
        intent.putExtra("video_url", source);
        intent.putExtra("video_size", ratio);
        Rect rect = new Rect();
        rectF.round(rect);
        intent.setSourceBounds(rect);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Same as for video, and audio stops too, since the gif screen has no sound from this
     * activity.
     */
    @Override
    public void onPlayGif(String source, RectF rectF, float ratio) {
        Logger2.verbose("showGif: " + source);
        Intent intent = new Intent(this, GifActivity.class);
        intent.putExtra("gif_url", source);
        intent.putExtra("gif_ratio", ratio);
        Rect rect = new Rect();
        rectF.round(rect);
        intent.setSourceBounds(rect);
        startActivity(intent);
        overridePendingTransition(0, 0);
        getExoUtil().stop();
    }

    private static final String TAG = "ClickReadActivity";
    /**
     * In REPEAT_SELECT, the first tap sets and highlights the start track and the second sets the
     * stop track and starts repeat playback. Tapping the same track twice repeats that one track.
     * In other modes, highlights are cleared when the track changes. A tap outside the start..stop
     * track_id range ends REPEAT, and the tapped track then plays.
     */
    private void onTrackTapped(Book.TrackInfo track) {
        if (readMode == ReadMode.REPEAT_SELECT) {
            if (startTrack == null) {
                startTrack = track;
                PageViewHolder holder = pageAdapter.getViewHolder(startTrack.pageIndex);
                if (holder != null) {
                    holder.readView.selectTrack(startTrack);
                }
                infoView.setText("第2步：请点击选择复读终点区域");
            } else {
                clearTrackSelection();
                stopTrack = track;
                startRepeatPlay();
                infoView.setVisibility(View.GONE);
            }
        } else {
            if (currentTrack != null && !currentTrack.equals(track)) {
                clearTrackHighlights();
            }
            if (readMode == ReadMode.REPEAT && (track.track_id < startTrack.track_id || track.track_id > stopTrack.track_id)) {
                resetNormal();
                toast("复读停止");
            }
            playTrack(track);
        }
    }

    @Override
    public void playStateChange(boolean playWhenReady, int playbackState) {
        if (playbackState == Player.STATE_ENDED) {
            Logger2.info(TAG, "###playComplete###");
            if (currentTrack != null) {
                playNextTrack(false);
            }else{
                return;
            }
        }
        if (playbackState == Player.STATE_READY && playWhenReady) {
            mPlayPauseView.setImageResource(R.drawable.vector_pause);
        } else {
            mPlayPauseView.setImageResource(R.drawable.vector_play);
        }
        if (playbackState == Player.STATE_BUFFERING) {
            paused = true;
            scheduleTranslate();
        } else if (paused) {
            paused = false;
            scheduleTranslate();
        }
    }

    @Override
    public void focusChange(boolean focused) {
        if (!focused && !isFinishing()) {
            resetNormal();
        }
    }

    /**
     * Detects when the position crosses a track boundary between two updates. Example: track
     * 2.0–4.5 s gives endMs 4500; updates at 4400 then 4600 call playNextTrack(true). The start
     * check needs a non-zero previous position, so the first update after playTrack resets it does
     * nothing; it fires when playback runs from one track into the next within the same file.
     */
    @Override
    public void playUpdate(long playerPosition, long bufferedPosition, long duration) {
        if (currentTrack != null) {
            int endMs = (int)(currentTrack.track_auend * 1000);
            if (lastPlayPosition < endMs && playerPosition >= endMs) {
                Logger2.info(TAG, "[" + currentTrack.track_austart + "====" + lastPlayPosition + "====>" + currentTrack.track_auend + "]---->" + playerPosition);
                playNextTrack(true);
            }
            int startMs = (int)(currentTrack.track_austart * 1000);
            if (lastPlayPosition != 0 && lastPlayPosition <= startMs && playerPosition >= startMs) {
                Logger2.info(TAG, lastPlayPosition+"---->" + "[" + currentTrack.track_austart + "====" + playerPosition + "====>" + currentTrack.track_auend + "]");
                showTranslate();
            }
            lastPlayPosition = playerPosition;
        }
    }

    /**
     * Chooses what follows currentTrack: single repeat replays it; CONTINUE steps through the
     * sorted tracks and ends at the last; REPEAT wraps from stopTrack back to startTrack with a
     * fresh seek; NORMAL stops after one segment. When a position update finds the next track in
     * another mp3, it is left pending until STATE_ENDED calls this again with byUpdate false.
     */
    private void playNextTrack(boolean byUpdate) {
        if (repeatSingle) {
            playTrack(currentTrack);
        } else if (readMode == ReadMode.CONTINUE) {
            int index = tracks.indexOf(currentTrack);
            if (index == tracks.size() - 1) {
                Logger2.warn(TAG, "last track, stop continue read");
                resetNormal();
            } else {
                pendingTrack = tracks.get(index + 1);
                // Same file or end of stream: the pending track plays now. Without a seek, the
                // same-file case only moves currentTrack so the audio keeps running.
                if (!byUpdate || isSameMp3()) {
                    playPendingTrack(false);
                } else {
                    Logger2.warn(TAG, "next track need change mp3, wait mp3 complete");
                }
            }
        } else if (readMode == ReadMode.REPEAT) {
            if (currentTrack.equals(stopTrack)) {
                Logger2.warn(TAG, "last track, restart");
                getExoUtil().stop();
                pendingTrack = startTrack;
                playPendingTrack(true);
            } else {
                int index = tracks.indexOf(currentTrack);
                pendingTrack = tracks.get(index+1);
                if (!byUpdate || isSameMp3()) {
                    playPendingTrack(false);
                } else {
                    Logger2.warn(TAG, "next track need change mp3, wait mp3 complete");
                }
            }
        }else if(readMode == ReadMode.NORMAL) {
            hideTranslate();
            getExoUtil().stop();
        }
    }

    @OnClick(R.id.stop_read)
    public void resetNormal() {
        clearTrackSelection();
        uiHandler.removeMessages(MSG_TRY_PLAY_PENDING_TRACK);
        readMode = ReadMode.NORMAL;
        repeatSingle = false;
        updateRepeatSingleView();
        stopBtn.setVisibility(View.GONE);
        mPlayPauseView.setVisibility(View.GONE);
        arcMenu.setVisibility(View.VISIBLE);
        if(getExoUtil()!=null) {
            getExoUtil().stop();
        }
        clearTrackHighlights();
        translateView.setVisibility(View.GONE);
        mViewPager.setLocked(false);
        infoView.setVisibility(View.GONE);
    }

    /**
     * Clears the playback highlight on every live page and hides the translation text.
     */
    private void clearTrackHighlights() {
        if (pageAdapter != null) {
            for (PageViewHolder holder : pageAdapter.viewHolders) {
                if (holder != null) {
                    holder.readView.cleanClickRead();
                }
            }
        }
        translateView.setVisibility(View.GONE);
    }

    @OnClick(R.id.continue_read)
    public void continueRead() {
        arcMenu.toggleMenu();
        hideControls();
        if (readMode == ReadMode.NORMAL) {
            Book.TrackInfo first = getFirstTrack(mViewPager.getCurrentItem());
            if (first == null) {
                showMessageDialog("本页没有可点读内容，请选择其它页");
            } else {
                Book.BookPage page = getCurrentPage();
                if (page.isResourcePrepared) {
                    repeatSingle = false;
                    updateRepeatSingleView();
                    readMode = ReadMode.CONTINUE;
                    mViewPager.setLocked(true);
                    stopBtn.setVisibility(View.VISIBLE);
                    mPlayPauseView.setVisibility(View.VISIBLE);
                    arcMenu.setVisibility(View.GONE);
                    playTrack(first);
                }
            }
        }
    }

    @OnClick(R.id.repeat_read)
    public void repeatRead() {
        arcMenu.toggleMenu();
        hideControls();
        if (readMode == ReadMode.NORMAL) {
            if (getCurrentPage().isResourcePrepared) {
                resetNormal();
                readMode = ReadMode.REPEAT_SELECT;
                startTrack = null;
                stopTrack = null;
                infoView.setVisibility(View.VISIBLE);
                infoView.setText("第1步：请点击选择复读起始区域");
                arcMenu.setVisibility(View.GONE);
                stopBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    @OnClick(R.id.follow_read)
    public void followRead() {
        if (evalMode) {
            if (readMode == ReadMode.NORMAL) {
                PermissionUtils.requestPermissions(this, new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        startEvaluation();
                    }
                }, Manifest.permission.RECORD_AUDIO);
            }
        } else {
            showMessageDialog("本书暂不支持评测哦，请关注后续书本更新");
        }
        arcMenu.toggleMenu();
        hideControls();
    }

    /**
     * Opens the evaluation screen for the current prepared page when the network is up; otherwise
     * shows one of three offline toasts at random. Example: a page_url ending "page_12.jpg" yields
     * page number "12". The URL must contain "_" before its last ".".
     */
    private void startEvaluation() {
        Book.BookPage page = getCurrentPage();
        if (page.isResourcePrepared) {
            if (NetworkUtils.isNetworkAvailable(this)) {
                String url = HttpClientHolder.getInstance().getBaseUrl() + "/api/app/get_oral_exercises?book_id=" + bookId + "&page=";
                // page number is the part of the page url between the last "_" and the last "."
                String pageNo = page.page_url.substring(page.page_url.lastIndexOf("_") + 1, page.page_url.lastIndexOf("."));
                ARouter.getInstance().build("/jalrorixEvaluation/openEvaluation")
                        .withString(EvaluationActivity.EXTRA_URL, url.concat(pageNo))
                        .withString(EvaluationActivity.EXTRA_BOOK_ID, bookId)
                        .withString(EvaluationActivity.EXTRA_PAGE_NO, pageNo)
                        .navigation();
            } else {
                Random random = new Random();
                toast((new String[]{"盒子发现您网络不见啦，快去找找！",
                        "您的网络已中断/ 网络已断开，请重新连接",
                        "网络有点差哦，建议换个网络环境试一下"})[random.nextInt(3)]);
            }
        }
    }

    /**
     * Orders the range by track_id, e.g. start 7 and stop 3 become 3..7, then enters REPEAT and
     * plays the start track with a forced seek. The info text is hidden by the caller.
     */
    private void startRepeatPlay() {
        if (startTrack.track_id > stopTrack.track_id) {
            Log.w(TAG, "start > stop, switch");
            Book.TrackInfo t = startTrack;
            startTrack = stopTrack;
            stopTrack = t;
        }
        repeatSingle = false;
        updateRepeatSingleView();
        toast("开始复读");
        readMode = ReadMode.REPEAT;
        mViewPager.setLocked(true);
        mPlayPauseView.setVisibility(View.VISIBLE);
        arcMenu.setVisibility(View.GONE);
        pendingTrack = startTrack;
        playPendingTrack(true);
    }

    /**
     * Non-cancelable message; confirming only refreshes the screen helper.
     */
    public void showMessageDialog(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (orientationHelper != null) {
                            orientationHelper.refresh();
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * First track in the page's own list order, not the sorted order; null when the page has none.
     */
    private Book.TrackInfo getFirstTrack(int pageIndex) {
        ArrayList<Book.TrackInfo> trackInfos = getPage(pageIndex).track_info;
        if (trackInfos != null && !trackInfos.isEmpty()) {
            return trackInfos.get(0);
        } else {
            return null;
        }
    }

    private Book.BookPage getPage(int index) {
        return pages.get(index);
    }

    private Book.BookPage getCurrentPage() {
        return getPage(mViewPager.getCurrentItem());
    }

    /**
     * Makes the track current and draws its highlight and translation. mp4 tracks only stop the
     * audio. A zero-length segment plays nothing. Otherwise the audio comes from the local page
     * file, the cache file of the mp3 URL, or the URL itself, in that order, and playback starts
     * at track_austart, e.g. 2.5 s → 2500 ms. A track with no file and no URL returns before
     * playing.
     */
    private void playTrack(Book.TrackInfo trackInfo) {
        Logger2.info(TAG, "playTrackInfo: " + trackInfo);
        uiHandler.removeMessages(MSG_TRY_PLAY_PENDING_TRACK);
        currentTrack = trackInfo;
        showTranslate();
        if (!TextUtils.isEmpty(trackInfo.extend_type) && trackInfo.extend_type.equals("mp4")) {
            Logger2.verbose("play mp4...");
            getExoUtil().stop();
        } else if (trackInfo.track_austart == trackInfo.track_auend) {
            Logger2.info("invalid play time...");
        } else {
            File file = BookManager.getInstance().getPageFile(bookId, trackInfo.mp3name, hiq);
            if(!file.exists() && !TextUtils.isEmpty(getMp3Url(trackInfo))){
                file = BookManager.getInstance().getCacheFile(getMp3Url(trackInfo));
            }
            if (!file.exists() && TextUtils.isEmpty(getMp3Url(trackInfo))) {
                return;
            }
            // Resetting to 0 keeps playUpdate from matching the new track against the previous
            // track's position.
            lastPlayPosition = 0;
            Uri uri = file.exists() ? Uri.fromFile(file) : Uri.parse(getMp3Url(trackInfo));
            getExoUtil().play(uri, (long) (trackInfo.track_austart*1000));
        }
    }

    /**
     * True only when both tracks exist and resolve to the same non-null mp3 URL.
     */
    private boolean isSameMp3() {
        boolean same = false;
        if (currentTrack != null && pendingTrack != null) {
            String url1 = getMp3Url(currentTrack);
            String url2 = getMp3Url(pendingTrack);
            if (url2 != null && url2.equals(url1)) {
                same = true;
            }
        }
        return same;
    }

    /**
     * In experience mode, a pending track at or past the preview end stops reading and shows the
     * buy dialog. A track on another page turns the pager there and retries after 1 s. A prepared
     * page plays the track, seeking when asked or when the file differs. An unprepared page
     * retries every second with the same seek flag.
     */
    private void playPendingTrack(boolean seekFirst) {
        Logger2.debug(TAG, "tryPlayPendingTrackInfo: " + pendingTrack + ", force=" + seekFirst);
        if (isFinishing()) {
            return;
        }
        if (experienceMode && pendingTrack.pageIndex >= getPreviewEnd()) {
            resetNormal();
            showBuyDialog("clickread");
        } else if (pendingTrack.pageIndex != mViewPager.getCurrentItem()) {
            Logger2.info(TAG, "jump to page and wait 1s: " + pendingTrack.pageIndex);
            hideTranslate();
            // Moving currentTrack early keeps playUpdate following the audio that runs on while
            // the page turns.
            if (isSameMp3()) {
                Logger2.info(TAG, "same mp3, set current track: " + pendingTrack);
                currentTrack = pendingTrack;
            }
            gotoPage(pendingTrack.pageIndex);
            uiHandler.removeMessages(MSG_TRY_PLAY_PENDING_TRACK);
            Message msg = uiHandler.obtainMessage(MSG_TRY_PLAY_PENDING_TRACK);
            msg.arg1 = seekFirst ? 1 : 0;
            uiHandler.sendMessageDelayed(msg, 1000);
        } else {
            Book.BookPage page = getPage(pendingTrack.pageIndex);
            if (page.isResourcePrepared) {
                if (seekFirst || !isSameMp3()) {
                    playTrack(pendingTrack);
                } else {
                    Logger2.info(TAG, "set current track to: " + pendingTrack);
                    currentTrack = pendingTrack;
                }
            } else {
                uiHandler.removeMessages(MSG_TRY_PLAY_PENDING_TRACK);
                Message msg = uiHandler.obtainMessage(MSG_TRY_PLAY_PENDING_TRACK);
                msg.arg1 = seekFirst ? 1 : 0;
                uiHandler.sendMessageDelayed(msg, 1000);
            }
        }
    }

    /**
     * A buffering start asks for the loading text after 200 ms, and a resume asks to hide it at
     * once. Each request replaces the pending one, so buffering shorter than 200 ms never shows
     * the text.
     */
    private void scheduleTranslate() {
        if (currentTrack != null) {
            uiHandler.removeMessages(MSG_SHOW_TRANSLATE);
            Message msg = uiHandler.obtainMessage(MSG_SHOW_TRANSLATE);
            msg.arg1 = paused ? 1 : 0;
            if(paused){
                uiHandler.sendMessageDelayed(msg, 200);
            }else{
                uiHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Hides the translation and, except for gif tracks, clears the highlight on currentTrack's
     * page if that page is live.
     */
    private void hideTranslate() {
        if (currentTrack != null) {
            PageViewHolder holder = pageAdapter.getViewHolder(currentTrack.pageIndex);
            if (holder != null && (TextUtils.isEmpty(currentTrack.extend_type) || !currentTrack.extend_type.equals("gif"))) {
                translateView.setVisibility(View.GONE);
                holder.readView.cleanClickRead();
            }
            translateView.setVisibility(View.GONE);
        }
    }

    /**
     * Requires currentTrack. When its page has no live holder, nothing changes, not even the
     * translation view. Otherwise track_genre is shown unless the book is an ecard, translation is
     * off or the text is empty, and the track is drawn as playing.
     */
    private void showTranslate() {
        PageViewHolder holder = pageAdapter.getViewHolder(currentTrack.pageIndex);
        if (holder != null) {
            boolean translate = PrefUtils.getBoolean(this, "click_read_translate", true);
            if (isEcardMode() || !translate || TextUtils.isEmpty(currentTrack.track_genre)) {
                translateView.setVisibility(View.GONE);
            } else {
                translateView.setVisibility(View.VISIBLE);
                translateView.setText(currentTrack.track_genre);
            }
            holder.readView.drawClickRead(currentTrack);
        }
    }

    /**
     * The high-quality URL is used only when hiq is set and that URL is non-empty; otherwise the
     * normal URL, which may be null.
     */
    private String getMp3Url(Book.TrackInfo track) {
        return hiq && !TextUtils.isEmpty(track.mp3url_hiq) ? track.mp3url_hiq : track.mp3url;
    }
}
