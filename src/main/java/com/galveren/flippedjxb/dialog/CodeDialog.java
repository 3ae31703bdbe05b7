/*
 * The views are set up in onCreate, and every press goes through one onClick that reads the
 * trimmed mobile number and dispatches by view id. The listener from setListener must be set
 * before any press.
 */
package com.galveren.flippedjxb.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galveren.flippedjxb.sdk.R;
import com.galveren.flippedjxb.sdk.verify.VerifyCodeTimer;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;

/**
 * 手机号验证码绑定框：填手机号获取验证码（60 秒后可重发），再填验证码确定。
 */
public class CodeDialog extends Dialog implements View.OnClickListener {

    /**
     * 60,000 ms in total, passed to the timer with a step of 1000 ms.
     */
    private static final long RESEND_INTERVAL = 60 * 1000;

    private OnClickListener listener;
    private EditText mobileView;
    private EditText codeView;
    private TextView sendView;

    public CodeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ienglish_dialog_code);
        // Back can't close the dialog; only the cancel button does.
        setCancelable(false);
        mobileView = (EditText) findViewById(R.id.dialog_code_mobile);
        codeView = (EditText) findViewById(R.id.dialog_code_code);
        sendView = (TextView) findViewById(R.id.dialog_code_send);
        sendView.setOnClickListener(this);
        findViewById(R.id.dialog_code_ok).setOnClickListener(this);
        findViewById(R.id.dialog_code_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Read on every press, including confirm and cancel.
        String mobile = mobileView.getText().toString().trim();
        if (v.getId() == R.id.dialog_code_send) {
            // With an empty number, a toast is shown and neither the timer nor the listener runs.
            if (TextUtils.isEmpty(mobile)) {
                FlippedjxbUtils.showToast(getContext(), "请输入手机号", 0);
                return;
            }
            // The countdown starts before the listener is asked for a code.
            new VerifyCodeTimer(sendView, RESEND_INTERVAL, 1000).start();
            listener.onClick(mobile);
        } else if (v.getId() == R.id.dialog_code_ok) {
            // Confirm doesn't check either field, so empty values are passed on.
            listener.onPostive(codeView.getText().toString().trim(), mobile);
        } else {
            // Any other id reaches this branch; only the cancel button does here. The dialog
            // closes before the listener is told.
            dismiss();
            listener.onCancle();
        }
    }

    public interface OnClickListener {
        /**
         * 获取验证码。
         */
        void onClick(String mobile);

        /**
         * 确定绑定。
         */
        void onPostive(String code, String mobile);

        /**
         * Called after the dialog has been dismissed.
         */
        void onCancle();
    }
}
