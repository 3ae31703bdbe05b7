package com.galveren.ienglish.video.model;

import java.io.Serializable;

/**
 * One video of videos.xml with its module. Serializable, since the list travels to
 * WatchVideoActivity as an intent extra. The module's folder under data/ is its alias name when it
 * has one, else its name.
 */
public class BaseVideoItem implements Serializable {

    private int moduleIndex;
    private String moduleName;
    private String moduleAliasName;
    private String moduleTitle;
    private String videoFile;
    private long duration;
    private String videoTitle;

    public void setModuleIndex(int moduleIndex) {
        this.moduleIndex = moduleIndex;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setModuleAliasName(String moduleAliasName) {
        this.moduleAliasName = moduleAliasName;
    }

    public void setModuleTitle(String moduleTitle) {
        this.moduleTitle = moduleTitle;
    }

    public void setVideoFile(String videoFile) {
        this.videoFile = videoFile;
    }

    /** 时长，毫秒 */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    /** Videos of one module share this id, so they share one list header. */
    public int getGroupId() {
        return moduleIndex;
    }

    public String getModuleName() {
        return moduleName;
    }

    /** The module as download and download checks name it. */
    public String getUnitName() {
        return moduleName;
    }

    public String getModuleCode() {
        return moduleName;
    }

    public String getUnitTitle() {
        return moduleTitle;
    }

    public String getFolderName() {
        return moduleAliasName == null || moduleAliasName.length() == 0 ? moduleName : moduleAliasName;
    }

    public String getFileName() {
        return videoFile;
    }

    public String getTitle() {
        return videoTitle;
    }

    public long getDuration() {
        return duration;
    }
}
