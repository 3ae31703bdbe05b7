package com.galveren.ienglish.speech.util;

import com.galveren.ienglish.speech.model.ExerciseGroup;
import com.galveren.ienglish.speech.model.ExerciseItem;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Parses the book's word list (words.xml, already decoded):
 * &lt;words&gt;&lt;module title="MODULE 1 - Unit 1" name="Unit 1" summary="Hello"&gt;
 * &lt;word text="hello" meaning="你好"/&gt;...&lt;/module&gt;...&lt;/words&gt;. A word's index is its unit's
 * place, its repeat count its place in the unit, its title the unit's title.
 */
public class WordsXmlParser {

    public static ArrayList<ExerciseGroup> parse(String xml) throws DocumentException {
        ArrayList<ExerciseGroup> groups = new ArrayList<ExerciseGroup>();
        Document doc = DocumentHelper.parseText(xml);
        for (Element module : (List<Element>) doc.getRootElement().elements("module")) {
            ExerciseGroup group = new ExerciseGroup();
            group.setTitle(module.attributeValue("title"));
            group.setName(module.attributeValue("name"));
            group.setSummary(module.attributeValue("summary"));
            List<ExerciseItem> words = new ArrayList<ExerciseItem>();
            for (Element word : (List<Element>) module.elements("word")) {
                ExerciseItem item = new ExerciseItem();
                item.setIndex(groups.size());
                item.setRepeatCount(words.size());
                item.setTitle(group.getTitle());
                item.setSubtitle(word.attributeValue("text"));
                item.setTextContent(word.attributeValue("meaning", ""));
                words.add(item);
            }
            group.setExerciseItems(words);
            groups.add(group);
        }
        return groups;
    }
}
