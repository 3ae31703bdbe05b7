/*
 * Holds one sentence's scores (overall, integrity, fluency, rhythm), its word results, a position,
 * the audio path and upload file, a mode flag and an engine name, behind plain getters and
 * setters. No setter checks or copies what it is given, so callers and this bean share the same
 * list and File objects.
 */
package com.example.evaluation.model;

import java.io.File;
import java.util.List;

public class SentenceBean {

    /**
     * Int fields start at 0, so a score that was never set reads as 0 rather than as missing.
     */
    private int overall;
    private int integrity;
    private int fluency;
    private int rhythm;
    /**
     * Null until setWords runs; getWords hands back the stored list itself, so changes made
     * through it show up here.
     */
    private List<WordBean> words;
    private int position;

    /**
     * Only the reference is stored; the file is neither opened nor checked here.
     */
    private File uploadFile;
    /**
     * Starts false until setExpertMode is called.
     */
    private boolean expertMode;
    private String engine_used;

    public int getOverall() {
        return overall;
    }

    public void setOverall(int overall) {
        this.overall = overall;
    }

    /**
     * Null until setMp3Path is called, like the other object fields.
     */
    private String mp3Path;


    public String getMp3Path() {
        return mp3Path;
    }

    public void setMp3Path(String mp3Path) {
        this.mp3Path = mp3Path;
    }

    public int getFluency() {
        return fluency;
    }

    public void setFluency(int fluency) {
        this.fluency = fluency;
    }

    public int getIntegrity() {
        return integrity;
    }

    public void setIntegrity(int integrity) {
        this.integrity = integrity;
    }

    public int getRhythm() {
        return rhythm;
    }

    public void setRhythm(int rhythm) {
        this.rhythm = rhythm;
    }

    public List<WordBean> getWords() {
        return words;
    }

    public void setWords(List<WordBean> words) {
        this.words = words;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public boolean isExpertMode() {
        return expertMode;
    }

    public void setExpertMode(boolean expertMode) {
        this.expertMode = expertMode;
    }

    public File getUploadFile() {
        return uploadFile;
    }

    public void setUploadFile(File uploadFile) {
        this.uploadFile = uploadFile;
    }

    public String getEngine_used() {
        return engine_used;
    }

    public void setEngine_used(String engine_used) {
        this.engine_used = engine_used;
    }
}
