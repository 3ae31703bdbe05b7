/*
 * Loads one video module's caption file and lets the user pick a single role, or all roles, before
 * opening RoleTalkActivity with that choice. initData reads the intent extras. loadModules then
 * takes the module list from a cached file, or downloads and caches it, and openSelectedModule
 * resolves currentPosition and either runs the login and purchase checks or calls loadCaptions.
 * loadCaptions parses the caption file on a worker thread: parseCaptions fills roleTalkData and
 * signals handler, which rebuilds the role options on the main thread and records the pick in
 * selectedRoleIndex. SDK results arrive through onMessage and a local broadcast receiver, and
 * several late callbacks check activityDestroyed to skip UI work after onDestroy.
 */
package com.galveren.ienglish.speech.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iss.access.exception.HttpException;
import com.galveren.flippedjxb.dialog.AlertDialog;
import com.galveren.flippedjxb.dialog.DownloadDialog;
import com.galveren.flippedjxb.dialog.LoadingDialog;
import com.galveren.flippedjxb.sdk.Help.BitmapHelp;
import com.galveren.flippedjxb.sdk.Listener.PhoneAuthListener;
import com.galveren.flippedjxb.sdk.Listener.PhoneBingListener;
import com.galveren.flippedjxb.sdk.Listener.SystemListener;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.data.PayState;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.utils.FileUtil;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;
import com.galveren.flippedjxb.utils.NetUtils;
import com.galveren.flippedjxb.utils.SDKAppManager;
import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.model.SubTitleGroup;
import com.galveren.ienglish.speech.model.SubTitleItem;
import com.galveren.ienglish.speech.model.AudioInfo;
import com.galveren.ienglish.speech.parser.ModuleListParser;
import com.jalrorix.commonlib.view.CircleImageView;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity is its own click listener for the header views. It is also the listener passed to
 * fetchSystemData, checkAuth, authorizePhone, checkLogin and bindPhone, so their results come back
 * to the callback methods further down.
 */
public class RoleTalkChoicesActivity extends Activity implements View.OnClickListener, PhoneAuthListener,PhoneBingListener,SystemListener{

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the instance being
     * destroyed, so an older instance going away never clears a newer one.
     */
    public static RoleTalkChoicesActivity currentInstance = null;

    /**
     * Created in initData and used by handler to load each role picture from its file path into a
     * CircleImageView.
     */
    public com.iss.access.BitmapLoader bitmapUtils;

    private LinearLayout
            nextLayout,
            backLayout,
            rightLayout,
            leftLayout;
    private TextView
            moduleNameView,
            roleName;
    private ImageView menuView, settingView;
    private HorizontalScrollView roleScrollView;
    private CircleImageView roleImage;

    private FrameLayout roleEnterLayout;

    /**
     * bookId comes from the "bookID" extra and goes through normalizeBookId before it is used in
     * storage paths and the meta request.
     */
    private String bookId;
    /**
     * Filled by ModuleListParser in loadModules or downloadModules. currentPosition indexes into
     * it and is -1 when the intent has no "position" extra.
     */
    private ArrayList<AudioInfo> moduleItems;
    private int currentPosition;
    /**
     * When currentPosition is -1, openSelectedModule uses these two names to find the position.
     * After that they are overwritten with the label and file path of the chosen item.
     */
    private String moduleName,voiceName;

    private LoadingDialog loadingDialog;

    /**
     * Replaced by parseCaptions on the worker thread. Per-role options are built only when its
     * group id is 1; otherwise the list holds just the all-roles entry.
     */
    private SubTitleGroup roleTalkData;

    /**
     * -1 means all roles. Any other value is the index of the first caption item spoken by the
     * chosen role, not the option's place in the row, and it is sent to RoleTalkActivity as
     * "rolePosition".
     */
    private int selectedRoleIndex = -1;
    /**
     * Distinct role texts already shown. It is cleared at the start of every handler run so each
     * role gets exactly one option.
     */
    private List<String> roleNames = new ArrayList<>();

    private AlertDialog alertDialog;
    /**
     * Set by checkLogin just before checkAuth. The 8006 branch of onMessage acts only while it is
     * set and clears it, so a later 8006 result updates the flag without reopening the module.
     */
    private boolean speechCheckPending;
    private ProgressDialog progressDialog;

    /**
     * Reset to false by initData and set to true in onDestroy. The handler, the worker's failure
     * path and the dialog builders check it before touching views.
     */
    private boolean activityDestroyed;

    private BroadcastReceiver systemReceiver;
    /**
     * The "ser" extra, passed on unchanged to the login broadcast and the order-pay call.
     */
    private Serializable serialExtra;
    /**
     * A new row is made by initData on each load. addAllRolesOption and handler fill it, and
     * handler attaches it as the only child of roleScrollView.
     */
    LinearLayout choicesLayout;


