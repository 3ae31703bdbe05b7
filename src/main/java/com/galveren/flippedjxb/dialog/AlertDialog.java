/*
 * Wraps a Dialog built from a layout. builder must be called before any other method except
 * isShowing, because it creates the views and the Dialog that the setters, show and dismiss use.
 */
package com.galveren.flippedjxb.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galveren.flippedjxb.sdk.R;

/**
 * 提示框：new AlertDialog(context).builder().setMsg(..).setPositiveButton(..).show()。
 * 按钮只在设置后显示；点按钮先执行监听再关闭。
 */
public class AlertDialog {

    private final Context context;
    /**
     * Null until builder runs.
     */
    private Dialog dialog;
    private TextView msgView;
    private Button positiveButton;
    private Button negativeButton;

    public AlertDialog(Context context) {
        this.context = context;
    }

    public AlertDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.ienglish_view_alertdialog, null);
        msgView = (TextView) view.findViewById(R.id.alert_msg);
        positiveButton = (Button) view.findViewById(R.id.alert_btn_pos);
        negativeButton = (Button) view.findViewById(R.id.alert_btn_neg);
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        // Each builder call creates a new view and Dialog, so settings made before it are lost.
        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.setContentView(view);
        return this;
    }

    public AlertDialog setMsg(String msg) {
        msgView.setText(msg);
        return this;
    }

    public AlertDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        bind(positiveButton, text, listener);
        return this;
    }

    public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        bind(negativeButton, text, listener);
        return this;
    }

    private void bind(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // Replaces any earlier listener. With a null listener, the button just closes the dialog.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        // Returns false before builder has run.
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
