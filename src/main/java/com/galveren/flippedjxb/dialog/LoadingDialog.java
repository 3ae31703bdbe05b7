/*
 * A dialog with the loading layout and AlertDialogStyle. Taps outside don't close it, though back
 * still can.
 */
package com.galveren.flippedjxb.dialog;

import android.app.Dialog;
import android.content.Context;

import com.galveren.flippedjxb.sdk.R;

/**
 * 加载中提示。
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.AlertDialogStyle);
        setContentView(R.layout.ienglish_dialog_loading);
        setCanceledOnTouchOutside(false);
    }
}
