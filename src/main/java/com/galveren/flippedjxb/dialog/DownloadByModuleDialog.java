/*
 * The caller sets the listener and the row position before showing the dialog. A pick closes it
 * and reports the type together with that position.
 */
package com.galveren.flippedjxb.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.galveren.flippedjxb.sdk.R;

/**
 * 下载列表长按菜单：重新下载（类型 0）或删除（类型 1）所按的一行。
 */
public class DownloadByModuleDialog extends Dialog implements View.OnClickListener {

    private DownloadByModuleDialogListener listener;
    /**
     * Stays 0 if setPosition is never called, and it isn't checked.
     */
    private int position;

    public DownloadByModuleDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setListener(DownloadByModuleDialogListener listener) {
        this.listener = listener;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ienglish_dialog_downloadbymodule);
        findViewById(R.id.dialog_module_redownload).setOnClickListener(this);
        findViewById(R.id.dialog_module_delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog closes before the listener runs.
        dismiss();
        // Any view other than redownload reports 1. Only the two menu views use this listener.
        listener.onUserType(v.getId() == R.id.dialog_module_redownload ? 0 : 1, position);
    }

    public interface DownloadByModuleDialogListener {
        void onUserType(int type, int position);
    }
}
