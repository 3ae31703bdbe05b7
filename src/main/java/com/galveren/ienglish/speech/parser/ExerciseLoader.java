package com.galveren.ienglish.speech.parser;

import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.utils.FileUtil;
import com.galveren.ienglish.speech.model.VoiceEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Loads one speech part from its two files in the unit (both encoded as the SDK keeps its text
 * files): Vmain.xml names the roles (&lt;main&gt;&lt;role id="1" name="Tom" img="tom.jpg"/&gt;&lt;/main&gt;)
 * and data.xml the sentences in reading order (&lt;data&gt;&lt;item id="1" role="1" mp3="1.mp3"
 * text="Hello!"/&gt;&lt;/data&gt;); a sentence's role may be missing.
 */
public class ExerciseLoader {

    /**
     * @param evalType   1 for sentences, 2 for words: the part's type
     * @param sourcePath where the part's media lie, kept as its source
     * @return the part, or null when a file is missing or can't be read
     */
    public static VoiceEntity load(String bookDownDir, String voiceXmlPath, String dataXmlPath, int evalType, String bookId,
                                   String sourcePath, String voiceName) {
        if (!new File(voiceXmlPath).exists() || !new File(dataXmlPath).exists()) {
            return null;
        }
        try {
            FlippedApi api = SDKClient.getService(FlippedApi.class);
            Document main = DocumentHelper.parseText(api.decodeText(FileUtil.readFile(voiceXmlPath)));
            Document data = DocumentHelper.parseText(api.decodeText(FileUtil.readFile(dataXmlPath)));
            Map<String, VoiceEntity.VoiceRole> roles = new HashMap<String, VoiceEntity.VoiceRole>();
            List<VoiceEntity.VoiceRole> roleList = new ArrayList<VoiceEntity.VoiceRole>();
            for (Element role : (List<Element>) main.getRootElement().elements("role")) {
                VoiceEntity.VoiceRole voiceRole = new VoiceEntity.VoiceRole(Integer.parseInt(role.attributeValue("id")),
                        role.attributeValue("name"), role.attributeValue("img"));
                roles.put(role.attributeValue("id"), voiceRole);
                roleList.add(voiceRole);
            }
            List<VoiceEntity.VoiceItem> items = new ArrayList<VoiceEntity.VoiceItem>();
            for (Element item : (List<Element>) data.getRootElement().elements("item")) {
                VoiceEntity.VoiceRole role = roles.get(item.attributeValue("role"));
                VoiceEntity.VoiceItem voiceItem = new VoiceEntity.VoiceItem(item.attributeValue("id"),
                        role == null ? new VoiceEntity.VoiceRole() : role, item.attributeValue("text"), item.attributeValue("mp3"));
                voiceItem.setPosition(items.size());
                items.add(voiceItem);
            }
            VoiceEntity entity = new VoiceEntity();
            entity.setType(evalType);
            entity.setSrc(sourcePath);
            entity.setRoles(roleList);
            entity.setItems(items);
            return entity;
        } catch (Exception e) {
            Logger.getLogger("[语音评测数据解析异常]").info(bookId + " " + voiceName + ": " + e.getMessage());
            return null;
        }
    }
}
