/*
 * Counts down on a verification-code button. Each tick disables the button and shows the remaining
 * seconds on the pressed background. When the countdown finishes, the text, clickability and
 * normal background are restored.
 */
package com.galveren.flippedjxb.sdk.verify;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.galveren.flippedjxb.sdk.R;

/**
 * 验证码发送倒计时
 * 
 * 
 */
public class VerifyCodeTimer extends CountDownTimer {

	private TextView codeButton;

	/**
	 * 根据毫秒计时的定时器.
	 * 
	 * @param codeButton
	 *            验证码按钮
	 * @param millisInFuture
	 *            总的毫秒数.
	 * @param countDownInterval
	 *            每隔多少毫秒显示一次.
	 */
	public VerifyCodeTimer(TextView codeButton, long millisInFuture,
			long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.codeButton = codeButton;
	}

	@Override
	public void onFinish() {
		codeButton.setText("获取验证码");
		codeButton.setClickable(true);
		codeButton.setBackgroundResource(R.drawable.ienglish_dialog_code_bg_normal);
	}

	@Override
	public void onTick(long millisUntilFinished) {
		codeButton.setClickable(false);
		// Integer division truncates, so 59,400 ms remaining shows 59 seconds.
		codeButton.setText("重新发送(" + millisUntilFinished / 1000 + "秒)");
		codeButton.setBackgroundResource(R.drawable.ienglish_dialog_code_bg_press);
	}
}
