/*
 * Database row for one download task: what is being fetched, where it is saved, its FileState
 * number, its length and progress, and the user and book it belongs to. The same object also
 * carries the live request handler, so a running task can be reached through its record.
 */
package com.galveren.flippedjxb.sdk.db;

import com.iss.access.db.annotation.Id;
import com.iss.access.db.annotation.Table;
import com.iss.access.http.HttpHandler;

import java.io.File;

/**
 * 一个下载任务的记录。fileName 为 书本ID%模块名#文件类型，value 为所属应用的 appId；
 * bookId（去掉末两位）与 userId 供按用户清缓存时查找；handler 是进行中的请求，不存库。
 */
@Table(name = "downloadInfo")
public class DownloadInfo {

    /**
     * Primary key, marked for the database library.
     */
    @Id
    private int id;
    private String fileName;
    /** 所属应用的 appId */
    private String value;
    /** 下载时为保存的文件，解压后为解压到的目录 */
    private String fileSavePath;
    /** FileState.value() */
    private int fileState;
    /**
     * Expected length. With progress it gives completion, so progress 300 of length 1200 is 25%.
     */
    private long fileLength;
    private long progress;
    private String bookId;
    private String userId;
    private HttpHandler<File> handler;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public int getFileState() {
        return fileState;
    }

    /**
     * Holds the raw number; convert it with FileState.value() and FileState.valueOf(int), which
     * throws on a number that matches no state.
     */
    public void setFileState(int fileState) {
        this.fileState = fileState;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public HttpHandler<File> getHandler() {
        return handler;
    }

    public void setHandler(HttpHandler<File> handler) {
        this.handler = handler;
    }
}
