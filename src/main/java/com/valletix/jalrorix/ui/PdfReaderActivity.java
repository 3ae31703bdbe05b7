/*
 * Hosts a PDF reader screen. onCreate initialises the native PDF library with a key and licence
 * and reads the title, document path and optional video from the launching intent. After storage
 * read permission is granted, it puts a PDFReaderFragment into parentLayout. Key presses go to
 * that fragment's reader first, and the reader's finish callback closes the activity. A toolbar
 * menu opens a bottom dialog to open the file in WPS, play the video when one was given, or
 * cancel. onDestroy releases the library.
 */
package com.valletix.jalrorix.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zaltero.sdk.common.Library;
import com.zaltero.sdk.common.PDFException;
import com.zaltero.uiextensions.pdfreader.impl.PDFReader;
import com.valletix.jalrorix.R;
import com.jalrorix.commonlib.activity.BaseActivity;
import com.jalrorix.tools.PermissionUtils;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.NetworkUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.zhy.base.fileprovider.FileProvider7;

import io.reactivex.functions.Consumer;

import java.io.File;

public class PdfReaderActivity extends BaseActivity implements PDFReader.OnFinishListener {

    /**
     * The fragment transaction replaces whatever is in this container with the reader fragment.
     */
    public FrameLayout parentLayout;
    private String documentPath;
    private String title;
    private String videoUrl;
    private String videoName;
    /**
     * Built on the first menu click and reused for every click after that.
     */
    private Dialog bottomDialog;
    private PDFReaderFragment readerFragment;
    private FragmentManager fragmentManager;

    /**
     * Key and licence are passed to Library.init in onCreate.
     */
    private static String sdkKey = "ZALTERO_SDK_KEY_PLACEHOLDER";
    private static String sdkLicense = "ZALTERO_SDK_LICENSE_PLACEHOLDER";
    static {
        // Runs once, when the class is first initialised, so the native library is loaded before
        // any Library call in onCreate.
        System.loadLibrary("rdk");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If initialisation throws, onCreate returns before setContentView, so the screen gets
            // no layout, menu or reader.
            Library.init(sdkKey, sdkLicense);
        } catch (PDFException e) {
            e.printStackTrace();
            return;
        }
        setContentView(R.layout.activity_pdf_reader);
        parentLayout = (FrameLayout) findViewById(R.id.parentLayout);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        // A missing or empty title leaves the screen's default title as it is.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        setImgMenu(R.drawable.ic_pdf_more, menuClickListener);
        documentPath = intent.getStringExtra("path");
        videoUrl = intent.getStringExtra("video_url");
        videoName = intent.getStringExtra("video_name");

