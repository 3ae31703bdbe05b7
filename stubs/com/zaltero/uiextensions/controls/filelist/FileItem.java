/*
 * Stand-in for the PDF library's file list row data (com.zaltero.uiextensions.controls.filelist):
 * type is what the row shows (folder, file, search header; see FileListAdapter.getView).
 */
package com.zaltero.uiextensions.controls.filelist;

public class FileItem {
    public int type;
    public String path;
    public String name;
    public String size;
    public String date;
    /** Entries in a folder. */
    public int count;
    public boolean checked;
}
