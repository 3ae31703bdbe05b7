/*
 * Mutable holder for one download request: module name, book ID, a String-typed HTTP handler,
 * current version, a compel flag and a file type, each set and read through plain accessors with
 * no checks or defaults beyond Java's.
 */
package com.galveren.flippedjxb.sdk.bean;

import com.iss.access.http.HttpHandler;
import com.galveren.flippedjxb.sdk.data.FileType;

public class DownloadParameter {
	
	private String moduleName;
	private String bookID;
	private HttpHandler<String> handler;
	private String currVersion;
	/**
	 * The getter for this flag is named isCompel() and the setter setCompel().
	 */
	private boolean isCompel;
	private FileType fileType;
	
	public boolean isCompel() {
		return isCompel;
	}
	public void setCompel(boolean isCompel) {
		this.isCompel = isCompel;
	}
	public String getModuleName() {
		return moduleName;
	}
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
	public String getBookID() {
		return bookID;
	}
	public void setBookID(String bookID) {
		this.bookID = bookID;
	}
	public HttpHandler<String> getHandler() {
		return handler;
	}
	public void setHandler(HttpHandler<String> handler) {
		this.handler = handler;
	}
	public String getCurrVersion() {
		return currVersion;
	}
	public void setCurrVersion(String currVersion) {
		this.currVersion = currVersion;
	}
	public FileType getFileType() {
		return fileType;
	}
	public void setFileType(FileType fileType) {
		this.fileType = fileType;
	}
	
}