        fragmentManager = getSupportFragmentManager();
        // Without a path no permission is requested and no reader is shown, though the menu is
        // still set.
        if (!TextUtils.isEmpty(documentPath)) {
            PermissionUtils.requestPermissions(this, new PermissionUtils.PermissionCallback() {
                @Override
                public void onGranted() {
                    try {
                        // An exception while adding the fragment is printed and swallowed, so the
                        // screen stays empty instead of crashing.
                        showReaderFragment();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            Library.release();
        } catch (PDFException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setThemeColor() {
        super.setThemeColor();
        // These assignments come after super, so they override any values the base class set.
        toolbarColor = statusbarColor = ContextCompat.getColor(this, R.color.theme_color);
        toolbarContentColor = ContextCompat.getColor(this, R.color.white);
        darkStatusIcon = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, a synthetic back key-down goes through onKeyDown, so
        // the reader also gets a chance to handle it.
        this.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Both null checks cover the time before the fragment is shown and the case where its
        // reader was never created.
        if (readerFragment!=null && readerFragment.mPDFReader !=null
                && readerFragment.mPDFReader.onKeyDown(this, keyCode, event)) {
            ret = true;
        }

        // When the reader handled the key, ret is true and the || skips super.onKeyDown.
        return ret || super.onKeyDown(keyCode, event);
    }

    private void showReaderFragment() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        readerFragment = new PDFReaderFragment();
        // Path and finish listener are set before the commit because the fragment reads both in
        // onCreateView.
        readerFragment.setPath(documentPath);
        readerFragment.setOnFinishListener(this);

        fragmentTransaction.replace(R.id.parentLayout, readerFragment);
        // The commit goes ahead even if the permission callback comes after state was saved. A
        // commit made that late can be lost if the activity is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onFinish() {
        finish();
    }

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        @SensorsDataInstrumented
        public void onClick(View v) {
            showBottomDialog();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }
    };

    private void showBottomDialog() {
        // Because the dialog is built once, the play button's visibility reflects videoUrl at
        // first build. videoUrl is set only in onCreate.
        if (bottomDialog==null) {
            bottomDialog = new Dialog(PdfReaderActivity.this, R.style.MyDialogStyleBottom);
            LinearLayout view = (LinearLayout) LayoutInflater.from(PdfReaderActivity.this).inflate(R.layout.layout_bottom_dialog, null);
            view.findViewById(R.id.btn_open_app).setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    openInWps();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            Button btnPlayPPT = (Button) view.findViewById(R.id.btn_play_ppt);
            if (TextUtils.isEmpty(videoUrl)) {
                btnPlayPPT.setVisibility(View.GONE);
            } else {
                btnPlayPPT.setVisibility(View.VISIBLE);
                btnPlayPPT.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        // The dialog closes before the network check, so it closes whether or not
                        // the video starts.
                        bottomDialog.dismiss();
                        if (NetworkUtils.isNetworkAvailable(PdfReaderActivity.this)) {
                            onVideoPlay(videoUrl, videoName);
                        } else {
                            toast("当前无网络，请检查网络连接！");
                        }
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            }

            view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    bottomDialog.dismiss();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            //将布局设置给Dialog
            bottomDialog.setContentView(view);
            //获取Dialog所在的窗体
            Window dialogWindow = bottomDialog.getWindow();
            //设置Dialog从窗体底部弹出
            dialogWindow.setGravity(Gravity.BOTTOM);
            //获得窗体的属性
            android.view.WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            //窗体的宽度就是手机屏幕宽度
            lp.x = 0;
            lp.y = 0;
            // The dialog spans the full screen width. Measuring with spec 0 (unspecified mode)
            // gives the layout's natural height.
            lp.width = getResources().getDisplayMetrics().widthPixels;
            view.measure(0,0);
            lp.height = view.getMeasuredHeight();
            lp.alpha = 9f; //透明度
            dialogWindow.setAttributes(lp);
        }
        bottomDialog.show();
    }

    private void openInWps() {
        // WPS is looked up by its package name. The same name is used below for the launch target
        // and the market page.
        boolean has_wps = CommonUtils.isAppInstalled(PdfReaderActivity.this, "cn.wps.moffice_eng");

        if (has_wps) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The extras ask the WPS activity for read-only mode and give this app's package name.
            bundle.putString("OpenMode", "ReadOnly");
            bundle.putString("ThirdPackage", getPackageName());
            intent.putExtras(bundle);
            //使用ACTION_VIEW并标记FLAG_ACTIVITY_NEW_TASK标志,打开第三方wps
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("cn.wps.moffice_eng", "cn.wps.moffice.documentmanager.PreStartActivity2");
            // A null or empty path and a path to a missing file both end in the log branch, so
            // nothing is launched and the dialog stays open.
            File file = TextUtils.isEmpty(documentPath) ? null : new File(documentPath);
            if (file == null || !file.exists()) {
                Log.i("TAG", "AbsWebViewActivity openFile() : 文件为空或者不存在");
            } else {
                try {
                    FileProvider7.setIntentDataAndType(this, intent, "application/*", file, true);
                    // On success the dialog is dismissed and this activity finishes. Any exception
                    // from setting the data or starting WPS is only logged, and the screen stays
                    // as it is.
                    startActivity(intent);
                    bottomDialog.dismiss();
                    finish();
                } catch (Exception e) {
                    Log.i("TAG", "AbsWebViewActivity openFile() 打开wps异常：" + e.toString());
                    e.printStackTrace();
                }
            }

        } else {
            // When WPS is absent, a confirm dialog is shown, and a true result opens the market
            // page for the WPS package.
            showDialog("您还没有下载WPS软件，是否前往应用市场下载？", "现在前往", "以后再说", false)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean goToStore) throws Exception {
                            if (goToStore) {
                                CommonUtils.openAppMarket(PdfReaderActivity.this, "cn.wps.moffice_eng");
                            }
                        }
                    });
        }
    }
}
