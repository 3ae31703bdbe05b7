/*
 * Lists a book's units in a sticky-header list and lets the user pick a unit, download one unit,
 * download the whole book or fetch updates. Tapping a row returns that unit's name and key to the
 * caller with result code 1102 and closes the screen. The update and whole-book download actions
 * first need a non-empty third-party user ID and SpeechActivity.purchased to be true. Otherwise a
 * login or purchase prompt appears, and accepting it hands off to the SDK and closes with result
 * 1103. At startup it asks FlippedApi for system data, and the onMessage callback with code 8004
 * shows or hides the update button. Tapping a unit header opens a DownloadDialog, and a successful
 * download marks that unit downloaded and refreshes the list.
 */
package com.galveren.ienglish.speech.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galveren.flippedjxb.activity.DownloadByModuleActivity;
import com.galveren.flippedjxb.dialog.AlertDialog;
import com.galveren.flippedjxb.dialog.DownloadDialog;
import com.galveren.flippedjxb.sdk.Listener.SystemListener;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.bean.FileDownload;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.utils.NetUtils;
import com.galveren.flippedjxb.utils.SDKAppManager;
import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.adapter.SpeechContentAdapter;
import com.galveren.ienglish.speech.model.ModuleItem;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SpeechContentActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, SystemListener, SpeechContentAdapter.HeaderClickListener {

    private StickyListHeadersListView listView;
    /**
     * The adapter is given this same list, so the positions from row clicks and header clicks
     * index straight into it.
     */
    private ArrayList<ModuleItem> modules; // 单元列表
    private SpeechContentAdapter adapter; // 适配器
    private String bookId;
    private TextView updateButton;
    private ArrayList<FileDownload> downloads = new ArrayList<FileDownload>(); // 下载列表
    private ArrayList<String> moduleNames = new ArrayList<String>(); // 单元名列表
    /**
     * Holds the login or purchase prompt now on screen, so opening either prompt first dismisses
     * the other.
     */
    private com.galveren.flippedjxb.dialog.AlertDialog dialog;
    /**
     * An opaque extra read from "ser" and passed unchanged to sendOrderPay and sendLoginBroadcast.
     */
    private Serializable serialData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKAppManager.getManager().addActivity(this);
        setContentView(R.layout.activity_ienglish_speech_content);
        listView = (StickyListHeadersListView) findViewById(R.id.activity_ienglish_speech_content_listview);
        modules = (ArrayList<ModuleItem>) getIntent().getSerializableExtra("speechModuleInfoArrayList");
        bookId = getIntent().getStringExtra("bookId");
        serialData = getIntent().getSerializableExtra("ser");
        adapter = new SpeechContentAdapter(this, bookId);
        adapter.setItems(modules);
        listView.setAdapter(adapter);
        updateButton = (TextView) findViewById(R.id.activity_role_choices_update);
        findViewById(R.id.btn_leftTop_fyyl).setOnClickListener(this);
        updateButton.setOnClickListener(this);
        findViewById(R.id.activity_role_choices_download).setOnClickListener(this);
        listView.setOnItemClickListener(this);
        // The activity acts as both context and SystemListener, so the reply arrives through
        // onMessage.
        SDKClient.getService(FlippedApi.class).fetchSystemData(this, bookId, this);
        // Header taps in the adapter are routed to onHeaderClick from here on.
        adapter.setListener(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        if (v.getId() == R.id.activity_role_choices_update) {
            // TextUtils.isEmpty is true for both null and "", so a missing ID shows the login
            // prompt before purchase is checked.
            if(TextUtils.isEmpty(SDKClient.getService(FlippedApi.class).getUser(this).getThirdID())) {
                showLoginDialog();
            } else if(!SpeechActivity.purchased) {
                showPurchaseDialog();
            } else {
                // Opens the module downloader in update mode; the whole-book branches below differ
                // only in title and action.
                Intent intent = new Intent(SpeechContentActivity.this, DownloadByModuleActivity.class);
                intent.putExtra("title", "口语更新");
                intent.putExtra("bookID", bookId);
                intent.putExtra("action", "downloadByUpdate");
                startActivity(intent);
            }
        } else if (v.getId() == R.id.activity_role_choices_download) {
            if(TextUtils.isEmpty(SDKClient.getService(FlippedApi.class).getUser(this).getThirdID())) {
                showLoginDialog();
            } else if(!SpeechActivity.purchased) {
                showPurchaseDialog();
            } else if (NetUtils.getNetWorkType(this) == 0) {
                new com.galveren.flippedjxb.dialog.AlertDialog(this).builder()
                        .setMsg(getString(R.string.timeout))
                        .setCancelable(false).setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                }).show();
            } else if (NetUtils.getNetWorkType(this) == 2) {
                new com.galveren.flippedjxb.dialog.AlertDialog(this).builder()
                        .setMsg(getString(R.string.dialog_download_toast_hint))
                        .setCancelable(false).setPositiveButton("继续", new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        Intent intent = new Intent(SpeechContentActivity.this, DownloadByModuleActivity.class);
                        intent.putExtra("title", "口语下载");
                        intent.putExtra("bookID", bookId);
                        intent.putExtra("action", "downloadByBook");
                        startActivity(intent);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                }).setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                }).show();
            } else {
                Intent intent = new Intent(SpeechContentActivity.this, DownloadByModuleActivity.class);
                intent.putExtra("title", "口语下载");
                intent.putExtra("bookID", bookId);
                intent.putExtra("action", "downloadByBook");
                startActivity(intent);
            }
        } else {
            // Any other view wired here, which in onCreate is the top-left back button, closes the
            // screen.
            finish();
        }
        // Runs after every branch, including those that have already called finish().
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows whenever the screen comes back, for example after
        // DownloadByModuleActivity closes, so the adapter rebuilds its views from current data.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is used as a direct index into modules, which matches the adapter's item
        // order.
        String moduleName = modules.get(position).getModuleName();
        String module = modules.get(position).getModule();
        Intent intent = new Intent();
        intent.putExtra("moduleName", moduleName);
        intent.putExtra("module", module);
        // The caller gets code 1102 with the "moduleName" and "module" extras.
        setResult(1102, intent);
        finish();
        SensorsDataAutoTrackHelper.trackListView(parent, view, position);
    }

    private void showPurchaseDialog() {
        // Only one prompt is shown at a time; an open prompt is closed before the new one replaces
        // it in the field.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new com.galveren.flippedjxb.dialog.AlertDialog(this).builder()
                .setMsg("请购买本书后再进行操作")
                .setCancelable(false).setPositiveButton("前往购买", new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        SDKClient.getService(FlippedApi.class).sendOrderPay(SpeechContentActivity.this, bookId, serialData);
                        // Code 1103 with no data tells the caller the screen closed to hand off to
                        // the purchase flow; the login prompt uses the same code.
                        setResult(1103, null);
                        finish();
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                }).setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
        dialog.show();
    }

    private void showLoginDialog() {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new com.galveren.flippedjxb.dialog.AlertDialog(this).builder()
                .setMsg("您还未登陆，请登陆再操作！")
                .setCancelable(false).setPositiveButton("前往登陆", new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        SDKClient.getService(FlippedApi.class).sendLoginBroadcast(SpeechContentActivity.this, serialData);
                        setResult(1103, null);
                        finish();
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                }).setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
        dialog.show();
    }

    @Override
    public void onHeaderClick(final int position) {
        // This local dialog shadows the field, so a download dialog is never dismissed by the
        // login or purchase prompts.
        DownloadDialog dialog = new DownloadDialog(this, R.style.my_dialog);
        dialog.setBookID(bookId);
        dialog.setModuleName(modules.get(position).getModuleName());
        dialog.setDialogTitle(modules.get(position).getModuleName());
        // position is final so the callback can capture it; on success only that unit is flagged
        // and the list redrawn.
        dialog.setListener(new DownloadDialog.OnDownloadListener() {
            @Override
            public void onSuccess() {
                modules.get(position).setDownloaded(true);
                adapter.notifyDataSetChanged();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMessage(int what, Object msg) {
        switch(what) {
            case 8004:
                // The message is unboxed as a boolean: true shows the update button, while false
                // hides it with INVISIBLE, so it keeps its space in the layout.
                updateButton.setVisibility(((boolean)msg)? View.VISIBLE: View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onUseModuleString(HashMap<String, String> stringHashMap, String moduleCourse) {

    }

}
