/*
 * Checks the speech module's parsers directly, with no server or screens. The cases are the
 * scoring result XML and the word and score strings drawn from it, the colouring of a sentence by
 * those scores, and the voice, video and word list parsers. The exercise loader is checked for
 * missing files. The tests share no state; each builds its XML inline.
 */
package com.galveren.ienglish;

import static com.galveren.ienglish.BookFixture.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.galveren.ienglish.speech.fragment.SpeechBaseFragment;
import com.galveren.ienglish.speech.model.AudioInfo;
import com.galveren.ienglish.speech.model.ExerciseGroup;
import com.galveren.ienglish.speech.model.ModuleItem;
import com.galveren.ienglish.speech.parser.ExerciseLoader;
import com.galveren.ienglish.speech.parser.ModuleListParser;
import com.galveren.ienglish.speech.parser.VoiceXmlParser;
import com.galveren.ienglish.speech.util.ContentOverlay;
import com.galveren.ienglish.speech.util.WordsXmlParser;
import com.iflytek.ise.result.Result;
import com.iflytek.ise.result.xml.XmlResultParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SpeechParsersTest {

    /**
     * A null score leaves out total_score, matching how the result XML writes silence and filler
     * tokens.
     */
    private static String word(String content, String score) {
        return "<word content=\"" + content + "\"" + (score == null ? "" : " total_score=\"" + score + "\"") + "/>";
    }

    @Test
    public void aResultGivesItsTotalAndTheScoresOfTheWordsReadLeavingOutSilences() {
        // The chapter holds two sentences. The "sil" and "fil" tokens carry no score, and the five
        // real words carry 4.5, 3.0, 5.0, 2.0 and 4.0.
        String xml = "<?xml version=\"1.0\" ?><xml_result><read_sentence lan=\"en\" type=\"study\"><rec_paper>"
                + "<read_chapter content=\"Good morning. How are you?\" is_rejected=\"false\" total_score=\"3.9\" word_count=\"5\">"
                + "<sentence content=\"Good morning.\" word_count=\"2\">" + word("sil", null) + word("Good", "4.5") + word("morning", "3.0")
                + "</sentence><sentence content=\"How are you?\" word_count=\"3\">" + word("How", "5.0") + word("fil", null)
                + word("are", "2.0") + word("you", "4.0") + word("sil", null) + "</sentence></read_chapter></rec_paper></read_sentence></xml_result>";
        Result result = new XmlResultParser().parse(xml);
        assertEquals(3.9f, result.total_score, 0.001f);
        assertEquals(false, result.is_rejected);
        // extractScores returns two parallel comma-terminated strings, words first and scores
        // second, in reading order with sil and fil left out. Five words give
        // "Good,morning,How,are,you," and the five matching scores.
        assertArrayEquals(new String[]{"Good,morning,How,are,you,", "4.5,3.0,5.0,2.0,4.0,"}, SpeechBaseFragment.extractScores(result.sentences));

        // Only the is_rejected attribute changes, so the flag is the only difference checked.
        Result rejected = new XmlResultParser().parse(xml.replace("is_rejected=\"false\"", "is_rejected=\"true\""));
        assertTrue(rejected.is_rejected);
        // Text that is not XML parses to null, not to an empty result.
        assertNull(new XmlResultParser().parse("no result"));
    }

    @Test
    public void wordsNotFoundInTheirSentenceAreScoredZero() {
        // The sentences read "Hi." and "Bye." but their word tokens are the lowercase "hi" and
        // "bye".
        String xml = "<?xml version=\"1.0\" ?><xml_result><read_sentence lan=\"en\" type=\"study\"><rec_paper>"
                + "<read_chapter content=\"Good morning. Hi. Bye.\" is_rejected=\"false\" total_score=\"3.0\" word_count=\"4\">"
                + "<sentence content=\"Good morning.\" word_count=\"2\">" + word("sil", null) + word("Good", "4.5") + word("morning", "3.0")
                + "</sentence><sentence content=\"Hi.\" word_count=\"1\">" + word("sil", null) + word("hi", "4.0") + word("sil", null)
                + "</sentence><sentence content=\"Bye.\" word_count=\"1\">" + word("bye", "4.0")
                + "</sentence></read_chapter></rec_paper></read_sentence></xml_result>";
        // The lowercase words do not match their sentence's content. They keep their place in the
        // word list but score 0.0, while "Good" and "morning" keep their own scores.
        assertArrayEquals(new String[]{"Good,morning,hi,bye,", "4.5,3.0,0.0,0.0,"},
                SpeechBaseFragment.extractScores(new XmlResultParser().parse(xml).sentences));
    }

    @Test
    public void aReadSentenceIsColouredByItsWordsScores() {
        // Scores 4.5, 3.0 and 1.0 each fall in a different band, so each word gets its own colour
        // span; getSpans returns them in text order.
        SpannableStringBuilder text = ContentOverlay.highlight("Good morning, Tom.", new String[]{"Good,morning,Tom,", "4.5,3.0,1.0,"});
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(3, spans.length);
        assertEquals(0xFF43A047, spans[0].getForegroundColor());
        assertEquals(0xFF037BFF, spans[1].getForegroundColor());
        assertEquals(0xFFE53935, spans[2].getForegroundColor());
        // The third span covers exactly "Tom" and leaves out the trailing full stop.
        assertEquals("Tom", text.subSequence(text.getSpanStart(spans[2]), text.getSpanEnd(spans[2])).toString());
        // Null word and score strings leave the text unstyled.
        assertEquals(0, ContentOverlay.highlight("Hi.", new String[]{null, null}).getSpans(0, 3, Object.class).length);
    }

    @Test
    public void theBooksListsAreRead() throws Exception {
        // One module with two voices yields one item per voice, each carrying the module's name as
        // its id.
        ArrayList<ModuleItem> parts = VoiceXmlParser.parse("<voices><module name=\"MODULE 1 - Unit 1\" unit=\"Unit 1\" title=\"Hello\">"
                + "<voice name=\"s1\" title=\"Part A-1\"/><voice name=\"s2\"/></module></voices>");
        assertEquals(2, parts.size());
        assertEquals("MODULE 1 - Unit 1", parts.get(1).getModuleId());
        assertEquals("s2", parts.get(1).getModule());
        // s2 has no title attribute, so its name falls back to the voice name.
        assertEquals("s2", parts.get(1).getName());
        assertEquals("Unit 1", parts.get(0).getUnitName());

        // M2 has no videos and is dropped, while M1 and M3 give one entry each.
        ArrayList<AudioInfo> videos = ModuleListParser.parse(text("<videos><moduleList><module><name>M1</name><title>Hello</title>"
                + "<videos><video file=\"v1.mp4\" title=\"Greeting\" duration=\"95\"/></videos></module><module><name>M2</name></module>"
                + "<module><name>M3</name><videos><video file=\"v3.mp4\" title=\"Bye\" duration=\"5\"/></videos></module></moduleList></videos>"));
        assertEquals(2, videos.size());
        // Durations are seconds in the XML and milliseconds once parsed, so 95 becomes 95000.
        assertEquals(95000, videos.get(0).getDuration());
        // getAudioUrl holds the video's title here, not its file name.
        assertEquals("Greeting", videos.get(0).getAudioUrl());
        // The index counts the dropped M2 too, so M3, the third module, has index 2.
        assertEquals(2, videos.get(1).getIndex());
        assertEquals("M3", videos.get(1).getLabel());
        // Truncated XML yields an empty list instead of an exception.
        assertEquals(0, ModuleListParser.parse(text("<videos><moduleList>")).size());

        ArrayList<ExerciseGroup> units = WordsXmlParser.parse("<words><module title=\"M1\"><word text=\"a\"/></module>"
                + "<module title=\"M2\"><word text=\"b\" meaning=\"乙\"/><word text=\"c\"/></module></words>");
        // For the second word of the second module, the subtitle is the word text and the index is
        // its position within the module (1). The repeat count is 1, and the title comes from the
        // module.
        assertEquals("c", units.get(1).getExerciseItems().get(1).getSubtitle());
        assertEquals(1, units.get(1).getExerciseItems().get(1).getIndex());
        assertEquals(1, units.get(1).getExerciseItems().get(1).getRepeatCount());
        assertEquals("M2", units.get(1).getExerciseItems().get(0).getTitle());

        // With neither Vmain.xml nor data.xml present, load returns null.
        assertNull(ExerciseLoader.load("/", "/no/Vmain.xml", "/no/data.xml", 1, "1001", null, "s1"));
    }
}
