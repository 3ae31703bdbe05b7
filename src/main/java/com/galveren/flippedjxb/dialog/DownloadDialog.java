/*
 * A modal Android dialog that downloads and unpacks the files for a book, or for one unit of it,
 * and shows their progress. onCreate builds a queue of file types in needToDownload, either
 * directly or from module permissions that arrive through onUseModuleString. startDownload handles
 * the head of that queue, and the listener's onUnzipSuccess removes it and starts the next. The
 * dialog dismisses itself when the queue is empty. One button both pauses and resumes, and its
 * current text decides which it does. The setters must be called before show(), because onCreate
 * reads moduleName, bookSN and dialogTitle.
 */
package com.galveren.flippedjxb.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galveren.flippedjxb.sdk.Listener.DownloadSingleFileListener;
import com.galveren.flippedjxb.sdk.Listener.UseModuleListener;
import com.galveren.flippedjxb.sdk.Listener.UserListener;
import com.galveren.flippedjxb.sdk.R;
import com.galveren.flippedjxb.sdk.delete.BookAuthManager;
import com.galveren.flippedjxb.sdk.delete.SdkConfig;
import com.galveren.flippedjxb.sdk.delete.UserManager;
import com.galveren.flippedjxb.sdk.data.FileType;
import com.galveren.flippedjxb.sdk.data.FlippedjxbFile;
import com.galveren.flippedjxb.sdk.service.SystemService;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;
import com.galveren.flippedjxb.utils.NetUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * 下载弹框
 */
public class DownloadDialog extends Dialog implements View.OnClickListener, UseModuleListener {

    private boolean isNetWorkInvalid;
    private String bookSN;
    private String moduleName;
    private FlippedjxbFile flippedjxbFile;
    private ProgressBar progressBar;
    private Button buttonStop;
    private Button buttonCancle;
    private TextView downloadState;
    private TextView downloadSpeed;
    private TextView downloadLable;
    private TextView downloadClose;
    private Context context;
    /**
     * Formats megabyte values with two decimals, so 1572864 bytes becomes "1.50".
     */
    private DecimalFormat df2 = new DecimalFormat("###0.00");
    private String dialogTitle = "";
    private OnDownloadListener listener;
    /**
     * Comma-separated file types taken from the module permissions. It stays null until
     * onUseModuleString runs, and the resume path uses that to decide whether to fetch the
     * permissions again.
     */
    private String fileType[];
    /**
     * Queue of file types still to download. Index 0 is always the file currently in progress.
     */
    private ArrayList<String> needToDownload = new ArrayList<String>();
    /**
     * Queue length when the permissions arrived, used for the "(n/total)" label. It stays 0 on the
     * path where no module name is set.
     */
    private int total;

    public DownloadDialog(Context context) {
        super(context);
        this.context = context;
    }

    public DownloadDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    /**
     * 设置单元名称
     *
     * @param moduleName
     */
    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * 设置书籍id
     *
     * @param bookID
     */
    public void setBookID(String bookID) {
        this.bookSN = bookID;
    }

    public void setListener(OnDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * 设置标题
     *
     * @param dialogTitle
     */
    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ienglish_dialog_download);
        progressBar = (ProgressBar) findViewById(R.id.download_pb);
        buttonStop = (Button) findViewById(R.id.download_stop_btn);
        buttonCancle = (Button) findViewById(R.id.download_remove_btn);
        downloadLable = (TextView) findViewById(R.id.download_label);
        downloadState = (TextView) findViewById(R.id.download_state);
        downloadSpeed = (TextView) findViewById(R.id.download_speed);
        downloadClose = (TextView) findViewById(R.id.download_close);

