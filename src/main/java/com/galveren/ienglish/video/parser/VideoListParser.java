/*
 * Turns an encoded video list into a flat list of VideoItem objects. It decodes the text through
 * the SDK's FlippedApi service, parses the result as XML with dom4j, and walks each module and
 * then each video inside it. Every item is tagged with its module's index, name, alias and title.
 * Each call replaces the static list with a new one, so a list returned earlier is not refilled by
 * a later parse. Any exception stops the walk; the error is logged and the videos collected so far
 * are returned.
 */
package com.galveren.ienglish.video.parser;

import android.util.Log;

import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.ienglish.video.model.VideoItem;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 解析视频列表
 */
public class VideoListParser extends BaseParser {

    /** 视频列表文件名 */
    private static String videosFileName = "videos.xml";


    /** 视频列表 */
    private static ArrayList<VideoItem> videos = new ArrayList<VideoItem>();

    public static ArrayList<VideoItem> parseVideos(String videosContent) {
        videos = new ArrayList<VideoItem>();
        try {
            String decodeTxt = SDKClient.getService(FlippedApi.class).decodeText(videosContent);
            Document doc = DocumentHelper.parseText(decodeTxt);
            Element moduleListE = doc.getRootElement().element("moduleList");
            // If the root has no moduleList element, moduleListE is null, and the resulting
            // exception is caught, so the call returns an empty list.
            List<Element> moduleEs = moduleListE.elements("module");
            // Counts module elements in document order, starting at 0, so a video's module index
            // matches the position of its module in the file.
            int moduleIndex = 0;
            for (Element module : moduleEs) {
                if (module != null) {
                    String moduleName = module.elementText("name");
                    String moduleAliasName = module.elementText("aliasName");
                    String moduleTitle = module.elementText("title");
                    // Only the title defaults to an empty string; a missing name or alias stays
                    // null on the item.
                    if (moduleTitle == null) moduleTitle = "";
                    // A module without a videos element contributes no videos.
                    List<Element> videoEs = new ArrayList<Element>();
                    Element videosE = module.element("videos");
                    if (videosE != null) videoEs = videosE.elements("video");

                    for (Element videoE : videoEs) {
                        if (videoE == null) continue;
                        String videoFile = videoE.attributeValue("file");
                        String duration = videoE.attributeValue("duration");
                        String videoTitle = videoE.attributeValue("title");

                        VideoItem videoItem = new VideoItem();
                        videoItem.setModuleIndex(moduleIndex);
                        videoItem.setModuleName(moduleName);
                        videoItem.setModuleAliasName(moduleAliasName);
                        videoItem.setModuleTitle(moduleTitle);
                        videoItem.setVideoFile(videoFile);
                        // The attribute is scaled by 1000, so "90" becomes 90000. A missing or
                        // non-numeric value throws here and ends the parse, keeping only the
                        // videos added before this one.
                        videoItem.setDuration(Long.parseLong(duration) * 1000);
                        videoItem.setVideoTitle(videoTitle);

                        videos.add(videoItem);
                    }
                }
                // 空模块同样占用一个序号
                moduleIndex += 1;
            }
        } catch (Exception e) {
            Log.e("wk", e.toString());
            e.printStackTrace();
        }
        return videos;
    }

}
