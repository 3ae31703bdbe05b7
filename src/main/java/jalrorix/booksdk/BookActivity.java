/*
 * Shows one audio book as a list of tracks grouped under unit headers, and drives playback through
 * the player helper from getExoUtil(). handleIntent reads the extras and starts a BookInitTask;
 * its onBookLoaded callback checks the result, and populateBook fills the header image and the
 * list. A tap on a track goes through playItemAt and then playBookItem. The player reports back
 * through playUpdate and playStateChange, which store the position, duration and state in fields
 * that the buttons, the seek bar and the A-B loop read. The audio control views are inflated only
 * on the first play, so those fields stay null until then.
 */
package jalrorix.booksdk;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.exoplayer2.Player;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.ImageUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.NetworkUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.util.ArrayList;

import jalrorix.booksdk.bean.Book;
import jalrorix.booksdk.bean.Book2;
import jalrorix.booksdk.bean.ReadRecord;
import jalrorix.booksdk.event.BookEvent;
import jalrorix.booksdk.view.DividerItemDecoration;
import jalrorix.booksdk.view.RangeSeekBar;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the loaded book through BookInitTask.BookInitCallback and the player callbacks through
 * the overridden playUpdate and playStateChange.
 */
public class BookActivity extends AbsRootActivity implements BookInitTask.BookInitCallback {

    /**
     * Starts as the intent extra and is replaced by the stored record's id when a record is found;
     * downloads, events and file lookups all use it.
     */
    private String bookId;
    /**
     * Title of the track to start playing at once; populateBook compares it with each item's
     * title.
     */
    private String sectionName;
    /**
     * Chooses between CONTINUE and REPEAT after the auto-play in populateBook.
     */
    private String modeParam;
    /**
     * When set, only items with id 0 and 1 can be played; the rest are greyed out. onPurchased
     * clears it.
     */
    private boolean experienceMode;
    /**
     * Decides what playStateChange does when a track ends: NORMAL stops, REPEAT replays the track,
     * CONTINUE moves to the next item.
     */
    private enum Mode {NORMAL, REPEAT, CONTINUE}
    private Mode currentMode = Mode.NORMAL;
    private View headerView;
    private View headerContent;
    private ImageView headerImageView;
    private TextView headerTitle;
    private TextView headerSubtitle;
    /**
     * Moves the header up as the list scrolls and fades its content. Example with headerHeight 600
     * and screenWidth 400: the floor is -200; when the first row's top is at 500 the translation
     * is -100 and the alpha is -100/200 + 1 = 0.5; at the floor the alpha reaches 0.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Runs only while row 0 has a view holder, so the header keeps its last offset after
            // that row scrolls out of the layout.
            RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(0);
            if (vh != null) {
                float translationY = Math.max(vh.itemView.getTop() - headerHeight, -headerHeight + screenWidth);
                // headerOffset caches the last translation so that repeated scroll events with no
                // change skip the view updates.
                if (headerOffset != translationY) {
                    headerOffset = translationY;
                    headerView.setTranslationY(translationY);
                    float alpha = translationY / (headerHeight - screenWidth);
                    headerContent.setAlpha(alpha + 1.0f);
                }
            }
        }
    };
    private Book2 bookInfo;
    private Book bookDetail;
    private int screenWidth;
    private int headerHeight;
    /**
     * Last translation applied to the header by scrollListener.
     */
    private float headerOffset;
    private BookAdapter bookAdapter;
    private RecyclerView recyclerView;
    private View audioControlView;
    private TextView currentTimeView;
    private TextView durationView;
    private SeekBar audioSeekBar;
    private ImageButton previousButton;
    private ImageButton playPauseButton;
    private ImageButton nextButton;
    private ImageButton modeButton;
    private ImageButton abModeButton;
    private RangeSeekBar rangeBar;
    private ImageView expModeFlag;
    private TextView abTimeText;
    /**
     * URL of the loaded track; playBookItem compares it so that a second tap on the same ready
     * track toggles pause instead of reloading.
     */
    private String currentUrl;
    /**
     * True while the user drags the seek bar; playUpdate then stops moving the thumb so it doesn't
     * jump under the finger.
     */
    private boolean seeking;
    /**
     * elapsedRealtime of the last accepted seek, used for the 500 ms debounce in
     * onStopTrackingTouch.
     */
    private long lastSeekTime;
    /**
     * Wall-clock time of the last accepted playItemAt call, used for its 300 ms debounce.
     */
    private long lastClickTime;
    /**
     * A-B loop state: 0 off, 1 start point chosen, 2 loop active. toggleAbLoop moves it through
     * these values and resetAbLoop returns it to 0.
     */
    private int abState;
    /**
     * Loop bounds in milliseconds. A value of -1 means unset, and playUpdate and playStateChange
     * skip the loop while either bound is -1.
     */
    private int abStartPos;
    private int abEndPos;
    /**
     * Position and duration in milliseconds, copied from the player in each playUpdate call.
     */
    private long playPosition;
    private long playDuration;
    // player state: 1 idle, 3 ready, 4 ended
    private int playState;
    /**
     * Creation time; onDestroy uses it to report how long the book was open.
     */
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();
        // Makes the hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Keeps the screen on and lets the activity show over the lock screen, so playback stays
        // visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        screenWidth = CommonUtils.getScreenWidth(this);
        // Both sizes are read before any scrolling, because scrollListener's math depends on them.
        headerHeight = getResources().getDimensionPixelSize(R.dimen.book_header_height);
        setContentView(R.layout.activity_book);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        headerView = findViewById(R.id.book_header);
        int headerColor = ContextCompat.getColor(this, R.color.theme_color);
        // Theme color used until applyPalette replaces it with one taken from the cover image.
        headerView.setBackgroundColor(headerColor);
        headerContent = findViewById(R.id.book_header_content);
        headerImageView = (ImageView) findViewById(R.id.book_header_image);
        expModeFlag = (ImageView) findViewById(R.id.exp_mode_flag);
        headerTitle = (TextView) findViewById(R.id.book_header_title);
        headerSubtitle = (TextView) findViewById(R.id.book_header_subtitle);
        findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBookEvent();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.addOnScrollListener(scrollListener);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        abTimeText = (TextView) findViewById(R.id.audio_ab_time);
        // Called last, because handleIntent writes to views found above, such as expModeFlag and
        // the header texts.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reloads everything for the book it names, replacing the current one.
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the listener before the activity goes away.
        recyclerView.removeOnScrollListener(scrollListener);