    /*
     * 解析Caption之后的Handler
     * */
    private Handler handler = new Handler(){
        // Runs on the main thread after parseCaptions sends its message. It dismisses the loading
        // dialog and clears the old options, adds the all-roles entry first so it sits leftmost
        // and resets the selection, then adds one entry per distinct role in caption order.
        // Example: items spoken by Tom, Amy and Tom give the options All, Tom (index 0) and Amy
        // (index 1).
        public void handleMessage(Message msg) {
            // The message can arrive after onDestroy because parsing runs on another thread, and
            // by then loadingDialog may already be null.
            if (activityDestroyed) {
                return;
            }
            loadingDialog.dismiss();
            roleScrollView.removeAllViews();
            roleNames.clear();
            AudioInfo item = moduleItems.get(currentPosition);
            // Computed once and reused for every role picture path built in this run, including
            // the paths inside the click listeners.
            final String resPath =getResourceDir(item.getLabel());
            addAllRolesOption();
            // Group id 1 comes from a "role:1" header line in the caption file.
            if(roleTalkData.getGroupId()==1){
                for (int i=0;i<roleTalkData.getItems().size();i++){
                    // Captured per loop pass so each click listener keeps the caption index where
                    // its role first appears.
                    final int roleIndex = i;
                    final String roleText = roleTalkData.getItems().get(i).getDisplayText();
                    // Only the first caption of each role creates an option. Later lines by the
                    // same role are skipped here, but their indexes stay valid in roleTalkData.
                    if (!roleNames.contains(roleText)){
                        roleNames.add(roleText);
                        LinearLayout singleRoleLayout = new LinearLayout(RoleTalkChoicesActivity.this);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.rightMargin = FlippedjxbUtils.dip2px(RoleTalkChoicesActivity.this, 10);
                        params.leftMargin = FlippedjxbUtils.dip2px(RoleTalkChoicesActivity.this, 10);
                        params.gravity = Gravity.CENTER;
                        singleRoleLayout.setLayoutParams(params);
                        singleRoleLayout.setOrientation(LinearLayout.VERTICAL);
                        singleRoleLayout.setGravity(Gravity.CENTER);
                        CircleImageView roleImageView = new CircleImageView(RoleTalkChoicesActivity.this);
                        ViewGroup.LayoutParams roleImageParams = new  ViewGroup.LayoutParams(FlippedjxbUtils.dip2px(RoleTalkChoicesActivity.this, 70),FlippedjxbUtils.dip2px(RoleTalkChoicesActivity.this, 70));
                        roleImageView.setLayoutParams(roleImageParams);
                        roleImageView.setImageResource(R.drawable.ienglish_fail_img);
                        roleImageView.setBorderColor(Color.parseColor("#c3c3c3"));
                        roleImageView.setBorderWidth(FlippedjxbUtils.dip2px(RoleTalkChoicesActivity.this,1));
                        // The picture path is the resource dir plus encode32 of a relative path.
                        // Example: label "MODULE 1 - Unit 1", file "a.mp4" and role "Tom" give
                        // "data/MODULE 1 - Unit 1/mp4/captions/roleimg/a/Tom.jpg" before encode32. The
                        // click handler below builds the same path for the header image.
                        bitmapUtils.display(roleImageView, resPath+ SDKClient.getService(FlippedApi.class).encode32("data/" + item.getLabel() + "/mp4/captions/roleimg/" + item.getFilePath().replace(".mp4", "") + "/" + roleText + ".jpg"));
                        TextView roleName = new TextView(RoleTalkChoicesActivity.this);
                        roleName.setText(roleText);
                        roleName.setSingleLine(false);
                        ViewGroup.LayoutParams roleNameParams = new  ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        roleName.setLayoutParams(roleNameParams);
                        roleName.setGravity(Gravity.CENTER);
                        // A click records the role's caption index and copies its name and picture
                        // into the header views that show the current choice.
                        singleRoleLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(View arg0) {
                                selectedRoleIndex = roleIndex;
                                RoleTalkChoicesActivity.this.roleName.setText(roleText);
                                bitmapUtils.display(roleImage, resPath+ SDKClient.getService(FlippedApi.class).encode32("data/" + item.getLabel() + "/mp4/captions/roleimg/" + item.getFilePath().replace(".mp4", "") + "/" + roleText + ".jpg"));
                                SensorsDataAutoTrackHelper.trackViewOnClick(arg0);
                            }
                        });
                        singleRoleLayout.addView(roleImageView);
                        singleRoleLayout.addView(roleName);
                        choicesLayout.addView(singleRoleLayout);
                    }
                }
            }
            // HorizontalScrollView accepts a single direct child, which is why removeAllViews
            // above must run before this addView.
            roleScrollView.addView(choicesLayout);
        };
    };

    /**
     * Besides adding the first option, this puts the header back into the all-roles state and sets
     * selectedRoleIndex to -1. Every rebuild of the row therefore starts with no single role
     * chosen.
     */
    private void addAllRolesOption() {
        LinearLayout singleRoleLayout = new LinearLayout(RoleTalkChoicesActivity.this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = FlippedjxbUtils.dip2px(RoleTalkChoicesActivity.this, 10);
        params.leftMargin = FlippedjxbUtils.dip2px(RoleTalkChoicesActivity.this, 10);
        params.gravity = Gravity.CENTER;
        singleRoleLayout.setLayoutParams(params);
        singleRoleLayout.setOrientation(LinearLayout.VERTICAL);
        singleRoleLayout.setGravity(Gravity.CENTER);
        selectedRoleIndex = -1;
        // roleName here still means the header field, because the local TextView with the same
        // name is declared only further down.
        roleName.setText("全部角色");
        roleImage.setImageResource(R.drawable.ienglish_pic_all_role);
        CircleImageView roleImageView = new CircleImageView(RoleTalkChoicesActivity.this);
        ViewGroup.LayoutParams roleImageParams = new  ViewGroup.LayoutParams(FlippedjxbUtils.dip2px(RoleTalkChoicesActivity.this, 70),FlippedjxbUtils.dip2px(RoleTalkChoicesActivity.this, 70));
        roleImageView.setLayoutParams(roleImageParams);
        roleImageView.setImageResource(R.drawable.ienglish_pic_all_role);
        roleImageView.setBorderColor(Color.parseColor("#c3c3c3"));
        roleImageView.setBorderWidth(FlippedjxbUtils.dip2px(RoleTalkChoicesActivity.this,1));
        TextView roleName = new TextView(RoleTalkChoicesActivity.this);
        roleName.setText("全部角色");
        roleName.setSingleLine(false);
        ViewGroup.LayoutParams roleNameParams = new  ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        roleName.setLayoutParams(roleNameParams);
        roleName.setGravity(Gravity.CENTER);
        singleRoleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View arg0) {
                // Clicking the entry returns to the all-roles state and uses the drawable, since
                // there is no per-role picture file for it.
                selectedRoleIndex = -1;
                RoleTalkChoicesActivity.this.roleName.setText("全部角色");
                roleImage.setImageResource(R.drawable.ienglish_pic_all_role);
                SensorsDataAutoTrackHelper.trackViewOnClick(arg0);
            }
        });
        singleRoleLayout.addView(roleImageView);
        singleRoleLayout.addView(roleName);
        choicesLayout.addView(singleRoleLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views must be bound before initData runs, because the handler and addAllRolesOption
        // write to roleName, roleImage and roleScrollView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ienglish_role_talk_choices);
        SDKAppManager.getManager().addActivity(this);
        currentInstance = this;

        roleScrollView = (HorizontalScrollView) findViewById(R.id.role_choices);
        nextLayout = (LinearLayout) findViewById(R.id.llNext);
        moduleNameView = (TextView) findViewById(R.id.tvModuleName);
        backLayout = (LinearLayout) findViewById(R.id.llBack);
        rightLayout = (LinearLayout) findViewById(R.id.llRight);
        settingView = (ImageView) findViewById(R.id.ivSetting);
        menuView = (ImageView) findViewById(R.id.ivMenu);
        leftLayout = (LinearLayout)findViewById(R.id.llLeft);
        roleName = (TextView) findViewById(R.id.role_name);
        roleImage = (CircleImageView) findViewById(R.id.role_img);
        roleEnterLayout = (FrameLayout)findViewById(R.id.role_enter);
        roleEnterLayout.setOnClickListener(this);
        menuView.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        nextLayout.setOnClickListener(this);
        leftLayout.setOnClickListener(this);

        // Gives the field a non-null value until parseCaptions replaces it with the parsed group.
        roleTalkData = new SubTitleGroup();
        initData();

        /**
         * 使用本地广播注册系统广播事件监听者
         */
        systemReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("com.galveren.flippedjxb.SYSTEM_MESSAGE"))
                {
                    if (isFinishing()) {
                        //表示当前的界面处于消毁状态
                        return;
                    }

                    // An intent with no "code" extra is treated as 8002, so it shows the
                    // busy-server text.
                    int code = intent.getIntExtra("code", 8002);

                    String message = "";

                    //强制关闭其它的信息提示框
                    if(RoleTalkChoicesActivity.this.alertDialog != null && RoleTalkChoicesActivity.this.alertDialog.isShowing())
                    {
                        RoleTalkChoicesActivity.this.alertDialog.dismiss();
                    }

                    switch(code)
                    {
                        case 8002:
                            message = "服务器繁忙，请返回重试";
                            break;
                        case 8001:
                            message = "你的账号已在别的设备登录，如不是你本人操作，请更改密码！";
                            break;
                        case 9001:
                            message = RoleTalkChoicesActivity.this.getResources().getString(R.string.app_lost);
                            break;
                        default:
                            break;
                    }

                    // Only codes 8001, 8002 and 9001 produce a text. Any other code still
                    // dismisses the previous dialog above, but then shows nothing.
                    if(!TextUtils.isEmpty(message))
                    {
                        RoleTalkChoicesActivity.this.alertDialog = new AlertDialog(RoleTalkChoicesActivity.this).builder().
                                setMsg(message).setCancelable(false).setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(View view) {
                                RoleTalkChoicesActivity.this.finish();
                                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                            }
                        });
                        RoleTalkChoicesActivity.this.alertDialog.show();
                    }
                }
            }
        };

        // Registered through LocalBroadcastManager, so only broadcasts sent through the same
        // manager in this process reach it. onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galveren.flippedjxb.SYSTEM_MESSAGE");
        LocalBroadcastManager.getInstance(
                RoleTalkChoicesActivity.this).registerReceiver(
                systemReceiver, intentFilter);
    }

    /**
     * Runs from onCreate and again from onNewIntent. It reads the extras fresh and starts a new
     * choices row, shows the loading dialog that the handler or an error path later dismisses,
     * loads the module list, and requests system data whose results come back through onMessage.
     */
    private void initData(){
        activityDestroyed = false;
        bitmapUtils = BitmapHelp.getBitmapUtils(this);
        choicesLayout = new LinearLayout(RoleTalkChoicesActivity.this);
        choicesLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        choicesLayout.setLayoutParams(params);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        bookId = getIntent().getStringExtra("bookID");
        // -1 is the marker openSelectedModule checks before it looks the module up by name.
        currentPosition = getIntent().getIntExtra("position", -1);
        moduleName = getIntent().getStringExtra("moduleName");
        voiceName = getIntent().getStringExtra("voiceName");
        serialExtra = getIntent().getSerializableExtra("ser");
        loadModules();
        SDKClient.getService(FlippedApi.class).fetchSystemData(this,bookId,this);
    }

    private void loadModules(){
        // The cached list is read and parsed on the main thread. Only a missing file causes a
        // network request.
        if(new File(getModuleListPath()).exists())
        {
            moduleItems = ModuleListParser.parse(FileUtil.readFile(getModuleListPath()));
            openSelectedModule();
        }
        else
        {
            downloadModules();
        }
    }

    /**
     * 请求目录列表
     * */
    private void downloadModules(){
        // A network type of 0 shows the timeout text and sends no request.
        if (NetUtils.getNetWorkType(this) == 0) {
            showErrorDialog(getResources().getString(R.string.timeout));
        }else {
            // The response is a JSON object whose "data" string holds the module list text. It is
            // parsed before it is saved, so if reading the JSON or parsing throws, nothing is
            // written to the cache.
            SDKClient.getService(FlippedApi.class).getOnlineMeta("mp4",normalizeBookId(bookId), new com.iss.access.http.callback.RequestCallBack<String>() {
                @Override
                public void onSuccess(com.iss.access.http.ResponseInfo<String> response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.result);
                        String xmlString = jsonObject.getString("data");
                        moduleItems = ModuleListParser.parse(xmlString);
                        saveModuleList(xmlString);
                        openSelectedModule();
                    } catch (Exception e) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        showErrorDialog("服务器繁忙，请返回重试");
                    }
                }
                @Override
                public void onFailure(HttpException arg0,String arg1) {
                    // Shows the message passed in by the HTTP callback, and that dialog's button
                    // closes the activity.
                    showErrorDialog(arg1);
                }
            });
        }
    }

    /**
     * Does nothing once the activity is destroyed. Otherwise it replaces any dialog on screen with
     * one that cannot be cancelled and whose button finishes the activity.
     */
    private void showErrorDialog(String errorMessage){
        if (!activityDestroyed) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = new AlertDialog(this).builder()
                    .setMsg(errorMessage).setCancelable(false)
                    .setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v){
                            finish();
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
            alertDialog.show();
        }

    }

    private void saveModuleList(String xmlString)
    {
        /*请求到xml后，进行存在在对应的位置*/
        if(new File(getModuleListPath()).exists())
        {
            // The old file is removed first, so the cache always holds the latest downloaded list.
            FileUtil.removeFile(getModuleListPath());
        }

        FileUtil.saveStringTofile(xmlString, new File(getModuleListPath()));
    }

    /**
     * 目录列表解析完成后，进行对应目录的打开
     * */
    private void openSelectedModule(){
        // An empty list offers to download the list again or to leave; a non-empty one is resolved
        // to a position.
        if(this.moduleItems.size() == 0)
        {
            if (!activityDestroyed) {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }

                alertDialog = new AlertDialog(this).builder().
                        setMsg("当前目录资源未下载，需要立即下载").setCancelable(false).setPositiveButton("立即下载", new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        downloadModules();
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                }).setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        finish();
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
                alertDialog.show();
            }
        }
        else
        {
            // Example: moduleName "MODULE 2" and voiceName "b" become "b.mp4", and the position
            // becomes the index of the item labelled "MODULE 2" with file path "b.mp4". The loop
            // does not stop at the first hit, so if several items match, the last one wins.
            if(this.currentPosition == -1 && !TextUtils.isEmpty(moduleName) && !TextUtils.isEmpty(voiceName)) {

                if(!voiceName.contains(".mp4")){
                    voiceName = voiceName+".mp4";
                }
                for (int i = 0; i < this.moduleItems.size(); i++) {
                    AudioInfo item = this.moduleItems.get(i);
                    if (item.getLabel().equals(moduleName)) {
                        if(item.getFilePath().equals(voiceName)){
                            this.currentPosition = i;
                        }
                    }
                }
            }

            // A position still at -1, or past the end of the list, closes the activity.
            if(this.currentPosition < this.moduleItems.size() && this.currentPosition != -1){
                this.moduleName = this.moduleItems.get(currentPosition).getLabel();
                this.voiceName = this.moduleItems.get(currentPosition).getFilePath();
                // The title view shows the item's audio URL value.
                moduleNameView.setText(moduleItems.get(currentPosition).getAudioUrl());
                // Unless the static purchased flag is set or the label is exactly "MODULE 1 - Unit
                // 1", captions are not read yet. checkLogin starts the auth check, and its 8006
                // result in onMessage reopens the module.
                if(!SpeechActivity.purchased && !(this.moduleName.equals("MODULE 1 - Unit 1"))){
                    loadingDialog.dismiss();
                    checkLogin();
                }else{
                    loadCaptions();
                }
            }else{
                finish();
            }
        }
    }

    /*
     * 获取目录文件保存路径
     */
    private String getModuleListPath()
    {
        // Built from the same save path, "bookDown" segment and normalized book id as
        // getResourceDir, with the list file encode32-named inside the book folder.
        return SDKClient.getService(FlippedApi.class).getSavePath() + SDKClient.getService(FlippedApi.class).encode32("bookDown") +
                File.separator + SDKClient.getService(FlippedApi.class).encode32(normalizeBookId(bookId)) + File.separator + SDKClient.getService(FlippedApi.class).
                encode32("videos.xml");
    }

    private void loadCaptions(){
        final AudioInfo item = moduleItems.get(currentPosition);
        final String captionPath = getResourceDir(item.getLabel())+SDKClient.getService(FlippedApi.class).encode32("data/"+ item.getLabel() +"/mp4/captions/"+item.getFilePath().replace(".mp4",".txt"));
        // Captions are read only when the module is marked as downloaded and the caption file
        // exists. Example: "a.mp4" maps to ".../captions/a.txt" before encode32. The file is read on a
        // worker thread, and the result comes back through handler.
        if(SDKClient.getService(FlippedApi.class).isModuleDownloaded(this, bookId, moduleItems.get(currentPosition).getLabel()) && new File(captionPath).exists()){
            Runnable runnable =new Runnable(){
                public void run() {
                    try {
                        // Parse errors, including runtime errors from malformed lines, are caught
                        // here and handed to the main thread through handler.post, so the download
                        // prompt is never built on the worker thread.
                        parseCaptions(FileUtil.readFile(captionPath));
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.post(new Runnable() {
                            public void run() {
                                if (!activityDestroyed) {
                                    loadingDialog.dismiss();
                                    showDownloadPrompt(item.getLabel(), currentPosition);
                                }
                            }
                        });
                    }
                }
            };
            // On success parseCaptions itself sends the message that handler handles, so this
            // thread never touches views.
            new Thread(runnable).start();
        }else{
            loadingDialog.dismiss();
            showDownloadPrompt(moduleItems.get(currentPosition).getLabel(),currentPosition);
        }
    }

    /**
     * The result ends with a separator, so callers append a relative path. The module segment goes
     * through encode16, while the other segments go through encode32.
     */
    private String getResourceDir(String moduleName){
        return SDKClient.getService(FlippedApi.class).getSavePath() + SDKClient.getService(FlippedApi.class).encode32("bookDown") +
                File.separator + SDKClient.getService(FlippedApi.class).encode32(normalizeBookId(bookId)) +
                File.separator + SDKClient.getService(FlippedApi.class).encode16(moduleName) + File.separator ;
    }

    private String normalizeBookId(String bookID){
        // String.replace removes every "_F", so "123_F" becomes "123" and the free and paid copies
        // of a book share one storage folder and meta id.
        return bookID.replace("_F", "");
    }

    /**
     * 接收文件，读到byte中，解析captions和translations
     * */
    private void parseCaptions(String string){
        roleTalkData = new SubTitleGroup();
        byte[] bytes = string.getBytes();
        InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(bytes));
        BufferedReader br = new BufferedReader(isr);
        String line;
        List<SubTitleItem> captions = new ArrayList<>();
        try {
            while( (line = br.readLine()) != null){
                if(TextUtils.isEmpty(line)){
                    continue;
                }
                if(line.contains("[")&&line.contains("]")) {
                    if(line.contains("role:")){
                        // Example: "[role:1]" yields the text between the last ":" and the last
                        // "]", which parses to 1.
                        roleTalkData.setGroupId(Integer.parseInt(line.substring(line.lastIndexOf(":")+1, line.lastIndexOf("]"))));
                    }else{
                        SubTitleItem caption = new SubTitleItem();
                        // Splits on "," and uses the first two parts. The raw start and end
                        // strings also go into the text and translation fields, and a line with
                        // fewer than two parts throws an index error that loadCaptions' worker
                        // catches.
                        String[] timestampString = line.substring(1, line.lastIndexOf("]")).split(",");
                        caption.setText(timestampString[0]);
                        caption.setStartTime(parseTimestamp(timestampString[0]));
                        caption.setTranslation(timestampString[1]);
                        caption.setEndTime(parseTimestamp(timestampString[1]));
                        if(line.contains("{")){
                            // The role tag is everything between the last "]" and the first "{".
                            String roleTag = line.substring(line.lastIndexOf("]")+1, line.indexOf("{"));
                            // A tag like "Tom:a1.mp3" is split into a display name and an audio
                            // file only in role mode. Otherwise the whole tag is taken as the
                            // audio file.
                            if(roleTag.contains(":")&&roleTalkData.getGroupId()==1){
                                caption.setDisplayText(roleTag.split(":")[0]);
                                caption.setAudioFile(roleTag.substring(roleTag.indexOf(":")+1, roleTag.length()));
                            }else{
                                caption.setAudioFile(roleTag);
                            }
                            caption.setSpeaker(line.substring(line.indexOf("{")+1,line.length()).replace("}",""));
                            captions.add(caption);
                        }else{
                            // Without a "{", the audio file takes the text after the last "]" and
                            // the speaker field the text after the first "]", so for a line with
                            // one "]" both hold the same text.
                            caption.setAudioFile(line.substring(line.lastIndexOf("]") + 1, line.length()));
                            caption.setSpeaker(line.substring(line.indexOf("]") + 1, line.length()));
                            captions.add(caption);
                        }
                    }
                }
            }
            roleTalkData.setItems(captions);
            // The message goes out only after every line is read, so handler always sees the
            // finished item list.
            handler.sendEmptyMessage(1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns "HH:mm:ss.fff" into milliseconds since midnight. The fraction is padded to three
     * digits because the SSS field reads digits as a plain millisecond count. Example:
     * "00:00:01.5" becomes "00:00:01.500" (the length minus the dot index goes 2, 3, 4). Parsing
     * it on the epoch day and subtracting midnight of that day in the same time zone cancels the
     * zone offset, which gives 1500. Any parse failure returns 0.
     */
    private long parseTimestamp(String timestamp){
        int dot = timestamp.lastIndexOf('.');
        while (dot >= 0 && timestamp.length() - dot < 4) {
            timestamp = timestamp + "0";
        }
        String time = "1970/01/01 " + timestamp;
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        long result = 0;
        try {
            Date t = df.parse(time);
            Date t0 = df.parse("1970/01/01 00:00:00.00");
            result = t.getTime() - t0.getTime();
        } catch (ParseException ignored) {
        }
        return result;
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.llLeft) {
            finish();
        } else if (id == R.id.llBack) {
            // The == 0 test runs first, so the index -1 is never read. Moving backward is allowed
            // only within the same label: if items 3 and 4 share a label, Back from 4 opens 3, and
            // Back from 3 shows a toast when item 2 has a different label.
            if(this.currentPosition == 0 || !moduleItems.get(this.currentPosition-1).getLabel().equals(moduleItems.get(this.currentPosition).getLabel())){
                FlippedjxbUtils.showToast(RoleTalkChoicesActivity.this,"已经是第一个了",Toast.LENGTH_SHORT);
            }else{
                startWithPosition(this.currentPosition - 1);
            }
        } else if (id == R.id.llNext) {
            // The end-of-list test runs first for the same reason, and Next likewise stays inside
            // the current label.
            if(this.currentPosition == this.moduleItems.size()-1 || !moduleItems.get(this.currentPosition+1).getLabel().equals(moduleItems.get(this.currentPosition).getLabel())){
                FlippedjxbUtils.showToast(RoleTalkChoicesActivity.this,"已经是最后一个了",Toast.LENGTH_SHORT);
            }else{
                startWithPosition(this.currentPosition + 1);
            }
        } else if (id == R.id.ivMenu) {
            Intent intent = new Intent(this, VideoListActivity.class);
            intent.putExtra("bookID", this.bookId);
            this.startActivity(intent);
        } else if (id == R.id.role_enter) {
            // Role play opens only for a module marked as downloaded, and it carries the whole
            // list, the position and the chosen role index.
            if(SDKClient.getService(FlippedApi.class).isModuleDownloaded(this, bookId, moduleItems.get(currentPosition).getLabel())) {
                Intent intentRoleTalk = new Intent(this, RoleTalkActivity.class);
                intentRoleTalk.putExtra("bookID", this.bookId);
                intentRoleTalk.putExtra("position", this.currentPosition);
                intentRoleTalk.putExtra("mainList",moduleItems);
                intentRoleTalk.putExtra("rolePosition", selectedRoleIndex);
                this.startActivity(intentRoleTalk);
            }else{
                showDownloadPrompt(moduleItems.get(currentPosition).getLabel(),currentPosition);
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Restarts this activity class for another position. If the intent reaches an existing
     * instance, onNewIntent reloads through initData; otherwise a new instance loads in onCreate.
     */
    private void startWithPosition(int position){
        Intent intent = new Intent(this,RoleTalkChoicesActivity.class);
        intent.putExtra("bookID",bookId);
        intent.putExtra("position",position);
        intent.putExtra("mainList",moduleItems);
        this.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in initData would keep returning the old extras and reload
        // the previous position.
        this.setIntent(intent);
        initData();
    }

    /**
     * 验证登录
     */
    public void checkLogin() {
        String thirdID = SDKClient.getService(FlippedApi.class).getUser(this).
                getThirdID();
        if (!TextUtils.isEmpty(thirdID)) {
            progressDialog = new ProgressDialog(RoleTalkChoicesActivity.this,
                    R.style.my_dialog);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog
                    .setMessage(getString(R.string.module_toast));
            progressDialog.setCancelable(true);
            progressDialog.show();
            this.speechCheckPending = true;
            SDKClient.getService(FlippedApi.class).checkAuth(this, bookId,this);
        } else {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = new AlertDialog(RoleTalkChoicesActivity.this).builder()
                    .setMsg("您还未登陆，请登陆再操作！").setCancelable(false)
                    .setPositiveButton("前往登陆", new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            SDKClient.getService(FlippedApi.class).sendLoginBroadcast(RoleTalkChoicesActivity.this,serialExtra);
                            finish();
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    })
                    .setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
            alertDialog.show();

        }
    }

    @Override
    public void onMessage(int msgState, Object data) {
        switch (msgState) {
            case 8007:
                SDKClient.getService(FlippedApi.class).authorizePhone(this,data.toString(), this);
                break;
            case 8005:
                if((Boolean)data){
                    SDKClient.getService(FlippedApi.class).checkLogin(this,this);
                }
                break;
            case 8004:
            case 8008:
            case 8011:
                break;
            case 8006:
                // The static flag is updated even when no check is pending, so a later
                // openSelectedModule in any instance skips the login step.
                SpeechActivity.purchased = (Boolean)data;
                if(this.speechCheckPending){
                    this.speechCheckPending = false;
                    progressDialog.dismiss();
                    if (SpeechActivity.purchased) {
                        AudioInfo item = moduleItems.get(currentPosition);
                        String captionPath = getResourceDir(item.getLabel())+SDKClient.getService(FlippedApi.class).encode32("data/"+ item.getLabel() +"/mp4/captions/"+item.getFilePath().replace(".mp4",".txt"));
                        // After a positive result the module is reopened through startWithPosition
                        // only when its caption file exists, so the reload reaches loadCaptions.
                        // Otherwise the download prompt is shown.
                        if(new File(captionPath).exists()) {
                            startWithPosition(currentPosition);
                        }else{
                            showDownloadPrompt(item.getLabel(),currentPosition);
                        }
                    } else if(!SpeechActivity.purchased && SDKClient.getService(FlippedApi.class).getPayState(this,bookId) == PayState.WAITEAUTH) {
                        if (!activityDestroyed) {
                            if (alertDialog != null && alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                            alertDialog = new AlertDialog(this).builder().setMsg("请等待书本购买信息同步，若30分钟后还出现该信息，请联系我们。").setCancelable(false).setPositiveButton("确定", new View.OnClickListener() {
                                @Override
                                @SensorsDataInstrumented
                                public void onClick(View v) {
                                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                                }
                            });
                            alertDialog.show();
                        }
                    }else {
                        showPurchasePrompt();
                    }
                }
                break;
            case 8009:
                FlippedjxbUtils.showToast(RoleTalkChoicesActivity.this,"安卓系统时间不准确!",Toast.LENGTH_SHORT);
                finish();
                break;
            case 9001:{
                finish();
                break;
            }
            case 9003:
                SDKClient.getService(FlippedApi.class).bindPhone(this, this);
                break;
            case 8002:{
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = new AlertDialog(this).builder().setMsg(data.toString()).setCancelable(false).setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        finish();
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
                alertDialog.show();
                break;
            }
            default:
                if(!activityDestroyed) {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    alertDialog = new AlertDialog(this).builder()
                            .setMsg(data.toString()).setCancelable(false).setPositiveButton("确定", new View.OnClickListener() {
                                @Override
                                @SensorsDataInstrumented
                                public void onClick(View v) {
                                    finish();
                                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                                }
                            });
                    alertDialog.show();
                }
        }
    }

    @Override
    public void onSuccess(String message) {
        // Both messages are shown as toasts, with 0 being Toast.LENGTH_SHORT.
        FlippedjxbUtils.showToast(this, message, 0);
    }

    @Override
    public void onError(String message) {
        FlippedjxbUtils.showToast(this, message, 0);
    }

    @Override
    public void onCancle() {
        finish();
    }

    /**
     * 手机验证成功
     */
    @Override
    public void onPhoneAuthSuccess(String phone) {
    }

    @Override
    public void onUseModuleString(HashMap<String,String> involvedBookIDs,String bookID) {
    }

    /**
     * The buy button starts the SDK order flow with serialExtra and finishes any open
     * RoleTalkActivity and VideoListActivity through their static instance fields, then this
     * screen. The cancel button finishes this screen and detaches the role-entry listener.
     */
    private void showPurchasePrompt() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        alertDialog = new AlertDialog(this).builder().
                setMsg("请购买本书后再进行操作").setCancelable(false).setPositiveButton("前往购买", new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                SDKClient.getService(FlippedApi.class).sendOrderPay(RoleTalkChoicesActivity.this,bookId,serialExtra);
                if(RoleTalkActivity.instance!=null) {
                    RoleTalkActivity.instance.finish();
                }

                if(VideoListActivity.instance!=null){
                    VideoListActivity.instance.finish();
                }
                RoleTalkChoicesActivity.this.finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        }).setNegativeButton("取消", new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                RoleTalkChoicesActivity.this.finish();
                roleEnterLayout.setOnClickListener(null);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        alertDialog.show();
    }

    /**
     * 手机验证出现错误
     */
    @Override
    public void onPhoneAuthError(String msg) {
        finish();
    }

    /**
     * 取消授权
     */
    @Override
    public void onPhoneAuthCancle() {
        finish();
    }

    /**
     * Confirming goes on to showRoleDownloadDialog for the same module and position, and
     * cancelling closes the screen.
     */
    private void showDownloadPrompt(final String moduleName, final int modulePosition){
        alertDialog = new AlertDialog(RoleTalkChoicesActivity.this).builder()
                .setMsg("当前"+moduleName+"扮角色资源未下载，需要立即下载").setCancelable(false)
                .setPositiveButton("立即下载", new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        showRoleDownloadDialog(moduleName,modulePosition);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                })
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        finish();
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
        alertDialog.show();
    }

    /**
     * Network type 2 asks for confirmation before downloading, type 0 shows the timeout text, and
     * any other type downloads at once. A finished download restarts this activity at the same
     * position, so the new captions are read.
     */
    private void showRoleDownloadDialog(final String moduleName, final int modulePosition){
        int netType = NetUtils.getNetWorkType(this);

        if (netType == 2) {

            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }

            alertDialog = new AlertDialog(RoleTalkChoicesActivity.this)
                    .builder()
                    .setMsg(getString(R.string.dialog_download_toast_hint))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.continue_download),
                            new View.OnClickListener() {
                                @Override
                                @SensorsDataInstrumented
                                public void onClick(View v) {
                                    DownloadDialog dialog = new DownloadDialog(RoleTalkChoicesActivity.this, R.style.dialog);
                                    dialog.setBookID(bookId);
                                    dialog.setModuleName(moduleName);
                                    dialog.setDialogTitle(moduleName + "扮角色");
                                    dialog.setListener(new DownloadDialog.OnDownloadListener() {
                                        @Override
                                        public void onSuccess() {
                                            startWithPosition(modulePosition);
                                        }

                                    });
                                    dialog.show();
                                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                                }
                            })
                    .setNegativeButton(getString(R.string.closed_download),
                            new View.OnClickListener() {
                                @Override
                                @SensorsDataInstrumented
                                public void onClick(View v) {
                                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                                }
                            });
            alertDialog.show();
        } else if (netType == 0) {

            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }

            alertDialog = new AlertDialog(RoleTalkChoicesActivity.this).builder().setMsg(
                    getResources().getString(R.string.timeout))
                    .setCancelable(false)
                    .setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
            alertDialog.show();

        } else {
            DownloadDialog dialog = new DownloadDialog(RoleTalkChoicesActivity.this, R.style.dialog);
            dialog.setBookID(bookId);
            dialog.setModuleName(moduleName);
            dialog.setDialogTitle(moduleName + "扮角色");
            dialog.setListener(new DownloadDialog.OnDownloadListener() {
                @Override
                public void onSuccess() {
                    startWithPosition(modulePosition);
                }

            });
            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is set before the cleanup below, so a handler message or worker failure posted
        // later skips its UI work.
        super.onDestroy();
        activityDestroyed = true;
        if (currentInstance == this) {
            currentInstance = null;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        // Unregistration errors are ignored, and the field is nulled in finally whether or not
        // unregistering threw.
        if (systemReceiver != null)
        {
            try
            {
                LocalBroadcastManager.getInstance(
                        RoleTalkChoicesActivity.this).unregisterReceiver(
                        systemReceiver);
            } catch (Exception e)
            {

            }
            finally
            {
                systemReceiver = null;
            }
        }
    }
}
