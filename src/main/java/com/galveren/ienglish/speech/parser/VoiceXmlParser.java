/*
 * Turns decoded voice catalogue XML into a flat list of ModuleItems, one per voice element. It
 * walks the modules in document order and the voices within each, so every item repeats its
 * module's attributes and the list carries no nesting.
 */
package com.galveren.ienglish.speech.parser;

import com.galveren.ienglish.speech.model.ModuleItem;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Parses the book's speech catalogue (voice.xml, already decoded):
 * &lt;voices&gt;&lt;module name="MODULE 1 - Unit 1" unit="Unit 1" title="Hello"&gt;
 * &lt;voice name="s1" title="Part A-1"/&gt;...&lt;/module&gt;...&lt;/voices&gt;, one ModuleItem a voice.
 */
public class VoiceXmlParser {

    /**
     * Malformed text throws DocumentException to the caller instead of giving an empty list; a
     * module with no voice elements adds nothing.
     */
    public static ArrayList<ModuleItem> parse(String xml) throws DocumentException {
        ArrayList<ModuleItem> items = new ArrayList<ModuleItem>();
        Document doc = DocumentHelper.parseText(xml);
        for (Element module : (List<Element>) doc.getRootElement().elements("module")) {
            for (Element voice : (List<Element>) module.elements("voice")) {
                ModuleItem item = new ModuleItem();
                item.setModuleName(module.attributeValue("name"));
                item.setUnitName(module.attributeValue("unit", ""));
                item.setUnitTitle(module.attributeValue("title", ""));
                item.setVoiceName(voice.attributeValue("name"));
                // Without a title attribute, the voice's name becomes its display name as well.
                item.setName(voice.attributeValue("title", voice.attributeValue("name")));
                items.add(item);
            }
        }
        return items;
    }
}
