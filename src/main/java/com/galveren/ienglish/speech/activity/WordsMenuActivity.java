/*
 * Shows the word list of one book and lets the user return a chosen word or start a download or
 * update of the book's content. onCreate reads the intent extras, decodes and parses the book's
 * words.xml into units, flattens them into one word list for the sticky-header list, then asks the
 * SDK for system data, whose replies arrive in onMessage and set the update button's visibility
 * and the purchase flag. Download and update clicks open DownloadByModuleActivity at once when the
 * book is already known to be purchased; otherwise handleAction checks login and purchase first. A
 * local broadcast receiver, registered in onCreate and unregistered in onDestroy, turns system
 * messages into dialogs that finish the activity. Each new AlertDialog first dismisses the one
 * held in the dialog field.
 */
package com.galveren.ienglish.speech.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.galveren.flippedjxb.activity.DownloadByModuleActivity;
import com.galveren.flippedjxb.dialog.AlertDialog;
import com.galveren.flippedjxb.dialog.DownloadDialog;
import com.galveren.flippedjxb.sdk.Listener.PhoneAuthListener;
import com.galveren.flippedjxb.sdk.Listener.PhoneBingListener;
import com.galveren.flippedjxb.sdk.Listener.SystemListener;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.sdk.data.PayState;
import com.galveren.flippedjxb.utils.FileUtil;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;
import com.galveren.flippedjxb.utils.NetUtils;
import com.galveren.flippedjxb.utils.SDKAppManager;
import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.adapter.WordListAdapter;
import com.galveren.ienglish.speech.model.ExerciseGroup;
import com.galveren.ienglish.speech.model.ExerciseItem;
import com.galveren.ienglish.speech.util.WordsXmlParser;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class WordsMenuActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, PhoneAuthListener, PhoneBingListener, SystemListener {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this activity, so
     * destroying an older instance cannot clear a newer one.
     */
    public static WordsMenuActivity instance = null;
    private StickyListHeadersListView listView;
    private String bookId;
    private WordListAdapter adapter;
    private AlertDialog dialog;
    private ArrayList<ExerciseGroup> units;
    /**
     * True while handleAction's progress dialog waits for the purchase reply; the reply listener
     * acts only while it is set and clears it, so a single reply runs the action.
     */
    private boolean awaitingSync;
    /**
     * Starts false and is set by code 8006, which can come from the system data request in
     * onCreate or from the auth check in handleAction.
     */
    private boolean bookPurchased;
    private ProgressDialog progressDialog;
    private TextView updateButton;
    /**
     * List position to scroll to once the adapter is set; the intent default is 0, the top of the
     * list.
     */
    private int menuPosition;
    /**
     * Passed back to the SDK when sending the login or order-pay broadcast.
     */
    private Serializable serializableExtra;

    /**
     * Every item of every unit in file order; list positions in onItemClick index straight into
     * this list.
     */
    private ArrayList<ExerciseItem> words = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ienglish_role_list);
        SDKAppManager.getManager().addActivity(this);
        instance = this;

        // Must run before loadWords and refreshBook, which both use bookId.
        readIntentExtras();

        listView = (StickyListHeadersListView) findViewById(R.id.sgvContent);
        findViewById(R.id.llLeft).setOnClickListener(this);
        findViewById(R.id.tvDownload).setOnClickListener(this);
        updateButton = (TextView) findViewById(R.id.tvUpdate);
        updateButton.setOnClickListener(this);
        // Stays hidden until onMessage receives code 8004 with true.
        updateButton.setVisibility(View.INVISIBLE);

        loadWords();
        // The reply comes back through this activity's onMessage.
        refreshBook();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galveren.flippedjxb.SYSTEM_MESSAGE");
        // Only broadcasts sent through LocalBroadcastManager inside this process reach this
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    // ------------------------加载数据-----------------------------//
    private void refreshBook() {
        // This activity serves as both the context and the SystemListener, so all result codes
        // land in onMessage.
        SDKClient.getService(FlippedApi.class).fetchSystemData(this, bookId, this);
    }

    private void loadWords() {
        try {
            // The path is getSavePath() + encode32("bookDown") / encode32(stripped id) /
            // encode32("words.xml"), and the file is decoded before parsing. Any failure,
            // including a missing file or a null bookId, is swallowed, leaving the list empty and
            // adapter null.
            String str = SDKClient.getService(FlippedApi.class).decodeText(FileUtil.readFile(SDKClient.getService(FlippedApi.class).getSavePath()
                    + SDKClient.getService(FlippedApi.class).encode32("bookDown") + File.separator
                    + SDKClient.getService(FlippedApi.class).encode32(stripGradeSuffix(bookId)) + File.separator
                    + SDKClient.getService(FlippedApi.class).encode32("words.xml")));
            // Flattened below; for example two units of 3 and 2 items give 5 words, with positions
            // 0 to 2 belonging to the first unit.
            units = WordsXmlParser.parse(str);
            for (ExerciseGroup unit : units) {
                words.addAll(unit.getExerciseItems());
            }
            // Reached only when reading and parsing succeeded, so adapter stays null whenever
            // loading failed.
            setupList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every "_G" in the id, not only a trailing one, so "B12_G" becomes "B12"; a null
     * bookId throws here, and loadWords catches it.
     */
    private String stripGradeSuffix(String bookId){
        return bookId.replace("_G", "");
    }

    // ----------------------加载数据结束-----------------------//
    // ---------------------读取传递进来的bookid----------------//
    private void readIntentExtras() {
        bookId = getIntent().getStringExtra("bookID");
        serializableExtra = getIntent().getSerializableExtra("ser");
        menuPosition = getIntent().getIntExtra("menuPosition", 0);
    }

    // ---------------------读取传递进来的bookid结束----------------//

    // ----------------------初始化数据-----------------------//
    private boolean paused = false;

    @Override
    protected void onResume() {
        super.onResume();
        // paused becomes true only in onDestroy, so showMessage and the purchase reply are skipped
        // only once the activity is destroyed.
        paused = false;
        // adapter is null when loadWords failed, so the refresh is skipped in that case.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        paused = true;
        if (instance == this) {
            instance = null;
        }
        if (receiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            } catch (Exception ignore) {
            } finally {
                // Cleared in finally so a later call never tries to unregister the same receiver
                // twice.
                receiver = null;
            }
        }
    }

    private void setupList() {
        adapter = new WordListAdapter(this, words, bookId);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // loadWords runs from onCreate on the UI thread, so runOnUiThread runs this at once, after
        // the adapter has been set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(menuPosition);
            }
        });
    }
    // ----------------------初始化数据结束-----------------------//

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The caller receives the chosen word's index as "menuPosition" and its repeat count as
        // "position"; position is valid in words because the adapter was built from the same list.
        intent.putExtra("menuPosition", words.get(position).getIndex());
        intent.putExtra("position", words.get(position).getRepeatCount());
        setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llLeft) {
            finish();
        } else if (v.getId() == R.id.tvDownload) {
            // A network type of 0 shows the timeout string instead of starting anything.
            if (NetUtils.getNetWorkType(this) == 0) {
                showMessage(getResources().getString(R.string.timeout));
            } else {
                // Skips the login and purchase check when a previous 8006 reply already said the
                // book is bought; a false flag is checked again through handleAction.
                if (bookPurchased) {
                    openDownloadModule("downloadByBook", "记单词下载");
                } else {
                    handleAction(DownloadAction.OPEN_DOWNLOAD, null);
                }
            }
        } else if (v.getId() == R.id.tvUpdate) {
            if (NetUtils.getNetWorkType(this) == 0) {
                showMessage(getResources().getString(R.string.timeout));
            } else {
                if (bookPurchased) {
                    openDownloadModule("downloadByUpdate", "记单词更新");
                } else {
                    handleAction(DownloadAction.OPEN_UPDATE, null);
                }
            }
        }
    }

    @Override
    public void onMessage(int code, Object obj) {
        // Codes 8004, 8005 and 8006 cast obj to Boolean, and codes 8002, 8007 and the default case
        // call obj.toString(), so obj must match for each. Codes 8008 and 8011 are ignored, and
        // any unlisted code is shown as a message.
        switch (code) {
            case 8005:
                if ((Boolean) obj) {
                    SDKClient.getService(FlippedApi.class).checkLogin(this, this);
                }
                break;
            case 8002:
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The dialog cannot be cancelled, and its only button finishes the activity.
                dialog = new AlertDialog(this).builder().setMsg(obj.toString())
                        .setCancelable(false)
                        .setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                dialog.show();
                break;
            case 9003:
                SDKClient.getService(FlippedApi.class).bindPhone(this, this);
                break;
            case 8004:
                updateButton.setVisibility((Boolean) obj ? View.VISIBLE : View.INVISIBLE);
                break;
            case 8006:
                bookPurchased = (Boolean) obj;
                break;
            case 9001:
                finish();
                break;
            case 8009:
                FlippedjxbUtils.showToast(this, "安卓系统时间不准确!", Toast.LENGTH_SHORT);
                finish();
                break;
            case 8007:
                SDKClient.getService(FlippedApi.class).authorizePhone(this, obj.toString(), this);
                break;
            case 8008:
                break;
            case 8011:
                break;
            default:
                showMessage(obj.toString());
                break;
        }
    }

    @Override
    public void onUseModuleString(HashMap<String, String> map, String jk) {

    }

    @Override
    public void onSuccess(String code) {
        // Shows the string given by the SDK as a short toast; onError below does the same.
        FlippedjxbUtils.showToast(this, code, Toast.LENGTH_SHORT);
    }

    @Override
    public void onError(String code) {
        FlippedjxbUtils.showToast(this, code, Toast.LENGTH_SHORT);
    }

    @Override
    public void onCancle() {
        // Cancelling a login or binding step closes this screen, as do phone authorization errors
        // and cancels below.
        finish();
    }

    @Override
    public void onPhoneAuthSuccess(String phone) {

    }

    @Override
    public void onPhoneAuthError(String error) {
        finish();
    }

    @Override
    public void onPhoneAuthCancle() {
        finish();
    }

    //*************************多模块*********************************************

    public enum DownloadAction {
        DOWNLOAD, OPEN_DOWNLOAD, OPEN_UPDATE
    }

    public void handleAction(final DownloadAction action, final String moduleName) {
        // An empty or null third-party id is treated as not logged in and leads to the login
        // dialog in the else branch.
        String thirdId = SDKClient.getService(FlippedApi.class).getUser(this).getThirdID();
        if (!TextUtils.isEmpty(thirdId)) {
            // 展示进度条
            progressDialog = new ProgressDialog(this, R.style.my_dialog);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.module_toast));
            // Cancelling the spinner does not clear awaitingSync, so a reply that arrives later
            // still runs the action.
            progressDialog.setCancelable(true);
            progressDialog.show();
            awaitingSync = true;

            // 查询书本购买信息
            SystemListener listener = new SystemListener() {
                @Override
                public void onMessage(int type, Object o) {
                    switch (type) {
                        case 8006:
                            bookPurchased = (Boolean) o;
                            // Acts on the first 8006 reply only while awaitingSync is set and the
                            // activity is not destroyed; bookPurchased is updated either way.
                            if (awaitingSync && !paused) {
                                awaitingSync = false;
                                progressDialog.dismiss();
                                if (bookPurchased) {
                                    // 已经购买，执行逻辑
                                    switch (action) {
                                        case DOWNLOAD:
                                            showDownloadDialog(moduleName);
                                            break;
                                        case OPEN_UPDATE:
                                            openDownloadModule("downloadByUpdate", "记单词更新");
                                            break;
                                        case OPEN_DOWNLOAD:
                                            openDownloadModule("downloadByBook", "记单词下载");
                                            break;
                                    }
                                } else {
                                    // 没有购买
                                    // 判断订单状态
                                    PayState payState = SDKClient.getService(FlippedApi.class).getPayState(WordsMenuActivity.this, bookId);
                                    // A WAITEAUTH pay state shows a wait message instead of the
                                    // purchase dialog, so a pending order is not offered for
                                    // payment again.
                                    if (payState == PayState.WAITEAUTH) {
                                        //未同步
                                        showMessage("请等待书本购买信息同步，若30分钟后还出现该信息，请联系我们。");
                                    } else {
                                        //没有购买，去购买
                                        showPurchaseDialog();
                                    }
                                }
                            }
                            break;
                        default:
                            // Any type other than 8006 shows the payload as a message, so o must
                            // not be null.
                            showMessage(o.toString());
                            break;
                    }
                }

                @Override
                public void onUseModuleString(HashMap<String, String> map, String jk) {

                }
            };
            SDKClient.getService(FlippedApi.class).checkAuth(this, bookId, listener);
        } else {
            // Once destroyed, no login dialog is shown.
            if (paused) {
                return;
            }
            //没有登陆
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = new AlertDialog(this).builder().setMsg("您还未登陆，请登陆再操作！").setCancelable(false)
                    .setPositiveButton("前往登陆", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The login broadcast carries the extra this activity received, then
                            // the screen closes.
                            SDKClient.getService(FlippedApi.class).sendLoginBroadcast(WordsMenuActivity.this, serializableExtra);
                            finish();
                        }
                    }).setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
            dialog.show();
        }
    }

    /**
     * Replaces any shown dialog with a buy prompt whose positive button sends the order-pay
     * request and closes both this screen and WordsActivity.instance when it is set.
     */
    private void showPurchaseDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new AlertDialog(this).builder().setMsg("请购买本书后再进行操作").setCancelable(false)
                .setPositiveButton("前往购买", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SDKClient.getService(FlippedApi.class).sendOrderPay(WordsMenuActivity.this, bookId, serializableExtra);
                        finish();
                        if (WordsActivity.instance != null) {
                            WordsActivity.instance.finish();
                        }
                    }
                }).setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        dialog.show();
    }
    //************************************************************************************************************************

    public void onModuleSelected(final String moduleName) {
        if (NetUtils.getNetWorkType(this) == 0) {
            showMessage(getResources().getString(R.string.timeout));
        } else {
            // "MODULE 1 - Unit 1" always opens the download dialog; any other module does so only
            // when bookPurchased is already true, else handleAction checks login and purchase
            // first, for example "MODULE 2 - Unit 1" on an unbought book.
            if (!bookPurchased && !moduleName.equals("MODULE 1 - Unit 1")) {
                handleAction(DownloadAction.DOWNLOAD, moduleName);
            } else {
                showDownloadDialog(moduleName);
            }
        }
    }

    /**
     * Shows a non-cancellable message whose OK only dismisses it; nothing is shown once the
     * activity is destroyed.
     */
    private void showMessage(String message) {
        if (paused) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new AlertDialog(this).builder().setMsg(message).setCancelable(false)
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        dialog.show();
    }
    //************************************************************************************************************************

    private void showDownloadDialog(String moduleName) {
        DownloadDialog downloadDialog = new DownloadDialog(this, R.style.dialog);
        downloadDialog.setBookID(bookId);
        downloadDialog.setDialogTitle(moduleName + " 看动画");
        downloadDialog.setModuleName(moduleName);
        downloadDialog.setListener(new DownloadDialog.OnDownloadListener() {
            @Override
            public void onSuccess() {
                // Redraws the list after a module download finishes.
                adapter.notifyDataSetChanged();
            }
        });
        downloadDialog.show();
    }

    /**
     * The action string chooses whole-book download or update mode in DownloadByModuleActivity,
     * and the title and bookID are passed along with it.
     */
    private void openDownloadModule(String action, String title) {
        Intent downloadModuleIntent = new Intent(this, DownloadByModuleActivity.class);
        downloadModuleIntent.putExtra("action", action);
        downloadModuleIntent.putExtra("title", title);
        downloadModuleIntent.putExtra("bookID", bookId);
        startActivity(downloadModuleIntent);
    }


    // 接受广播
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.galveren.flippedjxb.SYSTEM_MESSAGE")) {
                // Ignores messages once the activity is finishing so no dialog is built on a
                // closing window.
                if (isFinishing()) {
                    return;
                }
                // A broadcast without a code falls back to 8002 and shows the server-busy message.
                int code = intent.getIntExtra("code", 8002);
                String message = "";
                // Any shown dialog is dismissed even for a code that produces no message.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                switch (code) {
                    case 8002:
                        message = "服务器繁忙，请返回重试";
                        break;
                    case 9001:
                        message = getResources().getString(R.string.app_lost);
                        break;
                    case 8001:
                        message = "你的账号已在别的设备登录，如不是你本人操作，请更改密码！";
                        break;
                }
                // Only codes 8002, 9001 and 8001 set a message; their dialog cannot be cancelled
                // and its OK finishes the activity.
                if (!TextUtils.isEmpty(message)) {
                    dialog = new AlertDialog(WordsMenuActivity.this).builder().setMsg(message).setCancelable(false)
                            .setPositiveButton("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                    dialog.show();
                }
            }
        }
    };

}
