package com.galveren.ienglish.recorde.parser;

import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.ienglish.recorde.bean.UnitItem;
import com.galveren.ienglish.recorde.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 解析磁带列表 tapes.xml：tapes/moduleList/module (name, aliasName, title,
 * audios/audio[@file, @title, @duration 秒])。
 */
public class UnitParser {

    /**
     * The content is decoded with the SDK's decodeText first. Content that doesn't decode or parse
     * gives the tracks read so far, none when nothing was, so the page offers the download.
     */
    public static ArrayList<UnitItem> parse(String content) {
        ArrayList<UnitItem> units = new ArrayList<UnitItem>();
        try {
            Document doc = DocumentHelper.parseText(SDKClient.getService(FlippedApi.class).decodeText(content));
            List<Element> modules = doc.getRootElement().element("moduleList").elements("module");
            for (int i = 0; i < modules.size(); i++) {
                Element module = modules.get(i);
                String title = module.elementText("title");
                Element audios = module.element("audios");
                if (audios == null) {
                    continue;
                }
                for (Element audio : (List<Element>) audios.elements("audio")) {
                    String duration = audio.attributeValue("duration");
                    units.add(new UnitItem(i, module.elementText("name"), module.elementText("aliasName"),
                            title == null ? "" : title, audio.attributeValue("file"), audio.attributeValue("title"),
                            duration == null ? 0 : Long.parseLong(duration) * 1000));
                }
            }
        } catch (Exception e) {
            ErrorLogger.log("tapes.xml: " + e);
        }
        return units;
    }
}
