/*
 * Shows an update prompt built from the stored SysConfig and runs the update from download to
 * install. onCreate loads update_info (finishing when there is none), clears any pending reminder
 * alarm and update notification, and with the skip_show_dialog extra starts the update at once.
 * startUpdate installs a file already present at getDownloadFile's path; otherwise it checks the
 * network, and dispatchUpdate then picks a foreground download with a progress dialog or a
 * background download in MainService. installUpdate either installs the full APK or checks the
 * patch's md5 and builds a new APK off the main thread, sending failures to showRetryDialog.
 * useDiffUpdate is shared state: once cleared, the size, URL and download path all switch to the
 * full package.
 */
package com.valletix.jalrorix.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.valletix.jalrorix.R;
import com.valletix.jalrorix.model.SysConfig;
import com.valletix.jalrorix.receiver.MainService;
import com.valletix.jalrorix.utils.AppUtils;
import com.valletix.jalrorix.utils.PatchUtils;
import com.jalrorix.commonlib.activity.AbsFoundationActivity;
import com.jalrorix.commonlib.event.ExitEvent;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.FileNameUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.NetworkUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;

public class UpdateDialogActivity extends AbsFoundationActivity {

    @BindView(R.id.update_layout)
    View layout;
    @BindView(R.id.update_log)
    TextView logView;
    @BindView(R.id.update_btn)
    TextView btn;

    private SysConfig updateData;

    private boolean useDiffUpdate = true;

    private ProgressBar progressBar;

    private TextView progressText;

    private AlertDialog progressDialog;

    private int lastProgress = -1;

    private AsyncTask downloadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // KitKat only gets the translucent status flag; Lollipop and later draw the layout behind
        // the status bar and make the bar transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        Intent intent = getIntent();
        // Read here but acted on only after loadUpdateInfo has decided whether there is anything
        // to update.
        boolean skipDialog = intent.getBooleanExtra("skip_show_dialog", false);

        setContentView(R.layout.activity_update_dialog);
        ButterKnife.bind(this);

        loadUpdateInfo();