        // Reports the time the screen was open, limited to the range 0 to 30 minutes and sent in
        // whole seconds. Example: 45 minutes open gives 1,800,000 ms after the limit, so "1800" is
        // sent.
        long duration = Math.min(System.currentTimeMillis() - startTime, 30 * 60 * 1000L);
        duration = Math.max(0, duration);
        BookEvent event = new BookEvent(1);
        event.bookread = new ReadRecord.ReadRecordItem();
        event.bookread.bookid = bookId;
        event.bookread.duration = String.valueOf(duration / 1000);
        event.bookread.playtime = CommonUtils.getCurrentTime();
        EventBus.getDefault().post(event);
    }

    /**
     * Reads the extras, takes the title and id from the stored book record when one exists, and
     * then loads the details in the background. If the id is empty, the activity closes instead.
     */
    private void handleIntent(Intent intent) {
        sectionName = intent.getStringExtra("section");
        modeParam = intent.getStringExtra("mode");
        experienceMode = intent.getBooleanExtra("experience_mode", false);
        expModeFlag.setVisibility(experienceMode ? View.VISIBLE : View.GONE);
        // Stays null when no stored record is found, and BookInitTask then gets only the id.
        String detailurl = null;
        bookId = intent.getStringExtra("book_id");
        bookInfo = BookManager.getInstance().findBook(this, bookId);
        if (bookInfo != null) {
            bookId = bookInfo.bookid;
            detailurl = bookInfo.catalogueurl;
            setTitle(bookInfo.bookname);
            headerSubtitle.setText(bookInfo.subtitle);
            headerTitle.setText(bookInfo.itemname);
        }
        if (TextUtils.isEmpty(bookId)) {
            finish();
        } else {
            showProgress("正在加载...");
            // Runs on the thread pool executor so it doesn't wait behind other AsyncTasks. The
            // progress shown above is hidden in onBookLoaded.
            new BookInitTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bookId, detailurl);
        }
    }

    /**
     * Posts a feedback event; online is 0 when downloaded files exist for this book and 1
     * otherwise.
     */
    private void sendBookEvent() {
        boolean deleteBtnVisible = BookManager.getInstance().hasDownloadedFiles(bookId);
        BookEvent event = new BookEvent(0);
        event.bookId = bookId;
        event.online = deleteBtnVisible ? 0 : 1;
        event.type = "tape";
        EventBus.getDefault().post(event);
    }

    @Override
    public void onBookLoaded(Book bookDetail, Book2 bookInfo) {
        hideProgress();
        if (bookInfo != null) {
            this.bookInfo = bookInfo;
        }
        if (bookDetail != null) {
            this.bookDetail = bookDetail;
            if (this.bookDetail.bookaudio == null) {
                showErrorDialog("无法打开书本", true);
            } else if (!TextUtils.isEmpty(this.bookDetail.bookaudio.booktype) && this.bookDetail.bookaudio.booktype.equals("fake")) {
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("请更新书本后再使用，点击确定立刻更新")
                        .setCancelable(false)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // hint false skips the status checks in downloadBook, so the book
                                // is deleted and downloaded again even if it was already
                                // downloaded.
                                downloadBook(false);
                                finish();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create().show();
            } else {
                populateBook();
            }
        } else {
            showErrorDialog("无法打开书本", true);
        }
    }

    /**
     * Takes the vibrant swatch from the cover, off the main thread, and applies it to the header
     * and the status bar. With no vibrant swatch the theme color stays.
     */
    private void applyPalette(Bitmap resource) {
        Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                Palette.Swatch swatch = palette.getVibrantSwatch();
                if (swatch != null) {
                    headerView.setBackgroundColor(swatch.getRgb());
                    headerTitle.setTextColor(swatch.getTitleTextColor());
                    headerSubtitle.setTextColor(swatch.getBodyTextColor());
                    // KitKat can't color the status bar directly, so it uses a tinted overlay;
                    // Lollipop and later set the window's status bar color.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        SystemBarTintManager tintManager = new SystemBarTintManager(BookActivity.this);
                        tintManager.setStatusBarTintColor(swatch.getRgb());
                        tintManager.setStatusBarTintEnabled(true);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getWindow().setStatusBarColor(swatch.getRgb());
                    }
                }
            }
        });
    }

    /**
     * Loads the header image, turns the book's items into list rows with unit headers, installs
     * the adapter and auto-plays the item named by sectionName. invalidateOptionsMenu rebuilds the
     * menu so the download item shows the current download state.
     */
    private void populateBook() {
        invalidateOptionsMenu();
        setTitle(bookInfo.bookname);
        headerSubtitle.setText(bookInfo.subtitle);
        headerTitle.setText(bookInfo.itemname);
        final String imageUrl = bookInfo.icon;
        // Image sources are tried in order: the title image file, then the local cache for the
        // icon URL, then the network. Glide's memory and disk caches are turned off, so each load
        // reads its source again.
        File imageFile = BookManager.getInstance().getTitleImageFile(bookId);
        if (imageFile != null && imageFile.exists()) {
            Logger2.info("BookActivity", "image from zip: " + imageFile);
            Glide.with(this).load(imageFile).asBitmap().skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.book_default_bg)
                    .error(R.drawable.book_default_bg)
                    .into(new BitmapImageViewTarget(headerImageView) {
                        @Override
                        public void onResourceReady(Bitmap loadedImage, GlideAnimation<? super Bitmap> animation) {
                            super.onResourceReady(loadedImage, animation);
                            applyPalette(loadedImage);
                        }
                    });
        } else {
            final File cacheFile = BookManager.getInstance().getCacheFile(imageUrl);
            if (cacheFile.exists()) {
                Logger2.info("BookActivity", "image from cache: " + cacheFile);
                Glide.with(this).load(cacheFile).asBitmap().skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.book_default_bg)
                        .error(R.drawable.book_default_bg)
                        .into(new BitmapImageViewTarget(headerImageView) {
                            @Override
                            public void onResourceReady(Bitmap loadedImage, GlideAnimation<? super Bitmap> animation) {
                                super.onResourceReady(loadedImage, animation);
                                applyPalette(loadedImage);
                            }
                        });
            } else {
                Logger2.info("BookActivity", "image from net: " + imageUrl);
                Glide.with(this).load(CommonUtils.formatUrl(imageUrl)).asBitmap().skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.book_default_bg)
                        .error(R.drawable.book_default_bg)
                        .into(new BitmapImageViewTarget(headerImageView) {
                            @Override
                            public void onResourceReady(Bitmap loadedImage, GlideAnimation<? super Bitmap> animation) {
                                super.onResourceReady(loadedImage, animation);
                                Logger2.debug("BookActivity", "save image");
                                // Saves the network image to the cache file as JPEG quality 85, so
                                // the next open takes the cache branch.
                                ImageUtils.saveBitmap(loadedImage, 85, cacheFile);
                                applyPalette(loadedImage);
                            }
                        });
            }
        }
        // Builds the flat row list. Example with units A, A, B: header A at 0, item id 0 at 1,
        // item id 1 at 2, header B at 3, item id 2 at 4. position counts all rows, while itemId
        // counts only real items and gives the ids that experience mode checks.
        ArrayList<Book.BookItem> bookItems = new ArrayList<>();
        String currentUnit = null;
        int position = 0;
        int index = -1;
        int itemId = 0;
        for (Book.BookItem item : bookDetail.bookaudio.bookitem) {
            // insert a header row whenever the unit changes
            if (TextUtils.isEmpty(currentUnit) || !currentUnit.equals(item.unit)) {
                currentUnit = item.unit;
                Book.BookItem sectionItem = new Book.BookItem();
                sectionItem.unit = currentUnit;
                sectionItem.isHeader = true;
                bookItems.add(sectionItem);
                position++;
            }
            // Records the adapter position, not the item id. If several items have the matching
            // title, the last one wins.
            if (!TextUtils.isEmpty(sectionName) && sectionName.equals(item.title)) {
                index = position;
            }
            item.id = itemId;
            bookItems.add(item);
            position++;
            itemId++;
        }
        // These texts come from the loaded detail and override the stored record's texts set
        // earlier in this method.
        setTitle(bookDetail.bookaudio.bookname);
        headerSubtitle.setText(bookDetail.bookaudio.subtitle);
        headerTitle.setText(bookDetail.bookaudio.itemname);

        bookAdapter = new BookAdapter(bookItems);
        recyclerView.setAdapter(bookAdapter);
        if (index != -1) {
            playItemAt(index);
            // CONTINUE when the mode extra equals the literal it is compared to, REPEAT otherwise.
            setMode(modeParam.equals("连续播放") ? Mode.CONTINUE : Mode.REPEAT);
        }
    }

    /**
     * Inflates the ViewStub the first time a track is played and wires up the listeners; later
     * calls do nothing because audioControlView is then set.
     */
    private void initAudioControls() {
        if (audioControlView == null) {
            audioControlView = ((ViewStub)findViewById(R.id.audio_control_container)).inflate();
            currentTimeView = (TextView) audioControlView.findViewById(R.id.audio_current);
            durationView = (TextView) audioControlView.findViewById(R.id.audio_duration);
            audioSeekBar = (SeekBar) audioControlView.findViewById(R.id.audio_seekbar);
            previousButton = (ImageButton) audioControlView.findViewById(R.id.audio_previous);
            playPauseButton = (ImageButton) audioControlView.findViewById(R.id.audio_playpause);
            nextButton = (ImageButton) audioControlView.findViewById(R.id.audio_next);
            modeButton = (ImageButton) audioControlView.findViewById(R.id.audio_mode);
            abModeButton = (ImageButton) audioControlView.findViewById(R.id.audio_ab_mode);
            rangeBar = (RangeSeekBar) audioControlView.findViewById(R.id.audio_range_bar);

            // The seek bar works in thousandths of the track, and playUpdate and seekListener
            // convert with the same 1000 scale.
            audioSeekBar.setMax(1000);
            audioSeekBar.setOnSeekBarChangeListener(seekListener);
            previousButton.setOnClickListener(controlClickListener);
            playPauseButton.setOnClickListener(controlClickListener);
            nextButton.setOnClickListener(controlClickListener);
            modeButton.setOnClickListener(controlClickListener);
            abModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleAbLoop();
                }
            });
            abModeButton.setVisibility(View.VISIBLE);
            rangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
                @Override
                public void onStartTracking() {
                    abTimeText.setVisibility(View.VISIBLE);
                }

                @Override
                public void onStopTracking() {
                    abTimeText.setVisibility(View.GONE);
                }

                // Dragging either thumb of the range bar sets the loop bounds directly in
                // milliseconds and shows the time being chosen.
                @Override
                public void onMinValueChanged(int value) {
                    abStartPos = value;
                    abTimeText.setText(CommonUtils.formatTime(abStartPos));
                }

                @Override
                public void onMaxValueChanged(int value) {
                    abEndPos = value;
                    abTimeText.setText(CommonUtils.formatTime(abEndPos));
                }
            });
        }
    }

    /**
     * Each press moves the loop on one step. The first press needs active playback and at least 2
     * s left, and sets the start at the current position. The second press sets the end and starts
     * the loop. A third press clears it. Example: duration 60000 and position 59000 leave 1000 ms,
     * so the first press is refused.
     */
    private void toggleAbLoop() {
        if (getExoUtil().getPlayer() == null) {
            return;
        }
        if (abState == 0) {
            if (!getExoUtil().getPlayer().getPlayWhenReady() || playDuration == 0) {
                toast("请先开始播放");
                return;
            }
            if (playDuration - playPosition < 2000) {
                toast("所选复读起点过于靠后");
                return;
            }
            abState = 1;
            abModeButton.setImageResource(R.drawable.ic_ab_a);
            rangeBar.setVisibility(View.VISIBLE);
            // The range bar spans the whole track in milliseconds and keeps the two thumbs at
            // least 2 s apart.
            rangeBar.setRange(0, (int) playDuration);
            rangeBar.setMinDistance(2000);
            rangeBar.setNormalizedMinValue((int) playPosition);
        } else if (abState == 1) {
            if (!getExoUtil().getPlayer().getPlayWhenReady() || playDuration == 0) {
                toast("请先开始播放");
                return;
            }
            abState = 2;
            abModeButton.setImageResource(R.drawable.ic_ab_ab);
            // The end is at least 2 s after the start. Example: start 10000 and position 11000
            // give an end of 12000; position 15000 gives 15000.
            rangeBar.setNormalizedMaxValue(playPosition < abStartPos + 2000 ? abStartPos + 2000 : (int) playPosition);
        } else {
            resetAbLoop();
        }
    }

    /**
     * Also runs on every new track, so a loop never carries over to a different file.
     */
    private void resetAbLoop() {
        abState = 0;
        abModeButton.setImageResource(R.drawable.ic_ab);
        rangeBar.setVisibility(View.GONE);
        rangeBar.setNormalizedMinValue(-1);
        rangeBar.setNormalizedMaxValue(-1);
        abStartPos = -1;
        abEndPos = -1;
    }

    /**
     * Each view is null-checked because the controls may not be inflated yet.
     */
    private void resetProgressViews() {
        if (audioSeekBar != null) {
            audioSeekBar.setProgress(0);
            audioSeekBar.setSecondaryProgress(0);
        }
        if (currentTimeView != null) currentTimeView.setText("-:-");
        if (durationView != null) durationView.setText("-:-");
        if (abModeButton != null) abModeButton.setEnabled(true);
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seeking && getExoUtil().getPlayer() != null) {
                // Converts the thumb's thousandths into milliseconds for the time label. Example:
                // duration 200000 and progress 250 give 50000.
                long pos = getExoUtil().getPlayer().getDuration() * progress / 1000;
                abTimeText.setVisibility(View.VISIBLE);
                abTimeText.setText(CommonUtils.formatTime((int) pos));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seeking = false;
            long now = SystemClock.elapsedRealtime();
            abTimeText.setVisibility(View.GONE);
            // Drops a release that comes within 500 ms of the previous accepted seek.
            if (now - lastSeekTime > 500) {
                lastSeekTime = now;
                long pos = getExoUtil().getPlayer().getDuration() * seekBar.getProgress() / 1000;
                // An idle player has no media loaded, so the checked item is started again before
                // seeking into it.
                if (playState == Player.STATE_IDLE) {
                    int index = bookAdapter.getCheckedIndex();
                    if (index != -1) {
                        playItemAt(index);
                    }
                }
                getExoUtil().seekTo(pos);
                getExoUtil().setPlayWhenReady(true);
            }
        }
    };

    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.audio_previous) {
                // The button ids are shared; previous and next act only on a prepared or ended
                // track, and play/pause chooses toggle, replay or a fresh start from the player
                // state.
                if (playState == Player.STATE_READY || playState == Player.STATE_ENDED) {
                    backward();
                }
            } else if (v.getId() == R.id.audio_playpause) {
                if (playState == Player.STATE_READY) {
                    getExoUtil().playOrPause();
                } else if (playState == Player.STATE_ENDED) {
                    getExoUtil().replay();
                } else if (playState == Player.STATE_IDLE) {
                    int index = bookAdapter.getCheckedIndex();
                    if (index != -1) {
                        playItemAt(index);
                    }
                }
            } else if (v.getId() == R.id.audio_next) {
                if (playState == Player.STATE_READY) {
                    fastForward();
                }
            } else if (v.getId() == R.id.audio_mode) {
                cycleMode();
            }
        }
    };

    // The previous and next buttons step 5 s back or forward in the current track.
    private void backward() {
        // Clamped at 0. Playback resumes as well, so stepping back from the ended state plays
        // again.
        getExoUtil().seekTo(Math.max(0, playPosition - 5000));
        getExoUtil().setPlayWhenReady(true);
    }

    private void fastForward() {
        // Clamped at the duration, so a step near the end lands on the end.
        getExoUtil().seekTo(Math.min(playDuration, playPosition + 5000));
    }

    /**
     * Goes NORMAL, REPEAT, CONTINUE and back to NORMAL.
     */
    private void cycleMode() {
        if (currentMode == Mode.NORMAL) {
            setMode(Mode.REPEAT);
        } else if (currentMode == Mode.REPEAT) {
            setMode(Mode.CONTINUE);
        } else {
            setMode(Mode.NORMAL);
        }
    }

    /**
     * Shows a toast and switches the button icon to the new mode.
     */
    private void setMode(Mode mode) {
        currentMode = mode;
        if (currentMode == Mode.REPEAT) {
            toast("复读模式");
            modeButton.setImageResource(R.drawable.ic_mode_repeat);
        } else if (currentMode == Mode.CONTINUE) {
            toast("连读模式");
            modeButton.setImageResource(R.drawable.ic_mode_continue);
        } else {
            toast("正常模式");
            modeButton.setImageResource(R.drawable.ic_mode_normal);
        }
    }

    /**
     * Entry point for taps, auto-play and continuous play. Calls less than 300 ms apart are
     * dropped. In experience mode, items with id 2 or more open a purchase prompt instead of
     * playing.
     */
    private void playItemAt(int position) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 300) {
            Logger2.warn("BookActivity", "click too fast...");
            return;
        }
        lastClickTime = now;
        final Book.BookItem item = bookAdapter.getItem(position);
        // in experience mode only the first two items can be played
        final boolean experienceItem = experienceMode && item.id >= 2;
        if (experienceItem) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("当前为体验模式，购买后可以使用完整版哦~")
                    .setCancelable(false)
                    .setPositiveButton("前往购买", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Posts the purchase event for this book and pauses the player; the
                            // row stays unchecked.
                            BookEvent event = new BookEvent(2);
                            event.bookId = bookId;
                            event.type = "tape";
                            EventBus.getDefault().post(event);
                            getExoUtil().setPlayWhenReady(false);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create().show();
        } else {
            playBookItem(item);
            // Marks the row after the play starts so the adapter's checked index matches the item
            // that is now loaded.
            bookAdapter.setChecked(position);
        }
    }

    /**
     * Takes the high-quality URL when the book has that flag and the item has such a URL, and the
     * normal one otherwise. The source is the downloaded page file, then the cached copy of the
     * URL, then the URL streamed online.
     */
    private void playBookItem(Book.BookItem item) {
        if (item == null) {
            Logger2.error("BookActivity", "book item is null, just return");
            return;
        }
        initAudioControls();
        boolean hiqmode = bookInfo.hiq;
        final String audioUrl;
        if (!TextUtils.isEmpty(item.mp3url_hiq) && hiqmode) {
            audioUrl = item.mp3url_hiq;
        } else {
            audioUrl = item.mp3url;
        }
        // Tapping the track that is already loaded and ready toggles play and pause instead of
        // restarting it.
        if (currentUrl != null && audioUrl.equals(currentUrl) && playState == Player.STATE_READY) {
            getExoUtil().playOrPause();
            return;
        }
        currentUrl = audioUrl;
        // Progress and the A-B loop are reset only when a different file is loaded.
        resetProgressViews();
        resetAbLoop();
        File file = BookManager.getInstance().getPageFile(bookId, item.mp3name, hiqmode);
        if (file != null && file.exists()) {
            Logger2.debug("BookActivity", "play download file");
            getExoUtil().play(Uri.fromFile(file));
        } else {
            final File cacheFile = BookManager.getInstance().getCacheFile(audioUrl);
            if (cacheFile != null && cacheFile.exists()) {
                Logger2.debug("BookActivity", "play cached file");
                getExoUtil().play(Uri.fromFile(cacheFile));
            } else {
                Logger2.debug("BookActivity", "play online url");
                getExoUtil().play(Uri.parse(currentUrl));
            }
        }
    }

    @Override
    public void playUpdate(long position, long bufferedPosition, long duration) {
        int progress = duration <= 0 ? 0 : (int) (1000 * position / duration);
        int max = duration <= 0 ? 0 : (int) (1000 * bufferedPosition / duration);
        if (audioSeekBar != null && !seeking) {
            audioSeekBar.setProgress(progress);
        }
        if (audioSeekBar != null) {
            audioSeekBar.setSecondaryProgress(max);
        }
        playPosition = position;
        playDuration = duration;
        // keep playback inside the A-B range
        if (abState == 2 && abStartPos != -1 && abEndPos != -1) {
            // Any position outside the start to end range jumps back to the start, so playback
            // repeats the chosen section.
            if (position < abStartPos) {
                getExoUtil().seekTo(abStartPos);
            } else if (position >= abEndPos) {
                getExoUtil().seekTo(abStartPos);
            }
        }
        if (currentTimeView != null) currentTimeView.setText(CommonUtils.formatTime((int) position));
        if (durationView != null) durationView.setText(CommonUtils.formatTime((int) duration));
    }

    @Override
    public void playStateChange(boolean playWhenReady, int playbackState) {
        playState = playbackState;
        if (playbackState == Player.STATE_ENDED) {
            if (abState == 2 && abStartPos != -1 && abEndPos != -1) {
                getExoUtil().seekTo(abStartPos);
                // Returns before the icon update so the loop restarts without the icons flipping
                // to play.
                return;
            }
            if (currentMode == Mode.REPEAT){
                getExoUtil().replay();
            } else if (currentMode == Mode.CONTINUE) {
                Logger2.info("BookActivity", "continue play");
                int nextPos = bookAdapter.getNextPlayableIndex();
                if (nextPos != -1) {
                    // Goes through playItemAt, so the 300 ms debounce and the experience-mode
                    // limit also apply to automatic advancing.
                    playItemAt(nextPos);
                }
            }
        }
        if (playbackState == Player.STATE_READY && playWhenReady) {
            if (bookAdapter != null) {
                bookAdapter.setPlaying(true);
            }
            if (playPauseButton != null) {
                playPauseButton.setImageResource(R.drawable.ic_player_pause);
            }
        } else {
            if (bookAdapter != null) {
                bookAdapter.setPlaying(false);
            }
            if (playPauseButton != null) {
                playPauseButton.setImageResource(R.drawable.ic_player_play);
            }
        }

    }

    @Override
    protected void onPurchased(Intent intent) {
        String bookId = intent.getStringExtra("bookid");
        String type = intent.getStringExtra("type");
        if (type.equals("tape") && bookId.equals(this.bookId)) {
            experienceMode = false;
            bookAdapter.notifyDataSetChanged();
            expModeFlag.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The download item is shown only while no files have been downloaded. Ids 99 and 100 are
        // matched in onOptionsItemSelected.
        boolean deleteBtnVisible = BookManager.getInstance().hasDownloadedFiles(bookId);
        MenuItem downloadItem = menu.add(Menu.NONE, 99, 1, "下载");
        downloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        downloadItem.setVisible(!deleteBtnVisible);
        MenuItem shareItem = menu.add(Menu.NONE, 100, 100, "分享");
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 99) {
            checkAndDownload();
            return true;
        } else if (item.getItemId() == 100) {
            // Sharing needs the share data from the loaded detail; without it the tap is consumed
            // and nothing happens.
            if (bookDetail != null && bookDetail.wxshare != null) {
                showShare(null, bookDetail.wxshare.imgurl, bookDetail.wxshare.doclink, bookDetail.wxshare.grouptitile,
                        bookDetail.wxshare.friendtitile, bookDetail.wxshare.groupcontent, null);
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Downloads at once on Wi-Fi, asks before using mobile data, and only shows a toast with no
     * network.
     */
    private void checkAndDownload() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast("无网络，无法下载");
        } else if (NetworkUtils.isWifiConnected(this)) {
            downloadBook(true);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("当前为移动网络，下载将消耗流量，是否要继续下载？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloadBook(true);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create().show();
        }
    }

    /**
     * With hint true, the statuses checked below only show a toast. Every other case deletes any
     * local copy, starts the download, and marks the stored record with download = 1.
     */
    private void downloadBook(boolean hint) {
        int status = BookManager.getInstance().getBookStatus(bookId);
        if (hint && (status == 2 || status == 3)) {
            toast("这本书已下载");
        } else if (hint && status == 1) {
            toast("这本书已在下载队列");
        } else if (hint && status == 5) {
            toast("这本书已在下载队列");
        } else {
            Logger2.debug("start download: "+bookId);
            BookManager.getInstance().deleteBook(bookId);
            BookManager.getInstance().startDownload(bookId, bookInfo.downloadurl, bookInfo.bookname);
            toast(bookInfo.bookname + "开始下载");
            Book2 stored = BookManager.getInstance().findBook(this, bookId);
            stored.download = 1;
            BookManager.getInstance().updateBook(BookActivity.this, stored);
        }
    }

    /**
     * Holds the flat row list built by populateBook. checkedIndex is the adapter position of the
     * current item, or -1 when none is checked; only that row shows the play marker.
     */
    private class BookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<Book.BookItem> items;
        private boolean playing;
        private int checkedIndex = -1;

        public BookAdapter(ArrayList<Book.BookItem> items) {
            this.items = items;
        }

        /**
         * Rebinds only the checked row so its animation starts or stops.
         */
        public void setPlaying(boolean playing) {
            this.playing = playing;
            notifyItemChanged(getCheckedIndex());
        }

        public int getCheckedIndex() {
            return checkedIndex;
        }

        public Book.BookItem getItem(int position) {
            return items == null ? null : items.get(position);
        }

        /**
         * Returns the row after the checked one, stepping over one unit header. Example: checked 2
         * with a header at 3 returns 4. Returns -1 when nothing is checked or the checked row is
         * the last one.
         */
        public int getNextPlayableIndex() {
            int next = -1;
            if (checkedIndex > -1 && checkedIndex < getItemCount() - 1) {
                next = checkedIndex + 1;
                Book.BookItem item = getItem(next);
                if (item.isHeader) {
                    next++;
                }
            }
            return next;
        }

        /**
         * Clears the old row's flag and rebinds it before marking the new one, so at most one row
         * is checked at a time.
         */
        public void setChecked(int checkedPos) {
            if (checkedIndex != -1) {
                getItem(checkedIndex).isChecked = false;
                notifyItemChanged(checkedIndex);
            }
            getItem(checkedPos).isChecked = true;
            notifyItemChanged(checkedPos);
            checkedIndex = checkedPos;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            // The view types come from getItemViewType: 1 for unit headers, 2 for items.
            if (viewType == 1) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_bookitem_header, parent, false);
                vh = new HeaderViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_bookitem_item, parent, false);
                vh = new ItemViewHolder(v, BookActivity.this);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Book.BookItem item = getItem(position);
            if (item.isHeader) {
                HeaderViewHolder hvh = (HeaderViewHolder) holder;
                hvh.sectionNameView.setText(item.unit);
            } else {
                ItemViewHolder ivh = (ItemViewHolder) holder;
                ivh.nameView.setText(item.title);
                // Uses the same id cutoff as playItemAt, so the rows that can't be played are the
                // ones shown in grey.
                int textColor = experienceMode && item.id >= 2 ? 0xffaaaaaa : 0xff333333;
                ivh.nameView.setTextColor(textColor);
                ivh.pageView.setText("第" + item.page + "页");
                // Stores the current position on the holder so a recycled row's click plays the
                // row it shows now.
                ivh.position = position;
                if (item.isChecked) {
                    ivh.playMarkView.setVisibility(View.VISIBLE);
                    AnimationDrawable drawable = (AnimationDrawable) ivh.playAnimateView.getDrawable();
                    if (playing) {
                        ivh.playAnimateView.setVisibility(View.VISIBLE);
                        drawable.start();
                    } else {
                        ivh.playAnimateView.setVisibility(View.INVISIBLE);
                        drawable.stop();
                    }
                    // The page number is hidden on the checked row; the play marker takes its
                    // place.
                    ivh.pageView.setVisibility(View.INVISIBLE);
                } else {
                    ivh.playMarkView.setVisibility(View.INVISIBLE);
                    ivh.playAnimateView.setVisibility(View.INVISIBLE);
                    ivh.pageView.setVisibility(View.VISIBLE);
                    ((AnimationDrawable) ivh.playAnimateView.getDrawable()).stop();
                }
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            Book.BookItem item = getItem(position);
            return item.isHeader ? 1 : 2;
        }
    }

    /**
     * Static holder that keeps the activity passed in, so its click can call playItemAt with the
     * position set at bind time.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView pageView;
        public ImageView playMarkView;
        public ImageView playAnimateView;
        int position;
        public ItemViewHolder(View v, final BookActivity activity) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.audio_name);
            pageView = (TextView) v.findViewById(R.id.audio_page);
            playMarkView = (ImageView) v.findViewById(R.id.audio_play_mark);
            playAnimateView = (ImageView) v.findViewById(R.id.audio_play_animate);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.playItemAt(position);
                }
            });
        }
    }

    /**
     * Holder for a unit header row; it only shows the unit name.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView sectionNameView;
        public HeaderViewHolder(View v) {
            super(v);
            sectionNameView = (TextView) v.findViewById(R.id.section_name);
        }
    }
}
