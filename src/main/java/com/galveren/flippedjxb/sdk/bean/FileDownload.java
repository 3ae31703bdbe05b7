/*
 * Plain mutable bean describing one row of a download list: the book, module and file type, its
 * FileState, progress as current of total, a speed string and a message. currentVersion holds the
 * local version of a file awaiting update. No validation is done; callers set and read the fields
 * directly, and the object defines no behaviour of its own.
 */
package com.galveren.flippedjxb.sdk.bean;

import com.galveren.flippedjxb.sdk.data.FileState;
import com.galveren.flippedjxb.sdk.data.FileType;

/**
 * 下载列表的一行：书本、模块、文件类型及其下载状态、进度、速度和出错信息；currentVersion 为待更新文件的本地版本。
 */
public class FileDownload {

    private String bookSN;
    private String moduleName;
    private FileType fileType;
    private FileState fileState;
    /**
     * Expected size. Progress is current over total, so current 512 with total 2048 is one quarter
     * done; a total of 0 means no fraction can be computed.
     */
    private long total;
    private long current;
    private String netspeed;
    /**
     * Text paired with the row's state, such as an error description.
     */
    private String message;
    private String currentVersion;

    public String getBookSN() {
        return bookSN;
    }

    public void setBookSN(String bookSN) {
        this.bookSN = bookSN;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public FileState getFileState() {
        return fileState;
    }

    public void setFileState(FileState fileState) {
        this.fileState = fileState;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getCurrent() {
        return current;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public String getNetspeed() {
        return netspeed;
    }

    public void setNetspeed(String netspeed) {
        this.netspeed = netspeed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }
}
