/*
 * Stand-in for the PDF library's file list adapter base (com.zaltero.uiextensions.controls
 * .filelist): holds the AdapterConfig, the row holder and the icons by file type.
 */
package com.zaltero.uiextensions.controls.filelist;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltero.uiextensions.R;

public abstract class FileListBaseAdapter extends BaseAdapter {
    protected AdapterConfig config;

    protected FileListBaseAdapter(AdapterConfig config) {
        this.config = config;
    }

    /** The views of one row. */
    protected static class ViewHolder {
        View searchLayout;
        TextView searchPath;
        View commonLayout;
        CheckBox checkBox;
        ImageView icon;
        TextView name;
        TextView date;
        TextView size;
        TextView fileCount;
    }

    /** -1 for a PDF, whose rendered first page is its icon; the generic file icon otherwise. */
    protected int getFileIconRes(String path) {
        return (path != null && ThumbnailCache.isPdfFile(path)) ? -1 : R.drawable.fb_file_other;
    }
}
