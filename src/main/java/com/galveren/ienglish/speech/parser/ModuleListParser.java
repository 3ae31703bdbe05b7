package com.galveren.ienglish.speech.parser;

import android.util.Log;

import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.ienglish.speech.model.AudioInfo;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Parses the book's video list (videos.xml, encoded as the SDK keeps its text files):
 * moduleList/module with name, title and videos/video (file, title, duration in seconds). Each
 * video becomes an AudioInfo: index is the module's place, label and title the module name,
 * description the module title, audio url the video title, file path the video file.
 */
public class ModuleListParser {

    /** @return the videos in order; empty when the text can't be read */
    public static ArrayList<AudioInfo> parse(String content) {
        ArrayList<AudioInfo> videos = new ArrayList<AudioInfo>();
        try {
            Document doc = DocumentHelper.parseText(SDKClient.getService(FlippedApi.class).decodeText(content));
            List<Element> modules = doc.getRootElement().element("moduleList").elements("module");
            for (int index = 0; index < modules.size(); index++) {
                Element module = modules.get(index);
                Element list = module.element("videos");
                if (list == null) {
                    continue;
                }
                for (Element video : (List<Element>) list.elements("video")) {
                    AudioInfo item = new AudioInfo();
                    item.setIndex(index);
                    item.setLabel(module.elementText("name"));
                    item.setTitle(module.elementText("name"));
                    item.setDescription(module.elementText("title") == null ? "" : module.elementText("title"));
                    item.setAudioUrl(video.attributeValue("title"));
                    item.setFilePath(video.attributeValue("file"));
                    item.setDuration(Long.parseLong(video.attributeValue("duration", "0")) * 1000);
                    videos.add(item);
                }
            }
        } catch (Exception e) {
            Log.e("ModuleListParser", String.valueOf(e));
        }
        return videos;
    }
}
