package com.galveren.ienglish.recorde.bean;

/**
 * One track of tapes.xml. Tracks of one module share its group id and so one list header; the
 * module's folder under data/ is its alias name when it has one, else its name.
 */
public class UnitItem {

    private int groupId;
    private String moduleName;
    private String aliasName;
    private String moduleTitle;
    private String audioName;
    private String title;
    /** 时长，毫秒 */
    private long duration;

    public UnitItem(int groupId, String moduleName, String aliasName, String moduleTitle, String audioName, String title, long duration) {
        this.groupId = groupId;
        this.moduleName = moduleName;
        this.aliasName = aliasName;
        this.moduleTitle = moduleTitle;
        this.audioName = audioName;
        this.title = title;
        this.duration = duration;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getFolderName() {
        return aliasName == null || aliasName.length() == 0 ? moduleName : aliasName;
    }

    public String getModuleTitle() {
        return moduleTitle;
    }

    public String getAudioName() {
        return audioName;
    }

    public String getTitle() {
        return title;
    }

    public long getDuration() {
        return duration;
    }
}
