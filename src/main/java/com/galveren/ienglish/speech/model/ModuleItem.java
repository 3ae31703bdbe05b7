package com.galveren.ienglish.speech.model;

import java.io.Serializable;

/**
 * One speech part of a unit, from voice.xml: the unit it belongs to (moduleName, its number and
 * title for headers) and the folder of its sentences (voiceName) with a title to show.
 */
public class ModuleItem implements Serializable {

    private String moduleName;
    private String unitName;
    private String unitTitle;
    private String voiceName;
    private String name;
    private boolean downloaded;

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    /** The unit, as downloads name it: the module name. */
    public String getModuleId() {
        return moduleName;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getUnitTitle() {
        return unitTitle;
    }

    public void setUnitTitle(String unitTitle) {
        this.unitTitle = unitTitle;
    }

    public String getVoiceName() {
        return voiceName;
    }

    public void setVoiceName(String voiceName) {
        this.voiceName = voiceName;
    }

    /** The part, as the speech screen opens it: the voice folder. */
    public String getModule() {
        return voiceName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
