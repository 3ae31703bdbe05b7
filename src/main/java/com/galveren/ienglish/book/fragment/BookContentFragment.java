/*
 * setPage must run before the view is built, because onCreateView calls initData only when
 * bookInfo is set. initData finds the page's unit and a status code, adds one tap area per
 * sentence, and shows a status message when the page is blocked. Taps go through onPageClick and
 * onAreaClick to the hosting activity, which must implement UpdateListener. Playback uses the
 * shared MediaPlayerHelp player: onCompletion picks the next step and playLater runs it on the
 * handler after the configured delay. play, playSpeechRead and onDestroyView clear pending delayed
 * steps.
 */
package com.galveren.ienglish.book.fragment;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galveren.flippedjxb.sdk.Help.BitmapHelp;
import com.galveren.flippedjxb.sdk.Help.MediaPlayerHelp;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.sdk.data.BookInfoState;
import com.galveren.flippedjxb.utils.FileUtil;
import com.galveren.ienglish.book.R;
import com.galveren.ienglish.book.activity.BookContentActivity;
import com.galveren.ienglish.book.bean.bookinfo.BookInfo;
import com.galveren.ienglish.book.bean.bookinfo.ModuleEntity;
import com.galveren.ienglish.book.bean.bookinfo.PageEntity;
import com.galveren.ienglish.book.config.SpeechReadConfig;
import com.galveren.ienglish.book.listener.UpdateListener;
import com.galveren.ienglish.book.type.SpeechReadMode;
import com.galveren.ienglish.book.utils.XmlParser;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * One page of the book: its picture (from the book's files) and, on a unit's page, its sentences
 * as areas to tap. The unit's click-read data and audio come with its download, and a unit other
 * than the free first one needs the book's authorization first; until then a tap on the page asks
 * for the purchase, the authorization check or the download. In click-read a tap plays the
 * sentence, or reads on from it (serial, single, repeat); in the other tabs it shows the
 * sentence's translation, text or note in the original-text panel. Reading state lives in
 * BookContentActivity's static speechReadConfig and state.
 */
public class BookContentFragment extends Fragment implements MediaPlayer.OnCompletionListener {

    /**
     * The one unit that skips the authorization check. It must still be among the user's units and
     * be downloaded.
     */
    private static final String FREE_MODULE = "MODULE 1 - Unit 1";
    /**
     * Each status code is also an index into the ienglish_page_status string array, so the order
     * of the codes must match that array.
     */
    private static final int READY = 0, NOBUY = 1, NOAUTH = 2, NODOWNLOAD = 3, MISSING = 4;

    private int position;
    private BookInfo bookInfo;
    private List<ModuleEntity> modules;
    private String bookID, earthID;
    private Map<String, String> userModuleMap;

    private ModuleEntity module;
    private PageEntity page;
    private int status;
    /**
     * playIndex is the sentence last started, -1 after a reset or a failure. playedTimes counts
     * its finished readings against speechReadTime.
     */
    private int playIndex = -1, playedTimes;
    /**
     * Bound to the looper of the thread that creates the fragment, so delayed plays run on that
     * thread.
     */
    private final Handler handler = new Handler();

    private ImageView imageView, musicView;
    private AreaLayout areaLayout;
    private TextView statusView;

    /**
     * The values live only in fields, not in arguments. When bookInfo is null, onCreateView skips
     * initData and the page stays blank.
     */
    public void setPage(int position, BookInfo bookInfo, List<ModuleEntity> modules, String bookID, String earthID,
                        Map<String, String> userModuleMap) {
        this.position = position;
        this.bookInfo = bookInfo;
        this.modules = modules;
        this.bookID = bookID;
        this.earthID = earthID;
        this.userModuleMap = userModuleMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        FrameLayout root = new FrameLayout(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // -1 is MATCH_PARENT and -2 below is WRAP_CONTENT. FIT_XY stretches the picture to the
        // page's full size, so the fractional sentence areas line up with it.
        root.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
        areaLayout = new AreaLayout(context);
        areaLayout.setId(R.id.ienglish_page_areas);
        // Added after the image so the areas lie above it and get taps first. A tap outside every
        // area falls through to root.
        root.addView(areaLayout, new FrameLayout.LayoutParams(-1, -1));
        statusView = new TextView(context);
        statusView.setId(R.id.ienglish_page_status);
        statusView.setBackgroundColor(Color.parseColor("#CC30324B"));
        statusView.setTextColor(Color.WHITE);
        statusView.setPadding(24, 12, 24, 12);
        root.addView(statusView, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        musicView = new ImageView(context);
        musicView.setId(R.id.ienglish_page_music);
        musicView.setImageResource(R.drawable.ienglish_music);
        musicView.setContentDescription(getString(R.string.ienglish_music));
        root.addView(musicView, new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.BOTTOM));
        // Gets any tap not taken by a sentence area or the music button.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPageClick();
            }
        });
        musicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // musicView is shown only after page has been parsed, so page.getMusic() can be
                // read here.
                listener().onClickMusic(true, unitFile("audio/" + page.getMusic()));
            }
        });
        if (bookInfo != null) {
            initData();
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        // Drops pending delayed plays so none runs against a destroyed view.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Casts on every call, so the hosting activity must implement UpdateListener. getActivity()
     * returns null once the fragment is detached.
     */
    private UpdateListener listener() {
        return (UpdateListener) getActivity();
    }

    /** The page number shown for this page; 0 and below are covers. */
    private int pageNo() {
        // With coverPageTotal 2, positions 0 to 2 give -2 to 0 (covers and contents) and position
        // 3 gives page 1.
        return position - bookInfo.getCoverPageTotal();
    }

    private String bookDir() {
        FlippedApi api = SDKClient.getService(FlippedApi.class);
        // bookID needs at least two characters, because the last two are dropped before encoding.
        // IDs that differ only in those two share one folder.
        return api.getSavePath() + api.encode32("bookDown") + File.separator
                + api.encode32(bookID.substring(0, bookID.length() - 2)) + File.separator;
    }

    /** A file of this page's unit, under data/&lt;unit&gt;/ in the unit's folder. */
    private String unitFile(String path) {
        FlippedApi api = SDKClient.getService(FlippedApi.class);
        // module must be set. The unit folder name and the file name inside it come from different
        // encoders, encode16 and encode32.
        return bookDir() + api.encode16(module.getModuleName()) + File.separator
                + api.encode32("data/" + module.getModuleName() + "/" + path);
    }

    /**
     * (Re)reads the page: picture, unit, what the unit still needs, and the sentences.
     */
    public void initData() {
        // There are no views before onCreateView, so calls from the activity do nothing until
        // then.
        if (imageView == null) {
            return;
        }
        FlippedApi api = SDKClient.getService(FlippedApi.class);
        // A previous read is cleared first, so a page that has become blocked shows no stale areas
        // or music button.
        areaLayout.removeAllViews();
        page = null;
        playIndex = -1;
        musicView.setVisibility(View.GONE);
        statusView.setVisibility(View.GONE);
        // The picture loads for every page, blocked or not, before the unit checks run.
        BitmapHelp.getBitmapUtils(getActivity()).display(imageView, bookDir() + api.encode32("image/" + bookInfo.getPageImages().get(position)));
        module = null;
        // pageNo() > 0 skips the search on covers, and the loop stops at the first unit whose
        // range holds the page.
        for (int i = 0; pageNo() > 0 && i < modules.size() && module == null; i++) {
            if (modules.get(i).hasPage(pageNo())) {
                module = modules.get(i);
            }
        }
        // Covers, and pages outside every unit, are ready and have no sentences.
        if (module == null) {
            status = READY;
            return;
        }
        String name = module.getModuleName();
        // The checks run in a fixed order: a unit neither bought nor downloaded reports NOBUY.
        if (!userModuleMap.containsKey(name)) {
            status = NOBUY;
        } else if (!FREE_MODULE.equals(name) && !BookContentActivity.isAuth) {
            status = NOAUTH;
        } else if (!api.isModuleDownloaded(getActivity(), earthID, name)) {
            status = NODOWNLOAD;
        } else {
            try {
                // Any exception while reading, decoding or parsing the page text becomes MISSING.
                page = XmlParser.getPageXml(api.decodeText(FileUtil.readFile(unitFile("text/" + pageNo() + ".xml"))));
                status = READY;
            } catch (Exception e) {
                status = MISSING;
            }
        }
        if (status != READY) {
            // status is used directly as the array index.
            statusView.setText(getResources().getStringArray(R.array.ienglish_page_status)[status]);
            statusView.setVisibility(View.VISIBLE);
            return;
        }
        // Child i of areaLayout is sentence i. updateUi and playIndex depend on this.
        for (int i = 0; i < page.getAreas().size(); i++) {
            View area = new View(getActivity());
            area.setTag(page.getAreas().get(i));
            final int index = i;
            area.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAreaClick(index);
                }
            });
            areaLayout.addView(area);
        }
        // The music button appears only for music named in the activity's musicPlay collection.
        if (page.getMusic() != null && BookContentActivity.musicPlay.contains(page.getMusic())) {
            musicView.setVisibility(View.VISIBLE);
        }
        updateUi();
    }

    /** Called as the pager moves: a page still waiting for something is read again. */
    public void onRefresh() {
        // A ready page is left alone, so a page in the middle of reading is not reset.
        if (status != READY) {
            initData();
        }
    }

    /** Frames the sentences outside click-read, and marks the one being read. */
    public void updateUi() {
        if (areaLayout == null) {
            return;
        }
        // In CONCATEREADE the areas stay transparent unless one is being read.
        boolean framed = BookContentActivity.state != BookInfoState.CONCATEREADE;
        for (int i = 0; i < areaLayout.getChildCount(); i++) {
            // play sets state 2 after starting, and the stopping branch of onCompletion sets 1.
            boolean reading = i == playIndex && MediaPlayerHelp.getState() == 2;
            areaLayout.getChildAt(i).setBackgroundColor(reading ? Color.parseColor("#5503A9F4")
                    : framed ? Color.parseColor("#2203A9F4") : Color.TRANSPARENT);
        }
    }

    private void onPageClick() {
        if (status != READY) {
            // The unit may have been bought, authorized or downloaded since.
            initData();
        }
        // status is checked after the re-read, so a unit just bought, authorized or downloaded
        // falls through to the last branch.
        if (status == NOBUY) {
            listener().needBuy(earthID);
        } else if (status == NOAUTH) {
            listener().checkAuth();
        } else if (status == NODOWNLOAD || status == MISSING) {
            // true is passed only for MISSING, where the unit counts as downloaded but its page
            // text failed.
            listener().downloadModule(earthID, module.getModuleName(), status == MISSING);
        } else if (BookContentActivity.state != BookInfoState.CONCATEREADE) {
            // In the other tabs a tap outside every sentence passes null to showYuanWen.
            listener().showYuanWen(null);
        }
    }

    private void onAreaClick(int index) {
        PageEntity.Area area = page.getAreas().get(index);
        // The three text tabs only show text and return. The rest of the method is click-read.
        if (BookContentActivity.state == BookInfoState.TRANSLATE) {
            listener().showYuanWen(area.translate);
            return;
        } else if (BookContentActivity.state == BookInfoState.WORD) {
            listener().showYuanWen(area.text);
            return;
        } else if (BookContentActivity.state == BookInfoState.LANGUAGE) {
            listener().showYuanWen(area.note);
            return;
        }
        SpeechReadConfig config = BookContentActivity.speechReadConfig;
        // While a repeat is being chosen, taps set its bounds instead of playing.
        if (config.getMode() == SpeechReadMode.WILLREPEAT.value()) {
            chooseRepeat(index);
        } else if (config.getMode() != SpeechReadMode.REPEAT.value() || config.isSingle()) {
            // A running repeat goes on undisturbed unless its single-sentence mode is on.
            playedTimes = 0;
            // Starts from a fresh count, so the tapped sentence gets all of its speechReadTime
            // readings.
            play(index);
        }
    }

    /**
     * The first tap while choosing sets the repeat's start, the second its end (the earlier of the
     * two is the start) and starts the repeat.
     */
    private void chooseRepeat(int index) {
        SpeechReadConfig config = BookContentActivity.speechReadConfig;
        // A null start page means no bound has been chosen yet.
        if (config.getStartPage() == null) {
            config.setStartPage(String.valueOf(pageNo()));
            config.setStartPosition(String.valueOf(index));
            listener().SpeechControl(SpeechReadMode.REPEAT, getString(R.string.ienglish_repeat_choose_end));
            return;
        }
        // Start at page 4 sentence 2, then a tap on page 3 sentence 5: the earlier point moves to
        // start, so start becomes 3/5 and end 4/2.
        int startPage = Integer.parseInt(config.getStartPage());
        int startPosition = Integer.parseInt(config.getStartPosition());
        if (pageNo() < startPage || (pageNo() == startPage && index < startPosition)) {
            config.setEndPage(config.getStartPage());
            config.setEndPosition(config.getStartPosition());
            config.setStartPage(String.valueOf(pageNo()));
            config.setStartPosition(String.valueOf(index));
        } else {
            config.setEndPage(String.valueOf(pageNo()));
            config.setEndPosition(String.valueOf(index));
        }
        listener().SpeechControl(SpeechReadMode.REPEAT, "start");
    }

    /**
     * Starts the reading the mode asks for on this page: serial reading from the top, a repeat
     * from its start (or the top of a later page), a single sentence again; a page without
     * sentences is turned over, one that still needs something ends the reading.
     */
    public void playSpeechRead() {
        SpeechReadConfig config = BookContentActivity.speechReadConfig;
        int mode = config.getMode();
        // Any pending delayed play is dropped first, so this call replaces an earlier scheduled
        // step.
        handler.removeCallbacksAndMessages(null);
        // Modes other than serial, repeat and single are ignored here.
        if (imageView == null || (mode != SpeechReadMode.SERIALREAD.value() && mode != SpeechReadMode.REPEAT.value()
                && mode != SpeechReadMode.SINGLE.value())) {
            return;
        }
        if (status != READY) {
            // A blocked page reports its own status message as the reading error.
            listener().SpeechControl(SpeechReadMode.ERROR, statusView.getText().toString());
            return;
        }
        playedTimes = 0;
        // A sentence already started wins over every other rule. Single mode with no sentence
        // started waits for a tap.
        if ((mode == SpeechReadMode.SINGLE.value() || config.isSingle() || config.isRecover()) && playIndex >= 0) {
            play(playIndex);
        } else if (mode == SpeechReadMode.SINGLE.value()) {
            return;
        } else if (page == null || page.getAreas().isEmpty()) {
            listener().SpeechControl(SpeechReadMode.FLIPP, "");
        } else if (mode == SpeechReadMode.REPEAT.value() && !config.isFromStart()
                && String.valueOf(pageNo()).equals(config.getStartPage())) {
            // Only on the start page, and only while fromStart is off, does reading begin at the
            // stored position. Every other page begins at 0.
            play(Integer.parseInt(config.getStartPosition()));
        } else {
            play(0);
        }
    }

    private void play(int index) {
        // Clears a pending delayed play, so a tap during the pause is not followed by the
        // scheduled sentence.
        handler.removeCallbacksAndMessages(null);
        PageEntity.Area area = page.getAreas().get(index);
        String path = unitFile("audio/" + area.audio);
        // A missing audio file stops the reading and asks for a download with true, as for
        // MISSING.
        if (!new File(path).exists()) {
            playIndex = -1;
            listener().SpeechControl(SpeechReadMode.DISMISS, "");
            listener().downloadModule(earthID, module.getModuleName(), true);
            return;
        }
        playIndex = index;
        try {
            MediaPlayer player = MediaPlayerHelp.getInstance();
            // reset() returns the shared player to its idle state, which setDataSource needs after
            // an earlier play.
            player.reset();
            player.setDataSource(path);
            // Registers this fragment on the shared player, so only the fragment that started the
            // last sentence gets onCompletion.
            player.setOnCompletionListener(this);
            // prepare() is synchronous and blocks the calling thread while the file is opened.
            player.prepare();
            player.start();
            MediaPlayerHelp.setState(2);
            // An empty string is sent when the sentence has no translation.
            listener().SpeechControl(SpeechReadMode.TRANSLATE, area.translate == null ? "" : area.translate);
        } catch (Exception e) {
            playIndex = -1;
            listener().SpeechControl(SpeechReadMode.ERROR, getString(R.string.ienglish_audio_error));
        }
        // Runs on both paths, so the highlight matches playIndex.
        updateUi();
    }

    private void playLater(final int index) {
        // The delay in seconds becomes milliseconds: 2 waits 2000 ms, and 0 runs on a later turn
        // of the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                play(index);
            }
        }, BookContentActivity.speechReadConfig.getSpeechReadDelay() * 1000L);
    }

    /**
     * Each sentence is read speechReadTime times; then plain click-read and single mode stop, the
     * single-sentence sub-mode reads it again, serial reading goes on to the next sentence or page
     * and a repeat goes back to its start after its end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A completion that comes after the fragment is detached is dropped, because listener()
        // would have no activity.
        if (!isAdded()) {
            return;
        }
        SpeechReadConfig config = BookContentActivity.speechReadConfig;
        int mode = config.getMode();
        // An unset count of 0 is treated as one reading.
        int times = Math.max(1, config.getSpeechReadTime());
        playedTimes++;
        // Reading stops on any completion while a repeat is being chosen, and on the last reading
        // of a plain click-read or single-mode sentence.
        if (mode == SpeechReadMode.WILLREPEAT.value() || ((mode == SpeechReadMode.UNNORMAL.value()
                || mode == SpeechReadMode.SINGLE.value()) && playedTimes >= times)) {
            MediaPlayerHelp.setState(1);
            updateUi();
            listener().SpeechControl(SpeechReadMode.TRANSLATEDIMSS, "");
            listener().SpeechControl(SpeechReadMode.MEDIAPLAYSTATE, "Dismiss");
        } else if (mode == SpeechReadMode.SINGLE.value() || config.isSingle() || playedTimes < times) {
            playLater(playIndex);
        } else {
            playedTimes = 0;
            // A repeat loops at its end sentence. If the start is on this page it jumps back to
            // the start position; otherwise it asks the activity for FLIPP with "false".
            if (mode == SpeechReadMode.REPEAT.value() && String.valueOf(pageNo()).equals(config.getEndPage())
                    && String.valueOf(playIndex).equals(config.getEndPosition())) {
                if (String.valueOf(pageNo()).equals(config.getStartPage())) {
                    playLater(Integer.parseInt(config.getStartPosition()));
                } else {
                    listener().SpeechControl(SpeechReadMode.FLIPP, "false");
                }
            } else if (playIndex + 1 < page.getAreas().size()) {
                // Serial reading goes on to the next sentence after the delay.
                playLater(playIndex + 1);
            } else {
                // playIndex is reset so a later playSpeechRead on this page starts at the top
                // instead of replaying the last sentence.
                playIndex = -1;
                listener().SpeechControl(SpeechReadMode.FLIPP, "");
            }
        }
    }

    /** Lays each sentence's area out over the page by its fractions of the page's size. */
    private static class AreaLayout extends ViewGroup {

        AreaLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the size the parent offers. Under an UNSPECIFIED spec getDefaultSize gives 0.
            int width = getDefaultSize(0, widthMeasureSpec);
            int height = getDefaultSize(0, heightMeasureSpec);
            setMeasuredDimension(width, height);
            for (int i = 0; i < getChildCount(); i++) {
                PageEntity.Area area = (PageEntity.Area) getChildAt(i).getTag();
                // Each area is measured exactly to its fractional box: an area from 0.1 to 0.4 of
                // a 1000 px wide page is 300 px wide.
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec((int) ((area.right - area.left) * width), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) ((area.bottom - area.top) * height), MeasureSpec.EXACTLY));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int height = b - t;
            for (int i = 0; i < getChildCount(); i++) {
                PageEntity.Area area = (PageEntity.Area) getChildAt(i).getTag();
                // Positions use the same fractions. Because each edge is cast to int on its own, a
                // laid-out box can differ by a pixel from the measured size.
                getChildAt(i).layout((int) (area.left * width), (int) (area.top * height),
                        (int) (area.right * width), (int) (area.bottom * height));
            }
        }
    }
}
