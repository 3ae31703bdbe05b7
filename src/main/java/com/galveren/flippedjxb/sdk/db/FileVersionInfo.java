/*
 * Database row recording that one module file of a book has a newer version on the server,
 * identified by book, module and file type.
 */
package com.galveren.flippedjxb.sdk.db;

import com.iss.access.db.annotation.Id;
import com.iss.access.db.annotation.Table;

/**
 * 待更新的模块文件：version 为本地版本，服务器有更高版本。
 */
@Table(name = "fileVersionInfo")
public class FileVersionInfo {

    /**
     * Primary key, marked for the database library.
     */
    @Id
    private int id;
    private String bookID;
    private String moduleName;
    private String fileType;
    /**
     * The local version, not the server's, so it must be compared against the server version to
     * decide whether the row still applies.
     */
    private String version;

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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
