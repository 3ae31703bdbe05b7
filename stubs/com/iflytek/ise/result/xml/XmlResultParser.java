/*
 * Replacement for the speech scoring service's result parser classes (see Result): reads the
 * service's XML result. The reading's totals come from its read_chapter (read_sentence,
 * read_word) element, sentences and words from the elements of those names.
 */
package com.iflytek.ise.result.xml;

import android.util.Xml;

import com.iflytek.ise.result.Result;
import com.iflytek.ise.result.entity.Sentence;
import com.iflytek.ise.result.entity.Word;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

public class XmlResultParser {

    /** @return the reading, or null when xml is not a result */
    public Result parse(String xml) {
        Result result = null;
        Sentence sentence = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Reads only totals, contents, word counts and scores, unlike the sample parser,
                // which also reads positions, syllables and phones.
                if (name.equals("read_chapter") || (result == null && parser.getAttributeValue(null, "total_score") != null
                        && (name.equals("read_sentence") || name.equals("read_word")))) {
                    result = new Result();
                    result.is_rejected = "true".equals(parser.getAttributeValue(null, "is_rejected"));
                    result.total_score = number(parser.getAttributeValue(null, "total_score"));
                } else if (name.equals("sentence") && result != null) {
                    sentence = new Sentence();
                    sentence.content = parser.getAttributeValue(null, "content");
                    sentence.word_count = (int) number(parser.getAttributeValue(null, "word_count"));
                    sentence.total_score = number(parser.getAttributeValue(null, "total_score"));
                    result.sentences.add(sentence);
                } else if (name.equals("word") && sentence != null) {
                    Word word = new Word();
                    word.content = parser.getAttributeValue(null, "content");
                    word.total_score = number(parser.getAttributeValue(null, "total_score"));
                    sentence.words.add(word);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    private static float number(String value) {
        try {
            return value == null ? 0 : Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