        downloadLable.setText(context.getString(R.string.dialog_download_toast) + dialogTitle);
        downloadState.setText("资源链接中...");
        isNetWorkInvalid = true;
        Logger.getLogger("[下载弹框]").info("moduleName:" + moduleName + "   bookID:" + bookSN);
        // With no module name, the permission lookup is skipped: the token stands in as the module
        // name, and a single file type is chosen by matching bookSN against the grammar and
        // dictionary values, falling back to the book type.
        if (TextUtils.isEmpty(moduleName)) {
            moduleName = SdkConfig.getInstance().getToken();
            if (bookSN.equals(FileType.GRAMMERS.value())) {
                needToDownload.add(FileType.GRAMMERS.value());
            } else if (bookSN.equals(FileType.DICT.value())) {
                needToDownload.add(FileType.DICT.value());
            } else {
                needToDownload.add(FileType.BOOK.value());
            }
            startDownload();
        } else if (!TextUtils.isEmpty(UserManager.getUser().getThirdID())
                && TextUtils.isEmpty(UserManager.getUser().getUserID())) {
            SystemService.getSystemManager(context).login(UserManager.getUser().getToken(),
                    new UserListener() {

                        @Override
                        public void onMessage(int code, String msg) {
                            if (code == 8003) {
                                BookAuthManager.fetchUseModules(context, bookSN, DownloadDialog.this);
                            } else {
                                FlippedjxbUtils.showToast(context, msg, Toast.LENGTH_SHORT);
                            }
                        }
                    });
        } else {
            // The dialog passes itself as the listener, so the result comes back in
            // onUseModuleString or onError below.
            BookAuthManager.fetchUseModules(context, bookSN, DownloadDialog.this);
        }
        buttonCancle.setOnClickListener(this);
        buttonStop.setOnClickListener(this);
        downloadClose.setOnClickListener(this);
    }

    /**
     * 开始下载
     */
    private void startDownload() {
        // Builds the file object from the head of the queue. The first start passes true to
        // downloadFile along with the listener, while a resume from onClick passes false without
        // one.
        flippedjxbFile = new FlippedjxbFile(bookSN, moduleName, FileType.stringToFileType(needToDownload.get(0)));
        flippedjxbFile.downloadFile(context, true, new DownloadSingleFileListener() {
            @Override
            public void onDownloadStart() {
                super.onDownloadStart();
                downloadState.setText(context.getString(R.string.ready_download));
                downloadSpeed.setText("0k/s");
                // The counter appears only when more than one file is queued. With total 3 and two
                // items left, it shows (3 - 2 + 1)/3 = 2/3.
                if (total <= 1) {
                    downloadLable.setText(context.getString(R.string.dialog_download_toast) + dialogTitle);
                } else {
                    downloadLable.setText(context.getString(R.string.dialog_download_toast) + dialogTitle
                            + "(" + (total - needToDownload.size() + 1) + "/" + total + ")");
                }
            }

            @Override
            public void onMessage(String msg) {
                downloadState.setText(msg);
            }

            @Override
            public void onUnzipStart() {
                super.onUnzipStart();
                downloadState.setText(context.getString(R.string.waite_decompression));
                downloadSpeed.setText("0k/s");
            }

            @Override
            public void onDownloadSuccess() {
                downloadState.setText(context.getString(R.string.success_download));
                // Both buttons stay disabled from download success until unzip success, so nothing
                // can pause or remove the download while it is unpacking.
                buttonStop.setClickable(false);
                buttonCancle.setClickable(false);
            }

            @Override
            public void onUnzipSuccess() {
                super.onUnzipSuccess();
                // Drops the finished head, then either ends the dialog and notifies the listener
                // or recursively starts the next queued file.
                needToDownload.remove(0);
                if (needToDownload.isEmpty()) {
                    dismiss();
                    FlippedjxbUtils.showToast(context, context.getString(R.string.success_decompression), Toast.LENGTH_SHORT);
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    startDownload();
                }
                buttonStop.setClickable(true);
                buttonCancle.setClickable(true);
            }

            @Override
            public void onError(int errorCode, String message) {
                // Every error first sets the stop button's text to continued, so the next press of
                // that button resumes instead of pausing. Codes without a case of their own show
                // the message as received.
                buttonStop.setText(context.getString(R.string.continued));
                switch (errorCode) {
                    case 107:
                        downloadState.setText(context.getString(R.string.wait_decompression));
                        break;
                    case 203:
                        downloadState.setText(context.getString(R.string.error_download) + ":" + message);
                        break;
                    case 204:
                        downloadState.setText(context.getString(R.string.error_decompression));
                        buttonStop.setClickable(true);
                        buttonCancle.setClickable(true);
                        // After this error the label is set to retry. onClick treats retry the
                        // same as continued, and both buttons are made clickable again.
                        buttonStop.setText(context.getString(R.string.retry));
                        break;
                    case 303:
                        downloadState.setText(context.getString(R.string.device_limit));
                        break;
                    case 206:
                        downloadState.setText(context.getString(R.string.service_busy));
                        break;
                    case 9001:
                        downloadState.setText(context.getString(R.string.timeout));
                        break;
                    case 9005:
                        downloadState.setText(context.getString(R.string.unauthorized));
                        break;
                    case 9004:
                        downloadState.setText(context.getString(R.string.device_local_time));
                        break;
                    default:
                        downloadState.setText(message);
                        break;
                }
            }

            @Override
            public void onDownloadProgress(long progress, long max, String size) {
                // Long byte counts are cast to int for the bar. The label divides them by 1024
                // twice to show megabytes, for example "1.50/3.00 MB".
                progressBar.setMax((int) max);
                progressBar.setProgress((int) progress);
                downloadState.setText(new StringBuilder().append(df2.format((float) progress / 1024 / 1024)).append("/")
                        .append(df2.format((float) max / 1024 / 1024)).append(" MB").toString());
                downloadSpeed.setText(size);
                // The label returns to pause whenever progress arrives, so the button's next press
                // stops the download.
                buttonStop.setText(context.getString(R.string.pause));
            }

            @Override
            public void onUnzipProgress() {
                downloadState.setText(context.getString(R.string.loading_decompression));
            }

            @Override
            public void onPause() {
                downloadSpeed.setText("0k/s");
                buttonStop.setText(context.getString(R.string.continued));
            }
        });
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Resuming goes through showTipsDialog, which checks the network first. Pausing stops the
        // file and switches the label to continued right away.
        if (v.getId() == R.id.download_stop_btn) {
            // Pause and resume share one button, told apart only by comparing its text with the
            // continued or retry string. Any new label must keep that comparison working.
            if (buttonStop.getText().equals(context.getString(R.string.continued))
                    || buttonStop.getText().equals(context.getString(R.string.retry))) {
                showTipsDialog(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        // No file object yet means the download never started. It restarts from
                        // the permission fetch if the types are unknown, or from the queue
                        // otherwise.
                        if (flippedjxbFile == null) {
                            if (fileType == null || fileType.length == 0) {
                                BookAuthManager.fetchUseModules(context, bookSN, DownloadDialog.this);
                            } else {
                                startDownload();
                            }
                        } else {
                            buttonStop.setText(context.getString(R.string.pause));
                            // Resumes the existing file without a new listener, so progress keeps
                            // going to the listener registered in startDownload.
                            flippedjxbFile.downloadFile(context, false);
                        }
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            } else {
                if (flippedjxbFile != null) {
                    flippedjxbFile.stopDownload(context);
                }
                buttonStop.setText(context.getString(R.string.continued));
            }
        } else if (v.getId() == R.id.download_remove_btn) {
            // Stops the transfer before asking. The dialog is dismissed right after the
            // confirmation is shown, so the answer is handled by the AlertDialog alone, and only
            // "yes" removes the partial download.
            if (flippedjxbFile != null) {
                flippedjxbFile.stopDownload(context);
            }
            new AlertDialog(context).builder()
                    .setMsg("是否删除未下载完成的")
                    .setCancelable(false)
                    .setPositiveButton("是", new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            if (flippedjxbFile != null) {
                                flippedjxbFile.removeDownload(context);
                            }
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    })
                    .setNegativeButton("否", new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    }).show();
            DownloadDialog.this.dismiss();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Pressing back does nothing. Within this class, the dialog closes itself only after the last
     * file unzips or from the remove button.
     */
    @Override
    public void onBackPressed() {
        // 下载弹框屏蔽返回键
    }

    /**
     * Called once, after every queued file has been downloaded and unzipped.
     */
    public interface OnDownloadListener {
        void onSuccess();
    }

    @Override
    public void onUseModuleString(LinkedHashMap<String, String> memberModuleAuth, String whole) {
        downloadState.setText("获取可下载单元信息");
        // Looks up the permission entry for the current module name and splits it on commas. An
        // entry "x,y" queues two types and sets total to 2.
        fileType = memberModuleAuth.get(moduleName).split(",");
        for (String fileFormat : fileType) {
            needToDownload.add(fileFormat);
        }
        total = needToDownload.size();
        startDownload();
    }

    @Override
    public void onError(int code, String msg) {
        // A failed permission fetch leaves the button on continued. That way the resume path can
        // call fetchUseModules again, since fileType is still null.
        buttonStop.setText(context.getString(R.string.continued));
        downloadState.setText(msg + "错误码：" + code);
    }

    // 0 表示无网络，2 表示移动网络
    private void showTipsDialog(View.OnClickListener onClickListener) {
        // With no network, only an acknowledgment is shown and the resume action is never run. On
        // mobile data, the action runs only from the confirm button.
        if (NetUtils.getNetWorkType(context) == 0) {
            new AlertDialog(context).builder().setMsg("当前无网络，请检查网络连接！").setCancelable(false)
                    .setPositiveButton("确定", new View.OnClickListener() {

                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    }).show();
        } else if (NetUtils.getNetWorkType(context) == 2) {
            new AlertDialog(context).builder().setMsg("当前为手机流量下载，下载消耗流量，确定要继续下载吗？")
                    .setCancelable(false)
                    .setPositiveButton("继续下载", onClickListener)
                    .setNegativeButton("取消", new View.OnClickListener() {

                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    }).show();
        } else {
            // On any other network type, the action runs at once with a null view.
            onClickListener.onClick(null);
        }
    }
}
