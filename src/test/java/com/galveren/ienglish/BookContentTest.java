/*
 * Drives the book-reading screen end to end under Robolectric. Each test installs the BookFixture
 * book on disk and opens it through the Flippedjxb entrance, as a host app would. It then taps
 * page areas, toolbar buttons, dialogs and menu items. Playback is checked through the shadow of
 * the shared MediaPlayerHelp player. The fixture's clips last 500 ms, so the idle calls move the
 * main looper past the end of each clip. A stub server answers the SDK's requests, and open waits
 * for five of them before any test touches the page. Pager index 2 is the first content page,
 * after the two covers.
 */
package com.galveren.ienglish;

import static com.galveren.flippedjxb.SdkTestSupport.await;
import static com.galveren.ienglish.BookFixture.AUTH;
import static com.galveren.ienglish.BookFixture.BOOK;
import static com.galveren.ienglish.BookFixture.M1;
import static com.galveren.ienglish.BookFixture.M2;
import static com.galveren.ienglish.BookFixture.dialogMessage;
import static com.galveren.ienglish.BookFixture.idle;
import static com.galveren.ienglish.BookFixture.plays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galveren.flippedjxb.SdkTestSupport;
import com.galveren.flippedjxb.activity.DownloadByModuleActivity;
import com.galveren.ienglish.Listener.IFlipped;
import com.galveren.ienglish.book.R;
import com.galveren.ienglish.book.activity.BookContentActivity;
import com.galveren.ienglish.book.activity.WebViewActivity;
import com.galveren.ienglish.book.adapter.BookContentAdapter;
import com.galveren.ienglish.book.fragment.BookContentFragment;
import com.galveren.ienglish.entrance.Flippedjxb;
import com.jalrorix.commonlib.view.HackyViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.Charset;

@RunWith(RobolectricTestRunner.class)
public class BookContentTest {

    /**
     * A new fixture is built before each test, with its own stub server, which tearDown shuts
     * down.
     */
    private BookFixture book;
    private BookContentActivity activity;
    private HackyViewPager pager;

    @Before
    public void setUp() throws Exception {
        book = new BookFixture();
    }

    @After
    public void tearDown() throws Exception {
        // Shutting the server down after each test keeps its routes and request count from
        // carrying over into the next test's fixture.
        book.sdk.server.shutdown();
    }

    /** Opens the book as the app does, and waits for its pages and the authorization answer. */
    private void open() throws Exception {
        Activity host = BookFixture.host();
        // BookFixture.open asserts that the entrance reported success; the intent it started on
        // the host is then used to build the reading screen.
        Intent intent = BookFixture.open(host, listener -> Flippedjxb.getService(IFlipped.class).openBook(host, BOOK, listener));
        activity = Robolectric.buildActivity(BookContentActivity.class, intent).setup().get();
        pager = activity.findViewById(R.id.id_viewpager);
        // units, versions of its two file types, authorization, device
        await(() -> book.sdk.server.getRequestCount() >= 5);
        // The request count only shows that requests were sent; settle comes after it, so that the
        // pager and isAuth are read once the answers have been handled.
        SdkTestSupport.settle();
    }

    private BookContentFragment page(int index) {
        // Turning smooth scrolling off changes the page at once, so the adapter's current fragment
        // is already the one for index.
        pager.setCurrentItem(index, false);
        return ((BookContentAdapter) pager.getAdapter()).getCurrentFragment();
    }

    private static View area(BookContentFragment page, int index) {
        // Areas are children of the page's area container, in the order of the page XML; on the
        // first content page, index 0 is a1 and index 1 is a2.
        return ((ViewGroup) page.getView().findViewById(R.id.ienglish_page_areas)).getChildAt(index);
    }

    private static File audio(String module, String name) {
        return new File(BookFixture.unitEntry(module, "audio/" + name));
    }

    /**
     * An absolute path inside the installed book folder, which is the form plays compares against
     * the player's data source.
     */
    private File unitFile(String module, String name) {
        return new File(book.bookDir, BookFixture.unitEntry(module, name));
    }

    @Test
    public void aTappedSentenceIsReadAndSerialReadingGoesOnOverThePage() throws Exception {
        book.installBook();
        open();
        BookContentFragment page1 = page(2);
        // The first content page has two areas, a1 and a2, from unit 1's text/1.xml.
        assertEquals(2, ((ViewGroup) page1.getView().findViewById(R.id.ienglish_page_areas)).getChildCount());
        area(page1, 1).performClick();
        assertTrue(plays(unitFile(M1, "audio/a2.mp3")));
        // 600 ms passes the end of the 500 ms clip; a plain tap reads one sentence, and then the
        // player stops.
        idle(600);
        assertFalse(shadowOf(com.galveren.flippedjxb.sdk.Help.MediaPlayerHelp.getInstance()).isReallyPlaying());

        // Serial reading starts from the page's first sentence, whichever area was tapped before.
        activity.findViewById(R.id.speech_read_serialread).performClick();
        assertTrue(plays(unitFile(M1, "audio/a1.mp3")));
        idle(600);
        assertTrue(plays(unitFile(M1, "audio/a2.mp3")));
        idle(600);
        // After a2, the last area on the page, the extra 1100 ms lets the pager turn to index 3
        // and reading carry on with a3.
        idle(1100);
        assertEquals(3, pager.getCurrentItem());
        assertTrue(plays(unitFile(M1, "audio/a3.mp3")));
        // Index 3 shows as 2/3 because the two covers are not counted, and there are three content
        // pages.
        assertEquals("2/3", ((TextView) activity.findViewById(R.id.tv_page)).getText().toString());
    }

