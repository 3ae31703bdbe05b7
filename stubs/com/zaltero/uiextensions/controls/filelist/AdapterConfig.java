/*
 * Stand-in for the PDF library's file list settings (com.zaltero.uiextensions.controls.filelist):
 * the rows, the edit state, and the owner's answers to check box taps and thumbnail updates.
 */
package com.zaltero.uiextensions.controls.filelist;

import android.content.Context;

import java.util.List;

public abstract class AdapterConfig {
    private final Context context;
    private final List<?> items;
    private boolean editState;

    public AdapterConfig(Context context, List<?> items) {
        this.context = context;
        this.items = items;
    }

    public Context getContext() {
        return context;
    }

    public List<?> getItems() {
        return items;
    }

    public boolean isEditState() {
        return editState;
    }

    public void setEditState(boolean editState) {
        this.editState = editState;
    }

    /** Whether the row may take the new check state (the owner updates item.checked). */
    public abstract boolean onCheckChange(boolean checked, int position, FileItem item);

    /** The thumbnail of path is ready: its row should be shown again. */
    public abstract void onItemUpdated(String path);
}
