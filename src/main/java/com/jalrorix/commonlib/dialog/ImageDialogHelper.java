/*
 * Shows a modal dialog built from the dialog_with_image layout. It fills in a head image, title,
 * text, content image and either one button or a pair of buttons, and hides whatever was not
 * supplied. showImageDialog creates a JalrorixNiceDialog, and the views are bound in its
 * convertView callback once the dialog inflates the layout. Each button click runs the button's
 * own listener, then the shared listener, then dismisses the dialog; the close icon skips the
 * first step.
 */
package com.jalrorix.commonlib.dialog;

import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalrorix.commonlib.R;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewConvertListener;
import com.othershe.nicedialog.ViewHolder;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * 带图片的提示框
 */

public class ImageDialogHelper {
    /**
     * Text and click action for one dialog button; its listener is called before the shared
     * listener and before the dialog closes.
     */
    public static class DialogButton {
        public String text;
        public View.OnClickListener clickListener;
    }

    /**
     * 显示提示框
     * @param activity
     * @param headImage 头部图片
     * @param title 标题
     * @param content 内容
     * @param contentImage 内容图片
     * @param listener 所有按钮点击之后回调，在dialog.dismiss()之前，可以根据此回调，设置dialog的结果，比如是否点击了确定按钮
     */
    public static void showImageDialog(final AppCompatActivity activity, final Object headImage,
                                       final String title, final String content, final Object contentImage,
                                       final DialogButton singleButton, final DialogButton firstButton, final DialogButton secondButton,
                                       final View.OnClickListener listener) {
        // convertView runs when the dialog builds its view, so the captured arguments are read
        // then, not at call time. Touching outside does not cancel the dialog
        // (setOutCancel(false)), so the buttons or the close icon are how it is closed.
        JalrorixNiceDialog.init().setLayoutId(R.layout.dialog_with_image).setConvertListener(new ViewConvertListener() {
            @Override
            public void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                ImageView headView = (ImageView) holder.getView(R.id.iv_head);
                TextView titleView = (TextView) holder.getView(R.id.tv_title);
                TextView contentView = (TextView) holder.getView(R.id.tv_content);
                ImageView contentImageView = (ImageView) holder.getView(R.id.iv_content);
                Button singleButtonView = (Button) holder.getView(R.id.button);
                ConstraintLayout buttonLayout = (ConstraintLayout) holder.getView(R.id.cs_button);
                Button firstButtonView = (Button) holder.getView(R.id.button1);
                Button secondButtonView = (Button) holder.getView(R.id.button2);
                ImageView closeView = (ImageView) holder.getView(R.id.iv_close);
                // With no head image the bundled top icon is shown instead, so the head slot is
                // never empty; a non-null value is handed straight to Glide.
                if (headImage != null) {
                    Glide.with(activity).load(headImage).into(headView);
                } else {
                    headView.setImageResource(R.drawable.dialog_icon_top);
                }
                // TextUtils.isEmpty treats null and "" alike, so both hide the title rather than
                // leave a blank line; content below follows the same rule.
                if (!TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                } else {
                    titleView.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(content)) {
                    contentView.setText(content);
                } else {
                    contentView.setVisibility(View.GONE);
                }
                // Unlike the head image, a missing content image collapses its view with no
                // fallback.
                if(contentImage != null) {
                    Glide.with(activity).load(contentImage).into(contentImageView);
                } else {
                    contentImageView.setVisibility(View.GONE);
                }
                // Button mode comes from which arguments are set. singleButton alone shows one
                // button. firstButton and secondButton both set shows the pair and hides the
                // single button, even if singleButton was given. If only one of the pair is set,
                // the pair row is hidden. With all three null only the close icon remains.
                if (singleButton != null){
                    buttonLayout.setVisibility(View.GONE);
                    singleButtonView.setText(singleButton.text);
                    singleButtonView.setOnClickListener(new View.OnClickListener() {
                        @SensorsDataInstrumented
                        @Override
                        public void onClick(View v) {
                            // The button's own action runs first, so the shared listener can see
                            // its effect, and both run before dismissal, letting the caller record
                            // a result.
                            singleButton.clickListener.onClick(v);
                            if (listener != null) {
                                listener.onClick(v);
                            }
                            // dismissAllowingStateLoss does not throw when the click lands after
                            // the activity has saved its state.
                            dialog.dismissAllowingStateLoss();
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                } else {
                    singleButtonView.setVisibility(View.GONE);
                }
                // Both of the pair must be non-null; a lone firstButton or secondButton is
                // ignored.
                if (firstButton != null && secondButton != null) {
                    singleButtonView.setVisibility(View.GONE);
                    firstButtonView.setText(firstButton.text);
                    firstButtonView.setOnClickListener(new View.OnClickListener() {
                        @SensorsDataInstrumented
                        @Override
                        public void onClick(View v) {
                            firstButton.clickListener.onClick(v);
                            if (listener != null) {
                                listener.onClick(v);
                            }
                            dialog.dismissAllowingStateLoss();
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                    secondButtonView.setText(secondButton.text);
                    secondButtonView.setOnClickListener(new View.OnClickListener() {
                        @SensorsDataInstrumented
                        @Override
                        public void onClick(View v) {
                            secondButton.clickListener.onClick(v);
                            if (listener != null) {
                                listener.onClick(v);
                            }
                            dialog.dismissAllowingStateLoss();
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                } else {
                    buttonLayout.setVisibility(View.GONE);
                }
                // The close icon has no action of its own. It only calls the shared listener,
                // passing its own view so the caller can tell it apart from the buttons, then
                // dismisses.
                closeView.setOnClickListener(new View.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClick(v);
                        }
                        dialog.dismissAllowingStateLoss();
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            }
        }).setOutCancel(false)
                .setWidth(290)
                .setAnimStyle(R.style.DialogEnterExitAnimation)
                .show(activity.getSupportFragmentManager());
    }
}
