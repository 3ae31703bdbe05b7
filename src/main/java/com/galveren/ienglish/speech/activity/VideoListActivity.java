/*
 * Shows the list of role-play video modules for one book and routes taps to downloading, purchase
 * checks or the role-talk screen. onCreate reads the book id from the intent, then loadData builds
 * the list from a local XML file or fetches it online and saves it for next time. Access is gated
 * by the purchased flag: the module labelled "MODULE 1 - Unit 1" is always open, and other actions
 * go through handleAction, which asks the SDK for authorization before running the saved action.
 * All alert dialogs share the single dialog field, and the destroyed flag stops new dialogs once
 * the activity is torn down. Every exit goes through exitWithConfirm, which pauses downloads when
 * the SDK reports it is online.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.iss.access.exception.HttpException;
import com.iss.access.http.callback.RequestCallBack;
import com.iss.access.http.ResponseInfo;
import com.galveren.flippedjxb.activity.DownloadByModuleActivity;
import com.galveren.flippedjxb.dialog.AlertDialog;
import com.galveren.flippedjxb.dialog.DownloadDialog;
import com.galveren.flippedjxb.sdk.Listener.PhoneAuthListener;
import com.galveren.flippedjxb.sdk.Listener.PhoneBingListener;
import com.galveren.flippedjxb.sdk.Listener.SystemListener;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.data.PayState;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.utils.ACache;
import com.galveren.flippedjxb.utils.FileUtil;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;
import com.galveren.flippedjxb.utils.NetUtils;
import com.galveren.flippedjxb.utils.SDKAppManager;
import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.adapter.VideoListAdapter;
import com.galveren.ienglish.speech.model.AudioInfo;
import com.galveren.ienglish.speech.util.LogUtil;
import com.galveren.ienglish.speech.parser.ModuleListParser;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Receives SDK callbacks through the implemented listener interfaces; onMessage handles numeric
 * system codes and the other callbacks handle phone binding and authorization results.
 */