        // loadUpdateInfo calls finish() when there is no update, so the isFinishing check keeps
        // updateNow from running with a null or empty updateData.
        if (skipDialog && !isFinishing()) {
            updateNow();
        }
        // Runs even when the activity is finishing, so opening this screen always clears a pending
        // reminder and its notification.
        cancelUpdateAlarm();
        MainService.cancelUpdateNotification(this);
    }

    /**
     * Left empty so the back key cannot dismiss the prompt; the user must pick one of the buttons.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * The displayed size follows isDiffUpdate, so it shows the patch size when a diff_url is
     * present and the full size otherwise; the label on btn depends on force_update.
     */
    private void loadUpdateInfo() {
        updateData = SysConfigTask.readSysConfig(this);
        if (updateData != null && updateData.update_info != null && updateData.update_info.has_update) {
            String log = "<b>版本：</b>" + updateData.update_info.version
                    + "<br><b>大小：</b>" + CommonUtils.formatSize(getUpdateSize())
                    + "<br><b>更新日志：</b><br>" + updateData.update_info.log;
            logView.setText(Html.fromHtml(log));
            btn.setText(updateData.update_info.force_update ? "退出" : "稍后提醒");
        } else {
            finish();
        }
    }

    /**
     * Uses the same action and request code 0 as scheduleRemind, so this PendingIntent matches the
     * one the alarm was set with and cancel removes it.
     */
    private void cancelUpdateAlarm() {
        Intent intent = new Intent("com.valletix.jalrorix.ACTION_SHOW_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    // Shows the update prompt again after a delay
    private void scheduleRemind() {
        Intent intent = new Intent("com.valletix.jalrorix.ACTION_SHOW_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Delay is 5 × 60 = 300 seconds in dev mode and 30 × 60 = 1800 seconds otherwise.
        calendar.add(Calendar.SECOND, CommonUtils.isDevMode(this) ? 5 * 60 : 30 * 60);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC does not wake the device, so a reminder that falls due during sleep is delivered on
        // the next wake.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }

    @OnClick(R.id.update_btn2)
    public void updateNow() {
        // Hides the prompt so only the network, progress or retry dialogs remain visible.
        layout.setVisibility(View.GONE);
        startUpdate();
    }

    @OnClick(R.id.update_btn3)
    public void openMarket() {
        CommonUtils.openAppMarket(this);
        finish();
    }

    @OnClick(R.id.update_btn)
    public void updateLatter() {
        layout.setVisibility(View.GONE);
        // For a forced update there is no reminder; cancelUpdate posts an ExitEvent. Otherwise the
        // reminder is scheduled before the activity finishes.
        if (updateData.update_info.force_update) {
            cancelUpdate();
        } else {
            scheduleRemind();
            cancelUpdate();
        }
    }

    /**
     * Size, URL and download path all go through isDiffUpdate, so they always describe the same
     * package.
     */
    private long getUpdateSize() {
        return isDiffUpdate() ? updateData.update_info.diff_size : updateData.update_info.size;
    }

    private String getUpdateUrl() {
        return isDiffUpdate() ? updateData.update_info.diff_url : updateData.update_info.url;
    }

    // A patch is used only when offered and not turned off after a failed patch
    private boolean isDiffUpdate() {
        return useDiffUpdate && !TextUtils.isEmpty(updateData.update_info.diff_url);
    }

    private void installUpdate() {
        // The path comes from the URL, so in diff mode this file is the downloaded patch rather
        // than an installable APK.
        final File apkFile = getDownloadFile(getUpdateUrl());
        if (isDiffUpdate()) {
            Flowable.fromCallable(new Callable<File>() {
                @Override
                public File call() throws Exception {
                    // The md5 is checked against the downloaded patch before patching; a mismatch
                    // returns null, which onNext turns into the retry dialog.
                    if (verifyMd5(apkFile, updateData.update_info.md5)) {
                        return patchApk(apkFile);
                    } else {
                        return null;
                    }
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(new io.reactivex.subscribers.DisposableSubscriber<File>() {
                @Override
                public void onNext(File file) {
                    if (file != null) {
                        CommonUtils.installApk(UpdateDialogActivity.this, file);
                        finish();
                    } else {
                        showRetryDialog();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    showRetryDialog();
                }

                @Override
                public void onComplete() {

                }
            });
        } else {
            CommonUtils.installApk(this, apkFile);
            finish();
        }
    }

    /**
     * Non-cancelable, so the user must retry the patch, cancel, or fall back to the full package.
     */
    private void showRetryDialog() {
        new AlertDialog.Builder(this).setMessage("增量更新失败，是否重试？")
                .setCancelable(false)
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the cached patch first; otherwise startUpdate would find the
                        // same file and try to install it again without downloading.
                        getDownloadFile(getUpdateUrl()).delete();
                        startUpdate();
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(DialogInterface dialog, int which) {
                cancelUpdate();
                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
            }
        }).setNeutralButton("完整更新", new DialogInterface.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the flag makes getUpdateUrl return the full URL, which maps to a
                // different file, so startUpdate downloads or installs the full APK.
                useDiffUpdate = false;
                startUpdate();
                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
            }
        }).create().show();
    }

    // Builds the new APK from the installed one and the downloaded patch
    private File patchApk(File file) {
        // This path is the downloaded patch; the installed APK used as the base comes from
        // appInfo.sourceDir below.
        String oldApk = file.getAbsolutePath();
        // The output sits next to the patch and is named after the version, so repeated attempts
        // for one version write to the same file.
        File newApkFile = new File(file.getParentFile(), "jalrorix_new_" + updateData.update_info.version + ".apk");
        String newApk = newApkFile.getAbsolutePath();
        PackageManager pm = getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), 0);
            if (appInfo != null) {
                int result = PatchUtils.applyPatch(appInfo.sourceDir, oldApk, newApk);
                // Success needs both a return code of 1 and an existing output file; anything
                // else, or an exception, yields null, which installUpdate treats as failure.
                return (result == 1 && newApkFile.exists()) ? newApkFile : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean verifyMd5(File file, String target) {
        String fileMd5 = FileNameUtils.fileMd5(file);
        Logger2.debug("md5: " + target + ", fileMd5:" + fileMd5);
        // An exact, case-sensitive string comparison, so target must use the same hex format as
        // FileNameUtils.fileMd5.
        return fileMd5.equals(target);
    }

    private void startUpdate() {
        // An existing file at the derived path is installed without being downloaded again.
        if (getDownloadFile(getUpdateUrl()).exists()) {
            installUpdate();
        } else {
            // With no network, retrying re-runs the whole check; on a non-WiFi connection the user
            // must confirm before dispatchUpdate starts downloading.
            if (!NetworkUtils.isNetworkAvailable(this)) {
                showDialog("当前无网络，请检查网络连接！", "重试", "取消", false)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                                if (aBoolean) {
                                    startUpdate();
                                } else {
                                    cancelUpdate();
                                }
                            }
                        });
            } else if (!NetworkUtils.isWifiConnected(this)) {
                showDialog("当前非WIFI网络，下载将消耗流量，请确认是否继续下载？", "下载", "退出", false)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                                if (aBoolean) {
                                    dispatchUpdate();
                                } else {
                                    cancelUpdate();
                                }
                            }
                        });
            } else {
                dispatchUpdate();
            }
        }
    }

    private void cancelUpdate() {
        // Cancels the in-flight foreground download, if any, with interruption allowed.
        if (downloadTask != null && !downloadTask.isCancelled()) {
            downloadTask.cancel(true);
        }
        // A forced update cannot be skipped, so declining it posts an ExitEvent; the activity
        // finishes in every case.
        if (updateData.update_info.force_update) {
            EventBus.getDefault().post(new ExitEvent());
        }
        finish();
    }

    // A forced update downloads here with a progress dialog, otherwise in the service
    private void dispatchUpdate() {
        if (updateData.update_info.force_update) {
            downloadWithProgress();
        } else {
            startBackgroundDownload();
        }
    }

    /**
     * Files live in the public Downloads directory under the md5 of the URL plus .apk, so one URL
     * always maps to one file; the background download writes to this same path, which lets a
     * later startUpdate find and install it.
     */
    public static File getDownloadFile(String url) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FileNameUtils.md5(url) + ".apk");
    }

    private void startBackgroundDownload() {
        File file = getDownloadFile(getUpdateUrl());
        String target = file.getAbsolutePath();
        // The activity finishes right after handing the URL and target path to MainService.
        MainService.startBgDownload(this, getUpdateUrl(), target);
        finish();
    }

    private void downloadWithProgress() {
        showProgressDialog();
        File file = getDownloadFile(getUpdateUrl());
        String target = file.getAbsolutePath();
        // The returned task is kept in downloadTask so cancelUpdate and the dialog's cancel button
        // can stop it; the listener is built with the application context.
        downloadTask = AppUtils.downloadFile(getApplicationContext(), getUpdateUrl(), target, new AppUtils.DownloadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(long downloadSize, long totalSize) {
                // Callbacks are ignored once the activity is finishing, so no dialog or view is
                // touched after it closes.
                if (!isFinishing()) {
                    updateProgress(downloadSize, totalSize);
                }
            }

            @Override
            public void onResult(boolean success) {
                if (!isFinishing()) {
                    dismissProgressDialog();
                    if (success) {
                        // A successful download goes straight to installUpdate, which checks and
                        // patches in diff mode.
                        installUpdate();
                    } else {
                        String msg = "下载出错";
                        showDialog(msg, "重试", "取消", false)
                                .subscribe(new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean aBoolean) throws Exception {
                                        if (aBoolean) {
                                            startUpdate();
                                        } else {
                                            cancelUpdate();
                                        }
                                    }
                                });
                    }
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * The dialog is non-cancelable; its only button cancels the download and, through
     * cancelUpdate, exits on a forced update.
     */
    private void showProgressDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_progress_dialog, null);
        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        progressText = (TextView) view.findViewById(android.R.id.text2);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressDialog = new AlertDialog.Builder(this)
                .setTitle("正在下载新版本")
                .setView(view)
                .setCancelable(false)
                .setNegativeButton("取消并退出", new DialogInterface.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cancelUpdate();
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                    }
                }).create();
        progressDialog.show();
    }

    private void updateProgress(long downloadSize, long totalSize) {
        // Multiplies in long before dividing and casting, e.g. 3,000,000 of 12,000,000 bytes gives
        // 300,000,000 / 12,000,000 = 25; a totalSize of 0 gives 0.
        int progress = totalSize == 0 ? 0 : (int) (100 * downloadSize / totalSize);
        // Values outside 0..100 are dropped, and the views are redrawn only when the percent
        // changes; lastProgress starts at -1, so the first 0% still shows.
        if (progress >= 0 && progress <= 100 && lastProgress != progress) {
            lastProgress = progress;
            if (progressBar != null) {
                progressBar.setProgress(lastProgress);
            }
            if (progressText != null) {
                String text = lastProgress + "%(" + CommonUtils.formatSize(downloadSize) + "/" + CommonUtils.formatSize(totalSize) + ")";
                progressText.setText(text);
            }
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) progressDialog.dismiss();
    }

}
