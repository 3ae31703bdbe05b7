package com.jalrorix.commonlib.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.alibaba.android.arouter.launcher.ARouter;
import com.jalrorix.commonlib.event.ExitEvent;
import com.jalrorix.tools.NoticeHelper;
import com.jalrorix.tools.PermissionUtils;
import com.jalrorix.util.AppHelper;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.http.HttpClientHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Cancellable;
import okhttp3.OkHttpClient;

/**
 * The root of the app's screens: toasts, a progress dialog, question and message dialogs, the
 * share sheet, the QR scanner and the login page. Every screen is on the EventBus while it exists
 * (its own @Subscribe methods included) and closes on an {@link ExitEvent}.
 */
public abstract class AbsFoundationActivity extends AppCompatActivity {

    /** The request code of the share sheet. */
    protected static final int REQUEST_SHARE = 0x5a1;
    /** The request code of the QR scanner. */
    protected static final int REQUEST_SCAN = 0x5a2;

    static final String PATH_SHARE = "/jalrorix/showShare";

    /** Told how a share ended: whether it was done, and on which platform. */
    public interface ShareResultCallback {
        void onShareResult(boolean success, String platform);
    }

    /** Given the scanned code's format (e.g. "QR_CODE") and its text. */
    public interface ScanResultCallback {
        void onResult(String type, String value);
    }

    private ProgressDialog progressDialog;
    private ShareResultCallback shareResultCallback;
    private ScanResultCallback scanResultCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.attach(this);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /** Every screen closes when the app is left. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExitEvent(ExitEvent event) {
        finish();
    }

    public void toast(String text) {
        CommonUtils.showToast(this, text);
    }

    /** The shared HTTP client. */
    protected OkHttpClient getOkHttpClient() {
        return HttpClientHolder.getClient();
    }

    /** Shows a progress dialog with the message, or changes the message of the one shown. */
    public void showProgress(String message) {
        if (isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /** Changes the message of the progress dialog if it is shown. */
    public void updateProgress(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(message);
        }
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Asks a question. The returned Flowable shows the dialog when subscribed and emits true for
     * the positive button, false for the negative one; closing it otherwise emits nothing.
     */
    public Flowable<Boolean> showDialog(final String message, final String positive, final String negative,
                                        final boolean cancelable) {
        return Flowable.create(new FlowableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final FlowableEmitter<Boolean> emitter) {
                final AlertDialog dialog = new AlertDialog.Builder(AbsFoundationActivity.this)
                        .setMessage(message)
                        .setCancelable(cancelable)
                        .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                emitter.onNext(true);
                                emitter.onComplete();
                            }
                        })
                        .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                emitter.onNext(false);
                                emitter.onComplete();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                emitter.onComplete();
                            }
                        })
                        .create();
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }, BackpressureStrategy.BUFFER);
    }

    /** Shows a text under a title. */
    public void showTipsDialog(String title, String content) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(content).setPositiveButton("确定", null).show();
    }

    /** Shows a message. */
    public void showMessageDialog(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("确定", null).show();
    }

    /** Shows an error; with finishOnClose the screen closes with the dialog. */
    public void showErrorDialog(String message, final boolean finishOnClose) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishOnClose) {
                            finish();
                        }
                    }
                })
                .show();
    }

    /** Shows an error that can't be cancelled; its button tells the listener. */
    public void showErrorDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", listener)
                .show();
    }

    /** Makes the status bar's icons dark, for a light status bar, or light again. */
    public void setDarkStatusIcon(boolean dark) {
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            flags = dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }

    /** Opens the login page. */
    public void login() {
        NoticeHelper.openLogin();
    }

    /** Opens a web page. */
    public void openView(String url) {
        NoticeHelper.openUrl(url);
    }

    /**
     * Opens the share sheet for a web page. With a type the page goes straight to that platform
     * (the sheet's types), else the user picks one. The callback, if any, hears the outcome.
     */
    public void showShare(String type, String imageUrl, String webpageUrl, String title, String titleFriend,
                          String content, ShareResultCallback callback) {
        shareResultCallback = callback;
        ARouter.getInstance().build(PATH_SHARE)
                .withString("share_type", type)
                .withString("share_imgUrl", imageUrl)
                .withString("share_webpageUrl", webpageUrl)
                .withString("share_title", title)
                .withString("share_titleFriend", titleFriend)
                .withString("share_content", content)
                .navigation(this, REQUEST_SHARE);
    }

    /** Opens the share sheet for an image file. */
    public void showShareImage(File imageFile) {
        shareResultCallback = null;
        ARouter.getInstance().build(PATH_SHARE)
                .withBoolean("shareImage", true)
                .withString("shareImageFile", imageFile.getAbsolutePath())
                .navigation(this, REQUEST_SHARE);
    }

    /** Opens the QR scanner (asking for the camera first); the callback gets what it read. */
    public void onStartScanner(ScanResultCallback callback) {
        scanResultCallback = callback;
        final Activity activity = this;
        PermissionUtils.requestPermissions(this, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                startActivityForResult(new Intent(activity, ScannerActivity.class), REQUEST_SCAN);
            }
        }, Manifest.permission.CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SHARE) {
            ShareResultCallback callback = shareResultCallback;
            shareResultCallback = null;
            if (callback != null) {
                boolean success = resultCode == RESULT_OK && data != null && data.getBooleanExtra("success", false);
                callback.onShareResult(success, data == null ? null : data.getStringExtra("type"));
            }
        } else if (requestCode == REQUEST_SCAN) {
            ScanResultCallback callback = scanResultCallback;
            scanResultCallback = null;
            if (callback != null && resultCode == RESULT_OK && data != null) {
                callback.onResult(data.getStringExtra("result_format"), data.getStringExtra("result"));
            }
        }
    }
}