public class VideoListActivity extends Activity implements OnClickListener, OnItemClickListener, PhoneAuthListener, PhoneBingListener, SystemListener {
  /**
   * Static handle to the live activity; onDestroy clears it only if it still points here, so an
   * older instance being destroyed cannot wipe a newer one.
   */
  public static VideoListActivity instance = null;
  private String bookId;
  private String moduleName;
  private Serializable extraSerializable;
  private TextView updateButton;
  private StickyListHeadersListView listView;
  private ArrayList<AudioInfo> modules;
  private VideoListAdapter adapter;
  /**
   * Set from the cache entry keyed by bookId, or from the url_prefix field of the online response,
   * and handed to the adapter.
   */
  private String urlPrefix;//视频读取地址url前缀
  private ProgressDialog progressDialog;
  /**
   * Holds at most one alert at a time; each show method dismisses the current one before replacing
   * it.
   */
  private AlertDialog dialog;
  /**
   * Stays false until the SDK sends code 8006 with true, either from fetchSystemData or from
   * checkAuth in handleAction.
   */
  private boolean purchased;
  /**
   * Set just before checkAuth and cleared by the first 8006 reply, so the pending action runs once
   * even if 8006 arrives again.
   */
  private boolean awaitingModuleCheck;
  /**
   * List position saved by onItemClick for OPEN_VIDEO and read back when the auth reply arrives.
   */
  private int pendingPosition;
  /**
   * Stores the URL prefix under bookId and under the suffix-free id plus "_C".
   */
  private ACache cache;


  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ienglish_role_list);
    instance = this;
    // Registers with the SDK activity manager so it can track this screen alongside its own
    // activities.
    SDKAppManager.getManager().addActivity(this);
    cache = ACache.get(this);
    listView = (StickyListHeadersListView) findViewById(R.id.sgvContent);
    findViewById(R.id.llLeft).setOnClickListener(this);
    findViewById(R.id.tvDownload).setOnClickListener(this);
    updateButton = (TextView) findViewById(R.id.tvUpdate);
    updateButton.setOnClickListener(this);
    // Stays hidden until onMessage receives code 8004 with true.
    updateButton.setVisibility(View.INVISIBLE);
    findViewById(R.id.llLeft).setOnClickListener(this);

    // Extras must be read first because loadData and every SDK call below use bookId.
    readIntentExtras();
    loadData();
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.galveren.flippedjxb.SYSTEM_MESSAGE");
    // The receiver shows alert dialogs for login conflicts and server errors pushed as local
    // broadcasts.
    LocalBroadcastManager.getInstance(this).registerReceiver(systemReceiver, filter);
    // Replies to this request arrive through onMessage, which may set purchased or show the update
    // button.
    SDKClient.getService(FlippedApi.class).fetchSystemData(this, bookId, this);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Makes the dialog helpers return early from now on, because showing a dialog on a finished
    // activity fails.
    destroyed = true;
    if (instance == this) instance = null;
    SDKClient.getService(FlippedApi.class).sendActivityFinish(this, bookId, extraSerializable);
    // Unregisters once and nulls the field, so a second pass skips it; any exception from
    // unregistering is ignored.
    if (systemReceiver != null) {
      try {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(systemReceiver);
      } catch (Exception e) {
      } finally {
        systemReceiver = null;
      }
    }
  }

  /**
   * bookId may carry an "_F" suffix; removeFlagSuffix strips it wherever a network id or storage
   * path is built.
   */
  private void readIntentExtras() {
    bookId = getIntent().getStringExtra("bookID");
    moduleName = getIntent().getStringExtra("moduleName");
    extraSerializable = getIntent().getSerializableExtra("ser");
  }

  /**
   * For fatal load errors: the only button forces an exit instead of just closing the dialog.
   */
  private void showMessageDialog(String message) {
    if (destroyed) return;
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    dialog = new AlertDialog(this).builder().setMsg(message).setCancelable(false)
        .setPositiveButton("确定", new OnClickListener() {
          @Override @SensorsDataInstrumented public void onClick(View v) {
            exitWithConfirm(true);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
          }
        });
    dialog.show();
  }

  private BroadcastReceiver systemReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("com.galveren.flippedjxb.SYSTEM_MESSAGE")) {
        if (isFinishing()) return;
        // A missing code defaults to 8002, so an empty broadcast still shows the server-busy
        // message.
        int code = intent.getIntExtra("code", 8002);
        String str = "";
        // The current dialog is dismissed before the code is checked, so an unknown code just
        // closes it and leaves str empty, with no new dialog.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        switch (code) {
          case 8001:
            str = "你的账号已在别的设备登录，如不是你本人操作，请更改密码！";
            break;
          case 8002:
            str = "服务器繁忙，请返回重试";
            break;
          case 9001:
            str = getResources().getString(R.string.app_lost);
            break;
        }
        if (!TextUtils.isEmpty(str)) {
          dialog = new AlertDialog(VideoListActivity.this).builder().setMsg(str).setCancelable(false)
              .setPositiveButton("确定", new OnClickListener() {
                @Override @SensorsDataInstrumented public void onClick(View v) {
                  exitWithConfirm(true);
                  SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
              });
          dialog.show();
        }
      }
    }
  };
  /**
   * Set in onDestroy and reset in onResume; checked by every method that builds an alert.
   */
  private boolean destroyed = false;

  @Override protected void onResume() {
    super.onResume();
    destroyed = false;
    // Refreshes rows after returning from download or role-talk screens so their download state is
    // current.
    if (adapter != null) adapter.notifyDataSetChanged();
  }

  /**
   * 1.存在本地视频文件且纯在cdnUrl,从本地解析本地文件数据
   * 2.不存在本地文件从网络解析数据
   */
  private void loadData() {
    // The spinner is dismissed in showModuleList, or in the parse-error branch of fetchVideoList.
    showProgress("资源加载中...");
    //检测MODULE 1 - Unit 1, 解析视频文件
    if (SDKClient.getService(FlippedApi.class).isModuleDownloaded(this, bookId, "MODULE 1 - Unit 1")) {
      modules = ModuleListParser.parse(FileUtil.readFile(getLocalXmlPath()));
      urlPrefix = cache.getAsString(bookId);
      showModuleList();
    } else if (new File(getLocalXmlPath()).exists() && !TextUtils.isEmpty(cache.getAsString(bookId))) {
      urlPrefix = cache.getAsString(bookId);
      modules = ModuleListParser.parse(FileUtil.readFile(getLocalXmlPath()));
      showModuleList();
    } else {
      fetchVideoList();
    }
  }

  private void fetchVideoList() {
    // A network type of 0 is treated as no connection and shows the timeout text.
    if (NetUtils.getNetWorkType(this) == 0) {
      showMessageDialog(getResources().getString(R.string.timeout));
    } else {
      SDKClient.getService(FlippedApi.class).getOnlineMeta("mp4", removeFlagSuffix(bookId), new RequestCallBack<String>() {
        @Override public void onSuccess(ResponseInfo<String> response) {
          try {
            // The response must be JSON with a "data" string holding the module XML and a
            // "url_prefix" string; a missing key throws into the catch below.
            JSONObject object = new JSONObject(response.result);
            String data = object.getString("data");
            String url_prefix = object.getString("url_prefix");
            // Caching the prefix together with saving the XML below lets the next loadData take
            // the local branch without a request.
            cache.put(bookId, url_prefix);
            cache.put(removeFlagSuffix(bookId) + "_C", url_prefix);
            LogUtil.log(cache.getAsString(bookId));
            modules = ModuleListParser.parse(data);
            urlPrefix = url_prefix;
            saveXmlToFile(data);
            showModuleList();
          } catch (Exception e) {
            // Any failure while parsing or saving ends here, so the spinner is closed before the
            // forced-exit message.
            progressDialog.dismiss();
            showMessageDialog("服务器繁忙，请返回重试");
          }
        }

        @Override public void onFailure(HttpException e, String err) {
          showMessageDialog(err);
        }
      });
    }
  }

  /**
   * Each path segment is passed through encode32, giving savePath + enc("bookDown") / enc(id
   * without "_F") / enc("videos.xml"). getSavePath() is joined without a separator, so the first
   * segment follows whatever it returns directly.
   */
  private String getLocalXmlPath() {
    //bookDown/bookId/videos.xml
    String bokkPath =
        SDKClient.getService(FlippedApi.class).getSavePath() + SDKClient.getService(FlippedApi.class).encode32("bookDown")
            + File.separator + SDKClient.getService(FlippedApi.class).encode32(removeFlagSuffix(bookId)) + File.separator + SDKClient.getService(
            FlippedApi.class).encode32("videos.xml");
    LogUtil.log(bokkPath);
    return bokkPath;
  }

  private void saveXmlToFile(String xmlStr) {
    // Removes the old file before writing, so a fresh download replaces earlier content.
    if (new File(getLocalXmlPath()).exists()) {
      FileUtil.removeFile(getLocalXmlPath());
    }
    FileUtil.saveStringTofile(xmlStr, new File(getLocalXmlPath()));
  }

  private void showModuleList() {
    // Closes the loading spinner on both the local and the online path.
    progressDialog.dismiss();
    // An empty parse result offers a fresh online fetch; cancelling forces an exit, since there is
    // nothing to list.
    if (modules.size() == 0) {
      if (destroyed) return;
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
      dialog = new AlertDialog(this).builder().setMsg("当前目录资源未下载，需要立即下载").setCancelable(false)
          .setPositiveButton("立即下载", new OnClickListener() {
            @Override @SensorsDataInstrumented public void onClick(View v) {
              fetchVideoList();
              SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
          }).setNegativeButton("取消", new OnClickListener() {
            @Override @SensorsDataInstrumented public void onClick(View v) {
              exitWithConfirm(true);
              SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
          });
      dialog.show();
    } else {
      // Each call builds a new adapter, so an online re-fetch replaces the list completely.
      adapter = new VideoListAdapter(this, modules, urlPrefix, bookId);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(this);
      // When the caller passed a module name, scrolls to the first module whose label matches
      // exactly and stops searching.
      if (!TextUtils.isEmpty(moduleName)) {
        for (int i = 0; i < modules.size(); i++) {
          if (modules.get(i).getLabel().equals(moduleName)) {
            final int index = i;
            // Posted with runOnUiThread so the selection runs on the UI thread even when reached
            // from the network callback.
            this.runOnUiThread(new Runnable() {
              @Override public void run() {
                listView.setSelection(index);
              }
            });
            return;
          }
        }
      }
    }
  }

  /**
   * position indexes modules directly and is the same index later passed to
   * RoleTalkChoicesActivity.
   */
  @Override @SensorsDataInstrumented public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    AudioInfo module = modules.get(position);
    // Example: without a purchase, tapping "MODULE 1 - Unit 1" goes straight to the download
    // check, while tapping "MODULE 2" saves its position and asks handleAction to verify access,
    // which then repeats the same check.
    if (!purchased && !module.getLabel().equals("MODULE 1 - Unit 1")) {
      pendingPosition = position;
      handleAction(ActionType.OPEN_VIDEO, null);
    } else {
      if (SDKClient.getService(FlippedApi.class).isModuleDownloaded(this, bookId, module.getLabel())) {
        openRoleTalkChoices(position);
      } else {
        showDownloadPrompt(module.getLabel(), position);
      }
    }
    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
  }

  /**
   * Asks before downloading one module's role-play resources; cancel only closes the prompt.
   */
  private void showDownloadPrompt(final String moduleName, final int position) {
    if (destroyed) return;
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
    dialog = new AlertDialog(this).builder().setMsg("当前" + moduleName + "扮角色资源未下载，需要立即下载")
        .setCancelable(false)
        .setPositiveButton("立即下载", new OnClickListener() {
          @Override @SensorsDataInstrumented public void onClick(View v) {
            showRoleDownloadDialog(moduleName, position);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
          }
        })
        .setNegativeButton("取消",
            new OnClickListener() {
              @Override @SensorsDataInstrumented public void onClick(View v) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
              }
            });
    dialog.show();
  }

  private void showRoleDownloadDialog(final String moduleName, final int position) {
    int netWorkType = NetUtils.getNetWorkType(this);
    // Type 2 asks for confirmation with dialog_download_toast_hint first, type 0 shows the timeout
    // message, and any other type starts the download at once.
    if (netWorkType == 2) {
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
      dialog = new AlertDialog(this).builder().setMsg(getString(R.string.dialog_download_toast_hint))
          .setCancelable(false)
          .setPositiveButton(getString(R.string.continue_download), new OnClickListener() {
            @Override @SensorsDataInstrumented public void onClick(View view) {
              // This local DownloadDialog shadows the field, so later alerts do not dismiss it.
              DownloadDialog dialog = new DownloadDialog(VideoListActivity.this, R.style.dialog);
              dialog.setBookID(bookId);
              dialog.setModuleName(moduleName);
              dialog.setDialogTitle(moduleName + "扮角色");
              dialog.setListener(new DownloadDialog.OnDownloadListener() {
                // A successful download opens the role-talk screen for the same list position.
                @Override public void onSuccess() {
                  openRoleTalkChoices(position);
                }
              });
              dialog.show();
              SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
          }).setNegativeButton(getString(R.string.closed_download), new OnClickListener() {
            @Override @SensorsDataInstrumented public void onClick(View view) {
              SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
          });
      dialog.show();
    } else {
      if (netWorkType == 0) {
        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }
        dialog = new AlertDialog(this).builder().setMsg(getResources().getString(R.string.timeout))
            .setCancelable(false)
            .setPositiveButton("确定", new OnClickListener() {
              @Override @SensorsDataInstrumented public void onClick(View view) {
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
              }
            });
        dialog.show();
      } else {
        DownloadDialog dialog = new DownloadDialog(this, R.style.dialog);
        dialog.setBookID(bookId);
        dialog.setModuleName(moduleName);
        dialog.setDialogTitle(moduleName + "扮角色");
        dialog.setListener(new DownloadDialog.OnDownloadListener() {
          @Override public void onSuccess() {
            openRoleTalkChoices(position);
          }
        });
        dialog.show();
      }
    }
  }

  private String removeFlagSuffix(String bookId) {
    // replace removes every "_F", not only a trailing one: "1234_F" gives "1234" and "A_FB_F"
    // gives "AB".
    return bookId.replace("_F", "");
  }

  /**
   * The receiving screen gets the book id and the module's index in the list.
   */
  private void openRoleTalkChoices(int position) {
    Intent intent = new Intent(this, RoleTalkChoicesActivity.class);
    intent.putExtra("bookID", bookId);
    intent.putExtra("position", position);
    startActivity(intent);
  }

  @Override @SensorsDataInstrumented public void onClick(View view) {
    if (view.getId() == R.id.llLeft) {
      // Not forced, so a running download triggers the confirmation dialog.
      exitWithConfirm(false);
    } else if (view.getId() == R.id.tvDownload) {
      // When offline, tracks the click and returns early so the tracking call at the end is not
      // reached twice.
      if (NetUtils.getNetWorkType(this) == 0) {
        showErrorDialog(getResources().getString(R.string.timeout));
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
        return;
      }
      // Without a known purchase, handleAction checks authorization first and then opens the same
      // screen.
      if (purchased) {
        openDownloadModule("downloadByBook", "扮角色下载");
      } else {
        handleAction(ActionType.OPEN_DOWNLOAD, null);
      }
    } else if (view.getId() == R.id.tvUpdate) {
      if (NetUtils.getNetWorkType(this) == 0) {
        showErrorDialog(getResources().getString(R.string.timeout));
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
        return;
      }
      if (purchased) {
        openDownloadModule("downloadByUpdate", "扮角色更新");
      } else {
        handleAction(ActionType.OPEN_UPDATE, null);
      }
    }
    SensorsDataAutoTrackHelper.trackViewOnClick(view);
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // super is skipped for the back key, so the default finish never runs and leaving always goes
    // through exitWithConfirm.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      exitWithConfirm(false);
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Handles numeric codes from fetchSystemData and checkLogin; codes 8004, 8005 and 8006 cast
   * param to boolean, so it must be a Boolean for them.
   */
  @Override public void onMessage(int type, Object param) {
    switch (type) {
      // Unlike the default branch, this case builds the alert without checking destroyed.
      case 8002:
        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }
        dialog = new AlertDialog(this).builder().setMsg(param.toString()).setCancelable(false)
            .setPositiveButton("确定", new OnClickListener() {
              @Override @SensorsDataInstrumented public void onClick(View v) {
                exitWithConfirm(true);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
              }
            });
        dialog.show();
        break;
      case 8004:
        updateButton.setVisibility(((boolean) param) ? View.VISIBLE : View.INVISIBLE);
        break;
      case 8005:
        // True means a login check is needed; the results come back through this same listener.
        if ((boolean) param) SDKClient.getService(FlippedApi.class).checkLogin(this, this);
        break;
      case 8006:
        purchased = ((boolean) param);
        break;
      case 9003:
        // Phone binding results arrive through onSuccess, onError and onCancle below.
        SDKClient.getService(FlippedApi.class).bindPhone(this, this);
        break;
      case 8007:
        // param carries the value handed to authorizePhone; its results come back through the
        // onPhoneAuth callbacks.
        SDKClient.getService(FlippedApi.class).authorizePhone(this, param.toString(), this);
        break;
      case 8009: {//时间不准确
        FlippedjxbUtils.showToast(this, "安卓系统时间不准确!", Toast.LENGTH_SHORT);
        exitWithConfirm(true);
        break;
      }
      case 8008:
      case 8011:
        //ignore
        break;
      case 9001: {
        exitWithConfirm(true);
        break;
      }
      // Any other code shows param as text and forces an exit when confirmed.
      default:
        if (destroyed) return;
        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }
        dialog = new AlertDialog(this).builder().setMsg(param.toString()).setCancelable(false)
            .setPositiveButton("确定", new OnClickListener() {
              @Override @SensorsDataInstrumented public void onClick(View v) {
                exitWithConfirm(true);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
              }
            });
        dialog.show();
        break;
    }
  }

  @Override public void onSuccess(String msg) {
    FlippedjxbUtils.showToast(this, msg, Toast.LENGTH_SHORT);
  }

  @Override public void onError(String msg) {
    FlippedjxbUtils.showToast(this, msg, Toast.LENGTH_SHORT);
  }

  /**
   * Cancelling phone binding leaves the screen without the download confirmation.
   */
  @Override public void onCancle() {
    exitWithConfirm(true);
  }

  /**
   * Replaced wholesale by each onUseModuleString call.
   */
  private HashMap<String, String> moduleStrings = new HashMap<>();

  @Override public void onUseModuleString(HashMap<String, String> moduleDict, String timeStamp) {
    this.moduleStrings = moduleDict;
  }

  /**
   * 提示购买本书
   */
  private void showBuyBookDialog() {
    // Sends the user to payment; the positive button also finishes the open role-talk screens and
    // this one, so none of them stays open during payment.
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
    dialog =
        new AlertDialog(this).builder().setMsg("请购买本书后再进行操作").setCancelable(false).setPositiveButton("前往购买",
            new OnClickListener() {
              @Override @SensorsDataInstrumented public void onClick(View v) {
                SDKClient.getService(FlippedApi.class).sendOrderPay(VideoListActivity.this, bookId, extraSerializable);
                if (RoleTalkActivity.instance != null) RoleTalkActivity.instance.finish();
                if (RoleTalkChoicesActivity.currentInstance != null) RoleTalkChoicesActivity.currentInstance.finish();
                exitWithConfirm(true);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
              }
            }).setNegativeButton("取消", new OnClickListener() {
              @Override @SensorsDataInstrumented public void onClick(View v) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
              }
            });
    dialog.show();
  }

  /**
   * Nothing is done on success; only failure or cancel closes the screen.
   */
  @Override public void onPhoneAuthSuccess(String msg) {
  }

  @Override public void onPhoneAuthError(String msg) {
    exitWithConfirm(true);
  }

  @Override public void onPhoneAuthCancle() {
    exitWithConfirm(true);
  }

  /**
   * What handleAction does once access is confirmed: OPEN_VIDEO reads pendingPosition,
   * OPEN_DOWNLOAD and OPEN_UPDATE open DownloadByModuleActivity, and DOWNLOAD uses the module name
   * argument.
   */
  public enum ActionType {
    DOWNLOAD,
    OPEN_VIDEO,
    OPEN_DOWNLOAD,
    OPEN_UPDATE
  }

  public void handleAction(final ActionType actionType, final String downloadModuleName) {
    String userID = SDKClient.getService(FlippedApi.class).getUser(this).getThirdID();
    // An empty third-party id means not logged in; going to login sends a broadcast and
    // force-exits this screen.
    if (TextUtils.isEmpty(userID)) {
      if (destroyed) return;
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
      dialog = new AlertDialog(this).builder().setMsg("您还未登陆，请登陆再操作！").setCancelable(false)
          .setPositiveButton("前往登陆", new OnClickListener() {
            @Override @SensorsDataInstrumented public void onClick(View v) {
              SDKClient.getService(FlippedApi.class).sendLoginBroadcast(VideoListActivity.this, extraSerializable);
              exitWithConfirm(true);
              SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
          }).setNegativeButton("取消", new OnClickListener() {
            @Override @SensorsDataInstrumented public void onClick(View v) {
              SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
          });
      dialog.show();
    } else {
      showProgress(getString(R.string.module_toast));
      awaitingModuleCheck = true;
      // Uses its own listener, so these replies are not handled by the activity's onMessage.
      SDKClient.getService(FlippedApi.class).checkAuth(this, bookId, new SystemListener() {
        @Override public void onMessage(int type, Object param) {
          switch (type) {
            case 8006:
              // purchased is updated on every 8006 reply, but only the first reply after this call
              // runs the action.
              purchased = ((boolean) param);
              if (awaitingModuleCheck) {
                awaitingModuleCheck = false;
                progressDialog.dismiss();
                if (purchased) {
                  switch (actionType) {
                    case OPEN_VIDEO:
                      AudioInfo module = (AudioInfo) modules.get(pendingPosition);
                      if (SDKClient.getService(FlippedApi.class).isModuleDownloaded(VideoListActivity.this, bookId, module.getLabel())) {
                        openRoleTalkChoices(pendingPosition);
                      } else {
                        showDownloadPrompt(module.getLabel(), pendingPosition);
                      }
                      break;
                    case OPEN_DOWNLOAD:
                      openDownloadModule("downloadByBook", "扮角色下载");
                      break;
                    case OPEN_UPDATE:
                      openDownloadModule("downloadByUpdate", "扮角色更新");
                      break;
                    case DOWNLOAD:
                      showDownloadDialog(downloadModuleName);
                      break;
                  }
                } else {
                  // A book whose pay state is WAITEAUTH gets a wait message instead of the buy
                  // prompt.
                  PayState payState = SDKClient.getService(FlippedApi.class).getPayState(VideoListActivity.this, bookId);
                  if (payState == PayState.WAITEAUTH) {
                    showErrorDialog("请等待书本购买信息同步，若30分钟后还出现该信息，请联系我们。");
                  } else {
                    showBuyBookDialog();
                  }
                }
              }
              break;
            // Other codes close the spinner and show the message, but leave awaitingModuleCheck
            // set, so a later 8006 would still run the pending action.
            default:
              progressDialog.dismiss();
              showErrorDialog(param.toString());
              break;
          }
        }

        @Override public void onUseModuleString(HashMap<String, String> moduleDict, String timeStamp) {
        }
      });
    }
  }

  /**
   * Replaces any spinner still showing with a new one; it can be cancelled, so the user can back
   * out of a slow request.
   */
  private void showProgress(String message) {
    if (!destroyed && progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    progressDialog = new ProgressDialog(this, R.style.my_dialog);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setMessage(message);
    progressDialog.setCancelable(true);
    progressDialog.show();
  }

  /**
   * Offline shows the timeout message; a purchased book or the module labelled "MODULE 1 - Unit 1"
   * downloads at once, and anything else goes through handleAction with DOWNLOAD.
   */
  public void requestDownload(String moduleName) {
    if (NetUtils.getNetWorkType(this) == 0) {
      showErrorDialog(getResources().getString(R.string.timeout));
    } else {
      if (purchased || moduleName.equals("MODULE 1 - Unit 1")) {
        showDownloadDialog(moduleName);
      } else {
        handleAction(ActionType.DOWNLOAD, moduleName);
      }
    }
  }

  /**
   * Unlike showMessageDialog, the button only closes the alert and the activity stays open.
   */
  private void showErrorDialog(String message) {
    if (destroyed) return;
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
    dialog = new AlertDialog(this).builder()
        .setMsg(message)
        .setCancelable(false)
        .setPositiveButton("确定", new OnClickListener() {
          @Override @SensorsDataInstrumented public void onClick(View view) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
          }
        });
    dialog.show();
  }

  private void showDownloadDialog(String moduleName) {
    DownloadDialog dialog = new DownloadDialog(this, R.style.dialog);
    dialog.setBookID(bookId);
    dialog.setDialogTitle(moduleName + " 扮角色");
    dialog.setModuleName(moduleName);
    dialog.setListener(new DownloadDialog.OnDownloadListener() {
      @Override public void onSuccess() {
        // Refreshes the list to show the new download state; adapter must already exist, which
        // showModuleList ensures once the list is non-empty.
        adapter.notifyDataSetChanged();
      }
    });
    dialog.show();
  }

  /**
   * flag is "downloadByBook" for the full download or "downloadByUpdate" for updates, and title is
   * shown on that screen.
   */
  private void openDownloadModule(String flag, String title) {
    Intent intent = new Intent(this, DownloadByModuleActivity.class);
    intent.putExtra("action", flag);
    intent.putExtra("title", title);
    intent.putExtra("bookID", bookId);
    startActivity(intent);
  }

  private void exitWithConfirm(boolean isForce) {
    // isOnline() is read as "a download is running"; it is queried before the destroyed check.
    boolean isDownloading = SDKClient.getService(FlippedApi.class).isOnline();
    if (destroyed) return;
    // Not forced with an active download: asks first, and "continue" pauses all downloads before
    // finishing. Forced with an active download: pauses and finishes at once. No download: just
    // finishes.
    if (isDownloading && !isForce) {
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
      dialog = new AlertDialog(this).builder().setMsg("当前课本有单元正在下载，退出课本会暂停所有单元下载！").setCancelable(false)
          .setPositiveButton("继续退出", new OnClickListener() {
            @Override @SensorsDataInstrumented public void onClick(View v) {
              SDKClient.getService(FlippedApi.class).pauseAllDownloads(VideoListActivity.this);
              VideoListActivity.this.finish();
              SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
          }).setNegativeButton("返回课本", new OnClickListener() {
            @Override @SensorsDataInstrumented public void onClick(View v) {
              SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
          });
      dialog.show();
    } else if (isDownloading) {
      SDKClient.getService(FlippedApi.class).pauseAllDownloads(VideoListActivity.this);
      finish();
    } else {
      finish();
    }
  }
}