    @Test
    public void aRepeatRunsFromItsEarlierChosenSentenceToTheLaterAndBackAgain() throws Exception {
        book.installBook();
        open();
        BookContentFragment page1 = page(2);
        // Repeat mode asks first for a start sentence and then an end sentence; the prompt changes
        // after the first tap, and nothing plays until both are chosen.
        activity.findViewById(R.id.speech_read_repeat).performClick();
        TextView chooser = activity.findViewById(R.id.ienglish_dialog_speech_read_choose_content);
        assertEquals("选择复读的起点", chooser.getText().toString());
        area(page1, 1).performClick();
        assertEquals("选择复读的终点", chooser.getText().toString());
        assertFalse(shadowOf(com.galveren.flippedjxb.sdk.Help.MediaPlayerHelp.getInstance()).isReallyPlaying());
        // The end chosen (a1) comes before the start (a2), yet the run still goes a1 then a2 and
        // loops back to a1 on the same page.
        area(page1, 0).performClick();
        assertTrue(plays(unitFile(M1, "audio/a1.mp3")));
        idle(600);
        assertTrue(plays(unitFile(M1, "audio/a2.mp3")));
        idle(600);
        assertTrue(plays(unitFile(M1, "audio/a1.mp3")));
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void theReadingSettingsSetHowOftenASingleSentenceIsRead() throws Exception {
        book.installBook();
        open();
        BookContentFragment page1 = page(2);
        activity.findViewById(R.id.speech_read_set).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((SeekBar) settings.findViewById(R.id.ienglish_speech_set_time)).setProgress(1);
        assertEquals("朗读遍数：2 遍", ((TextView) settings.findViewById(R.id.ienglish_speech_set_time_text)).getText().toString());
        settings.findViewById(R.id.ienglish_speech_set_save).performClick();
        // plain click-read, then single-sentence mode
        area(page1, 0).performClick();
        assertTrue(plays(unitFile(M1, "audio/a1.mp3")));
        idle(600);
        assertTrue(plays(unitFile(M1, "audio/a1.mp3")));
        idle(600);
        // Two 500 ms readings and then silence, the same as in single-sentence mode below.
        assertFalse(shadowOf(com.galveren.flippedjxb.sdk.Help.MediaPlayerHelp.getInstance()).isReallyPlaying());
        activity.findViewById(R.id.speech_read_sing).performClick();
        area(page1, 0).performClick();
        assertTrue(plays(unitFile(M1, "audio/a1.mp3")));
        idle(600);
        assertTrue(plays(unitFile(M1, "audio/a1.mp3")));
        idle(600);
        assertFalse(shadowOf(com.galveren.flippedjxb.sdk.Help.MediaPlayerHelp.getInstance()).isReallyPlaying());
    }

    @Test
    public void theTabsShowASentencesTranslationTextAndNoteAndTheCatalogueAndMusicWork() throws Exception {
        book.installBook();
        open();
        BookContentFragment page1 = page(2);
        TextView yuanWen = activity.findViewById(R.id.ienglish_yuanwen_text);
        View panel = activity.findViewById(R.id.activity_ienglish_bookcontent_yuanwen);
        // Each tab is paired by index with what the panel shows for a1: translation, original
        // text, and the note, which the fixture builds as "note " plus the text.
        int[] tabs = {R.id.fy_layout, R.id.ch_layout, R.id.yyzs_layout};
        String[] shown = {"你好！", "Hello!", "note Hello!"};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            area(page1, 0).performClick();
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertEquals(shown[i], yuanWen.getText().toString());
        }
        // While a tab is active, a tapped area shows its text instead of playing audio.
        assertFalse(shadowOf(com.galveren.flippedjxb.sdk.Help.MediaPlayerHelp.getInstance()).isReallyPlaying());
        // A tap on the page outside any area hides the panel; INVISIBLE keeps its space in the
        // layout.
        page1.getView().performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());

