/*
 * Robolectric tests drive the words screen against a SpeechFixture book holding two modules, of
 * which only the first is marked downloaded. The first test waits for the pager to load and scores
 * a prepared recording of the first word. It then opens the module menu for a result, where a
 * download attempt brings up a dialog, picks the second module and passes the menu's result back
 * to the words screen. The second test plays a word with no pronunciation audio and checks that
 * the screen stays open. `await` polls for conditions that asynchronous loading fulfils.
 */
package com.galveren.ienglish;

import static com.galveren.flippedjxb.SdkTestSupport.await;
import static com.galveren.ienglish.BookFixture.M1;
import static com.galveren.ienglish.BookFixture.M2;
import static com.galveren.ienglish.BookFixture.text;
import static com.galveren.ienglish.BookFixture.dialogMessage;
import static com.galveren.ienglish.SpeechFixture.reading;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.activity.WordsActivity;
import com.galveren.ienglish.speech.activity.WordsMenuActivity;
import com.galveren.ienglish.speech.adapter.WordPagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class WordsTest {

    private static final String BOOK = "1001_G";

    private SpeechFixture speech;

    @Before
    public void setUp() throws Exception {
        speech = new SpeechFixture("word");
        // M1 holds two words and M2 one; the pager's count of 2 asserted below is M1's two words.
        speech.book.put("words.xml", text("<words><module title=\"" + M1 + "\" name=\"Unit 1\" summary=\"Hello\">"
                + "<word text=\"hello\" meaning=\"你好\"/><word text=\"apple\" meaning=\"苹果\"/></module>"
                + "<module title=\"" + M2 + "\" name=\"Unit 2\" summary=\"School\"><word text=\"school\" meaning=\"学校\"/></module></words>"));
        // Only M1 is marked downloaded for the "word" kind, so the screen opens on M1 while M2
        // stays undownloaded.
        speech.downloaded(BOOK, M1, "word");
    }

    @After
    public void tearDown() throws Exception {
        // Stops the fixture's server after each test.
        speech.book.sdk.server.shutdown();
    }

    @Test
    public void aWordIsScoredAndTheMenuRefusesAPaidUnit() throws Exception {
        Intent intent = new Intent(speech.book.sdk.app, WordsActivity.class).putExtra("bookID", BOOK);
        WordsActivity words = Robolectric.buildActivity(WordsActivity.class, intent).setup().get();
        ViewPager pager = words.findViewById(R.id.vPager);
        // The adapter is set asynchronously, so the page count is read only after it appears.
        await(() -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(M1, ((TextView) words.findViewById(R.id.tvModuleName)).getText().toString());

        // Puts a recording for the first word, hello, under M1's user data. The speech button
        // below is clicked twice, and the score is read only after the main looper has run its
        // queued work.
        reading(new File(speech.userData(BOOK, M1), "msc/hello.pcm"), "x");
        words.findViewById(R.id.ivSpeechTest).performClick();
        words.findViewById(R.id.ivSpeechTest).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The score view belongs to the fragment of the first page, which shows "hello".
        TextView score = ((WordPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.word_score);
        assertEquals("100分", score.getText().toString());

        words.findViewById(R.id.ivMenu).performClick();
        // The menu is started for a result; the captured intent both builds the menu activity and
        // later routes its result back.
        ShadowActivity.IntentForResult pick = shadowOf(words).getNextStartedActivityForResult();
        Activity menu = Robolectric.buildActivity(WordsMenuActivity.class, pick.intent).setup().get();
        StickyListHeadersListView list = menu.findViewById(R.id.sgvContent);
        assertEquals(3, list.getAdapter().getCount());
        menu.findViewById(R.id.tvDownload).performClick();
        await(() -> dialogMessage().equals("请购买本书后再进行操作"));
        // The negative button dismisses the dialog before a module is picked.
        ShadowDialog.getLatestDialog().findViewById(com.galveren.flippedjxb.sdk.R.id.alert_btn_neg).performClick();
        ((WordsMenuActivity) menu).onItemClick(null, null, 2, 2);
        // Delivers the menu's result intent as if the menu had finished, which moves the words
        // screen to M2.
        shadowOf(words).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
        assertEquals(M2, ((TextView) words.findViewById(R.id.tvModuleName)).getText().toString());
        // Switching to the undownloaded module brings up the same dialog message again.
        await(() -> dialogMessage().equals("请购买本书后再进行操作"));
    }

    @Test
    public void playingAWordWhosePronunciationIsMissingLeavesTheScreenOpen() throws Exception {
        Intent intent = new Intent(speech.book.sdk.app, WordsActivity.class).putExtra("bookID", BOOK);
        WordsActivity words = Robolectric.buildActivity(WordsActivity.class, intent).setup().get();
        ViewPager pager = words.findViewById(R.id.vPager);
        await(() -> pager.getAdapter() != null);
        words.findViewById(R.id.ivPlayVoice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(words.isFinishing());
    }
}
