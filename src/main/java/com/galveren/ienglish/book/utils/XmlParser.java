/*
 * Each public method parses the whole XML string into a dom4j tree through root, walks the root's
 * children of one element name in document order, and copies their attributes into the book beans.
 * Nothing is caught, so callers must handle both DocumentException and NumberFormatException.
 */
package com.galveren.ienglish.book.utils;

import com.galveren.ienglish.book.bean.bookinfo.BookInfo;
import com.galveren.ienglish.book.bean.bookinfo.ModuleEntity;
import com.galveren.ienglish.book.bean.bookinfo.PageEntity;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Parses the book's decoded XML files:
 * book.xml {@code <book coverPageTotal><page image/>...</book>},
 * units.xml {@code <units><unit name title startPage endPage/>...</units>},
 * bookExt.xml {@code <bookExt><music file/>...</bookExt>} and a page's
 * {@code <page music><area left top right bottom audio text translate note/>...</page>}.
 * Malformed XML or numbers throw.
 */
public class XmlParser {

    /**
     * Only direct children of the root are returned, and the root's own element name is never
     * checked.
     */
    private static List<Element> children(String xml, String name) throws DocumentException {
        return root(xml).elements(name);
    }

    private static Element root(String xml) throws DocumentException {
        Document doc = DocumentHelper.parseText(xml);
        return doc.getRootElement();
    }

    public static BookInfo getBookXml(String xml) throws DocumentException {
        Element book = root(xml);
        BookInfo info = new BookInfo();
        // An absent coverPageTotal hands parseInt a null and throws NumberFormatException, while
        // absent string attributes elsewhere are stored as null.
        info.setCoverPageTotal(Integer.parseInt(book.attributeValue("coverPageTotal")));
        // Page images keep the order of the page elements, so list index i holds the i-th page
        // element's image.
        for (Element page : (List<Element>) book.elements("page")) {
            info.getPageImages().add(page.attributeValue("image"));
        }
        return info;
    }

    public static List<ModuleEntity> getUnitXml(String xml) throws DocumentException {
        List<ModuleEntity> units = new ArrayList<ModuleEntity>();
        // A file with no unit elements yields an empty list, not an error.
        for (Element unit : children(xml, "unit")) {
            units.add(new ModuleEntity(unit.attributeValue("name"),
                    unit.attributeValue("title"), Integer.parseInt(unit.attributeValue("startPage")),
                    Integer.parseInt(unit.attributeValue("endPage"))));
        }
        return units;
    }

    /** The music files that pages may play. */
    public static List<String> getBookExtXml(String xml) throws DocumentException {
        List<String> music = new ArrayList<String>();
        for (Element item : children(xml, "music")) {
            music.add(item.attributeValue("file"));
        }
        return music;
    }

    public static PageEntity getPageXml(String xml) throws DocumentException {
        Element page = root(xml);
        PageEntity entity = new PageEntity();
        // A page without a music attribute gets null music.
        entity.setMusic(page.attributeValue("music"));
        for (Element e : (List<Element>) page.elements("area")) {
            PageEntity.Area area = new PageEntity.Area();
            // Coordinates are parsed as floats with no range check, so their scale is whatever the
            // file uses; one missing or non-numeric coordinate aborts the whole page.
            area.left = Float.parseFloat(e.attributeValue("left"));
            area.top = Float.parseFloat(e.attributeValue("top"));
            area.right = Float.parseFloat(e.attributeValue("right"));
            area.bottom = Float.parseFloat(e.attributeValue("bottom"));
            area.audio = e.attributeValue("audio");
            area.text = e.attributeValue("text");
            area.translate = e.attributeValue("translate");
            area.note = e.attributeValue("note");
            entity.getAreas().add(area);
        }
        return entity;
    }
}