        // The first content page declares music in its XML, which gives it a music button.
        page1.getView().findViewById(R.id.ienglish_page_music).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listen_music).getVisibility());

        activity.findViewById(R.id.fyyl_img).performClick();
        // The catalogue's rows come from units.xml, one per unit, and each row is the unit name
        // followed by its title; row 1 is unit 2, whose start page 3 sits at pager index 4.
        PopupWindow catalogue = shadowOf(book.sdk.app).getLatestPopupWindow();
        ListView rows = catalogue.getContentView().findViewById(R.id.ienglish_catalog_list);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(M2 + " School", rows.getAdapter().getItem(1));
        rows.performItemClick(null, 1, 1);
        assertEquals(4, pager.getCurrentItem());
    }

    @Test
    public void aPaidUnitIsRefusedUntilTheServerAuthorizesTheBook() throws Exception {
        book.installBook();
        open();
        // isAuth is a static flag on the activity; by default the fixture's server grants only a
        // different book, 2002_A.
        assertFalse(BookContentActivity.isAuth);
        BookContentFragment page3 = page(4);
        TextView status = page3.getView().findViewById(R.id.ienglish_page_status);
        assertEquals("点击查询本书的购买信息", status.getText().toString());
        // paths records every request path in order; taking its size before the tap lets
        // askedSince look only at the requests made afterwards.
        int asked = book.sdk.paths.size();
        page3.getView().performClick();
        await(() -> dialogMessage().equals("请购买本书后再进行操作"));
        assertTrue(book.sdk.askedSince(asked, AUTH));
        assertFalse(BookContentActivity.isAuth);
        int askedAgain = book.sdk.paths.size();
        // Menu item 1 asks the server again; while the book is unauthorized, it shows the purchase
        // prompt and starts no screen.
        activity.onMenuItemClick(null, 1);
        await(() -> book.sdk.askedSince(askedAgain, AUTH));
        await(() -> dialogMessage().equals("请购买本书后再进行操作"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Paid but not yet confirmed: the book asks to wait rather than to pay.
        Flippedjxb.syncBookInfo(book.sdk.app, BOOK);
        page3.getView().performClick();
        await(() -> dialogMessage().startsWith("请等待书本购买信息同步"));
        // No areas are loaded for the paid page while the purchase is still unconfirmed.
        assertEquals(0, ((ViewGroup) page3.getView().findViewById(R.id.ienglish_page_areas)).getChildCount());
    }

    @Test
    public void anAuthorizedUnitDownloadsFromItsPageAndIsReadThen() throws Exception {
        // The granting answer must be routed before open, because open fetches authorization.
        book.authorize(BOOK, true);
        book.installBook();
        // Serves unit 2 on demand: the type query picks either a zip holding text/3.xml with one
        // area, or a zip holding a4.mp3; each entry is named with the same relative path that
        // unitEntry gives the installed files.
        book.sdk.routes.put("/api/v1/offline/data", request -> {
            String type = request.getRequestUrl().queryParameter("type");
            String[] entry = type.equals("text")
                    ? new String[]{BookFixture.unitEntry(M2, "text/3.xml"), BookFixture.text("<page>"
                    + BookFixture.area(0.2f, "a4.mp3", "School", "学校") + "</page>")}
                    : new String[]{BookFixture.unitEntry(M2, "audio/a4.mp3"), "mp3"};
            return SdkTestSupport.body(SdkTestSupport.zip(Charset.forName("UTF-8"), entry));
        });
        // The clip is registered before the file exists, because the shadow player matches clips
        // by path.
        BookFixture.playable(unitFile(M2, "audio/a4.mp3"));
        open();
        assertTrue(BookContentActivity.isAuth);
        BookContentFragment page3 = page(4);
        assertEquals("点击下载本单元", ((TextView) page3.getView().findViewById(R.id.ienglish_page_status)).getText().toString());
        page3.getView().performClick();
        ViewGroup areas = page3.getView().findViewById(R.id.ienglish_page_areas);
        // The download finishes asynchronously, so the test waits for the page's single area to
        // appear.
        await(() -> areas.getChildCount() == 1);
        areas.getChildAt(0).performClick();
        assertTrue(plays(unitFile(M2, "audio/a4.mp3")));

        // Once the book is authorized, menu item 1 starts the SDK's download screen with the
        // downloadByBook action.
        activity.onMenuItemClick(null, 1);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadByModuleActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("downloadByBook", download.getStringExtra("action"));
    }

    @Test
    public void theMenuOpensTheQuestionAndAboutPages() throws Exception {
        book.installBook();
        open();
        String[] pages = {"h5/question.html", "h5/about.html"};
        for (int i = 0; i < pages.length; i++) {
            // Menu items 2 and 3 open WebViewActivity on the question and about pages, served from
            // the stub server's h5 paths.
            activity.onMenuItemClick(null, 2 + i);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            WebView view = web.findViewById(R.id.ienglish_web);
            assertEquals(book.sdk.server.url("/" + pages[i]).toString(), shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void aBookFileThatDoesNotParseOffersTheBookAgain() throws Exception {
        // The second page tag is never closed, so book.xml fails to parse.
        book.installBook("<book coverPageTotal=\"1\"><page image=\"c.jpg\"></book>");
        open();
        assertEquals("文件破损，可能是第三方软件误删造成，需要重新下载。确定重新下载本书吗？", dialogMessage());
        // No adapter is set, so no page is shown behind the re-download prompt.
        assertEquals(null, pager.getAdapter());
    }
}
