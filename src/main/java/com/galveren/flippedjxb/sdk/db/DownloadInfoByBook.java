/*
 * Database row, one per book module, storing which file types that module offers as a
 * comma-separated string, so the modules can be listed without the server.
 */
package com.galveren.flippedjxb.sdk.db;

import com.iss.access.db.annotation.Id;
import com.iss.access.db.annotation.Table;

/**
 * 书本某个模块可用的文件类型（逗号分隔），离线时据此列出模块。
 */
@Table(name = "DownloadInfoByBook")
public class DownloadInfoByBook {

    /**
     * Primary key, marked for the database library.
     */
    @Id
    private int id;
    private String bookID;
    private String moduleName;
    /**
     * Comma-separated type names, for example "audio,pdf"; split on commas and map each part with
     * FileType.stringToFileType, which returns null for unknown names.
     */
    private String fileType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBookID() {
        return bookID;
    }

    public void setBookID(String bookID) {
        this.bookID = bookID;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
