/*
 * Hosts one speech-practice screen for a book, picking either a speaking-practice or a voice-test
 * fragment from the launch intent's "action" extra, with a settings fragment in a right-hand
 * sliding menu. The activity sits between those fragments and the SDK client: button clicks and
 * the acoustic switch reach the fragment through onResultReceived, while SDK callbacks (system
 * broadcasts, onMessage codes, permission results, phone auth) end in dialogs that usually close
 * the screen through exitCourse. A module download is gated by login and purchase:
 * checkModuleAccess sets flags, optifier starts checkAuth, and the 8006 branch of onMessage reads
 * those flags to show a buy prompt, an error, or the DownloadDialog. Lifecycle hooks start and
 * stop the study recorder, report resume and pause, and register and unregister the local
 * system-message receiver.
 */
package com.galveren.ienglish.speech.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.SpeechUtility;
import com.galveren.flippedjxb.dialog.AlertDialog;
import com.galveren.flippedjxb.dialog.DownloadDialog;
import com.galveren.flippedjxb.sdk.FlippedJxbRecord;
import com.galveren.flippedjxb.sdk.Listener.PermissionListener;
import com.galveren.flippedjxb.sdk.Listener.PhoneAuthListener;
import com.galveren.flippedjxb.sdk.Listener.PhoneBingListener;
import com.galveren.flippedjxb.sdk.Listener.SystemListener;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.sdk.data.PayState;
import com.galveren.flippedjxb.sdk.data.PermissionManager;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;
import com.galveren.flippedjxb.utils.NetUtils;
import com.galveren.flippedjxb.utils.SDKAppManager;
import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.listener.MessageListener;
import com.galveren.ienglish.speech.fragment.GDFragment;
import com.galveren.ienglish.speech.fragment.SpeechBaseFragment;
import com.galveren.ienglish.speech.fragment.SpeechSetFragment;
import com.galveren.ienglish.speech.fragment.SpeechTestFragment;
import com.galveren.ienglish.speech.util.ContentOverlay;
import com.galveren.ienglish.video.StudyRecorder;
import com.galveren.ienglish.speech.model.ModuleItem;
import com.galveren.ienglish.speech.view.slidingMenu.SlidingFragmentActivity;
import com.galveren.ienglish.speech.view.slidingMenu.SlidingMenu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SpeechActivity extends SlidingFragmentActivity implements View.OnClickListener, PermissionListener,
        PhoneAuthListener,
        PhoneBingListener,SystemListener,MessageListener {
    private SlidingMenu slidingMenu=null;
    private ImageView muteIcon;
    private TextView titleView;
    private LinearLayout switchButton;
    private FragmentManager fragmentManager;
    private ArrayList<ModuleItem> speechModules=new ArrayList<>();
    /**
     * The fragment shown in R.id.main, set once in initViews; clicks, the acoustic switch and
     * finished downloads all reach it through onResultReceived or onResultsReady.
     */
    private SpeechBaseFragment currentFragment;
    private FragmentTransaction fragmentTransaction;
    /**
     * Boxed flag flipped by the acoustic switch; its new value is passed to the fragment as a
     * Boolean after each tap.
     */
    private Boolean acousticEnabled=true;
    private String bookId;
    /**
     * Opaque payload from the launch intent, passed on unchanged to the content screen, login,
     * purchase and finish calls.
     */
    private Serializable serData;
    private String action;


    /**
     * One tracked alert; most paths dismiss the visible one before building a new one, so stacked
     * dialogs do not pile up.
     */
    private AlertDialog alertDialog;
    private String voiceName;
    private String moduleName;
    private LinearLayout settingButton;
    private ProgressDialog progressDialog;//进度条
    /**
     * Set just before checkAuth and cleared by the first 8006 message, so purchase results that
     * arrive unasked are only stored, not acted on.
     */
    private boolean awaitingPurchaseCheck;
    /**
     * Remembers whether the access check came from a download request; if true, a confirmed
     * purchase opens the download dialog instead of a toast.
     */
    private boolean pendingModuleDownload;

    private PermissionManager permissionManager;
    /**
     * Static, so every instance shares it; onCreate resets it to false and each 8006 message
     * overwrites it.
     */
    public static boolean purchased;//书是否购买了
    private StudyRecorder speechTracker;

    /**
     * broadcast receiver for system messages
     */
    private BroadcastReceiver systemMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.galveren.flippedjxb.SYSTEM_MESSAGE") && !isFinishing()) {
                String errorMsg="";
                // A broadcast without a "code" extra is handled as 8002, so it still shows a
                // message.
                int code = intent.getIntExtra("code", 8002);
                switch (code) {
                    case 8001:
                        errorMsg="你的账号已在别的设备登录，如不是你本人操作，请更改密码！";
                        break;
                    case 8002:
                        errorMsg="服务器繁忙，请返回重试";
                        break;
                    case 9001:
                        errorMsg=getResources().getString(R.string.app_lost);
                        break;
                    // Any other code leaves errorMsg empty, and the check below then skips the
                    // dialog.
                    default:
                        break;
                }
                    if (!TextUtils.isEmpty(errorMsg)) {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        // The dialog cannot be cancelled, so its only way out is the button, which
                        // exits without the download-confirm step.
                        alertDialog = new AlertDialog(SpeechActivity.this).builder()
                                .setMsg(errorMsg)
                                .setCancelable(false)
                                .setPositiveButton("确定", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        exitCourse(true);
                                    }
                                });
                        alertDialog.show();
                    }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ienglish_speech);
        SDKAppManager.getManager().addActivity(this);
        // The speech SDK is set up here, before initViews adds the fragments that may use it.
        SpeechUtility.createUtility(SpeechActivity.this, "appid=YOUR_APP_ID");
        titleView=(TextView) findViewById(R.id.activity_title);
        muteIcon=(ImageView) findViewById(R.id.speech_ienglish_switch);
        findViewById(R.id.btn_leftTop_back).setOnClickListener(this);
        switchButton = (LinearLayout) findViewById(R.id.ienglish_speech_switch);
        switchButton.setOnClickListener(this);
        settingButton=(LinearLayout)findViewById(R.id.btn_rightTop_setting);
        settingButton.setOnClickListener(this);
        findViewById(R.id.ienglish_speech_content).setOnClickListener(this);
        bookId = getIntent().getStringExtra("bookID");
        action=getIntent().getStringExtra("action");
        voiceName=getIntent().getStringExtra("voiceName");
        serData = getIntent().getSerializableExtra("ser");
        moduleName = getIntent().getStringExtra("moduleName");
        // The recorder is bound to the current user ID and started under "spch"; onDestroy stops
        // it, so each screen visit is one recorded session.
        speechTracker = new StudyRecorder(this, SDKClient.getService(FlippedApi.class).getUser(this).getUserID());
        speechTracker.start("spch");
        // Clears a purchase result left over from an earlier instance, since the field is static.
        purchased=false;
        initViews();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galveren.flippedjxb.SYSTEM_MESSAGE");
        // Registered on the local broadcast manager, so it only gets in-process broadcasts;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(systemMessageReceiver, filter);
        // The activity is passed as the listener, so results from this fetch can come back through
        // onMessage, onSuccess or onError.
        SDKClient.getService(FlippedApi.class).fetchSystemData(this,bookId, this);
        ContentOverlay.attach(this, (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!TextUtils.isEmpty(SDKClient.getService(FlippedApi.class).getUser(this).getUserID())) {
            FlippedJxbRecord.onResume(this, SDKClient.getService(FlippedApi.class).getUser(this).getUserID(), FlippedJxbRecord.ACTION.EVALUATOR, bookId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(!TextUtils.isEmpty(SDKClient.getService(FlippedApi.class).getUser(this).getUserID())) {
            FlippedJxbRecord.onPause(this, SDKClient.getService(FlippedApi.class).getUser(this).getUserID(), FlippedJxbRecord.ACTION.EVALUATOR, bookId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Finish is reported to the SDK before the receiver is removed, so it runs even if
        // unregistering fails.
        SDKClient.getService(FlippedApi.class).sendActivityFinish(this, bookId, serData);
        speechTracker.stop();
        // The finally block clears the field even when unregistering throws and the catch returns,
        // so a second pass never tries to unregister again.
        if(systemMessageReceiver != null) {
            try{
                LocalBroadcastManager.getInstance(this).unregisterReceiver(systemMessageReceiver);
            }catch (Exception e) {
                return;
            }finally {
                systemMessageReceiver=null;
            }
        }
    }

    /**
     * Builds both fragments in one transaction, sets up the sliding menu, then asks for the audio
     * permission; onCreate must call it after the intent extras are read, since it reads action.
     */
    private void initViews(){
        fragmentManager=getSupportFragmentManager();
        fragmentTransaction=fragmentManager.beginTransaction();
        /**
         * 依据传入的参数控制展示的view
         */
        if(action.equals("练口语")) {
            currentFragment=new GDFragment();
            settingButton.setVisibility(View.VISIBLE);
            switchButton.setVisibility(View.VISIBLE);
            // In speaking practice the switch is shown but stays disabled until a fragment calls
            // setSwitchClickable(true).
            switchButton.setClickable(false);
        }else if(action.equals("测语音")) {
            currentFragment=new SpeechTestFragment();
            settingButton.setVisibility(View.GONE);
        }
        titleView.setText(action);
        // Not committed here; the same transaction also places the settings fragment and is
        // committed below, so both appear together.
        fragmentTransaction.replace(R.id.main,currentFragment);

        /**
         * 配置SlidingMenu
         */
        slidingMenu=this.getSlidingMenu();
        slidingMenu.setFadeEnabled(false);
        slidingMenu.setShadowDrawable(R.drawable.ienglish_sliding_shadow);
        // The shadow is a twentieth of the display width and the menu opens to 84% of the screen,
        // rounded to the nearest pixel: a 1080px screen gives a 54px shadow and (int)(907.2 + 0.5)
        // = 907px.
        slidingMenu.setShadowWidth(this.getWindowManager().getDefaultDisplay().getWidth() / 20);
        // 设置sliding菜单展开的宽度
        slidingMenu.setBehindWidth((int) (FlippedjxbUtils.getScreenWidth(this) * 0.84 + 0.5));
        slidingMenu.setTouchModeAbove(2);
        slidingMenu.setMode(1);
        setSlidingActionBarEnabled(true);
        setBehindContentView(R.layout.ienglish_sliding_left);//左侧菜单布局
        //侧滑动菜单
        SpeechSetFragment speechSetFragment=new SpeechSetFragment();
        fragmentTransaction.replace(R.id.sliding_left,speechSetFragment).commit();
        // Request code 100 must match the case in onRequestPermissionsResult, or the result never
        // reaches the manager and none of onGranted, onDenied or onShowRationale runs.
        permissionManager = PermissionManager.with(this).addRequestCode(100).permissions(Manifest.permission
                .RECORD_AUDIO)
                .setPermissionsListener(this).request();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 100 is routed to the manager; any other code is ignored.
        switch (requestCode) {
            case 100:
                permissionManager.onPermissionResult(permissions, grantResults);
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        if(id==R.id.btn_leftTop_back) {
            //返回键
            exitCourse(false);
        }else if(id==R.id.btn_rightTop_setting) {
            // The current fragment receives "stopActivity" before toggle() is called.
            currentFragment.onResultReceived((Object) "stopActivity");
            // Opens or closes the sliding settings menu after the fragment has been told to stop.
            toggle();
        }else if(id==R.id.ienglish_speech_content) {
            // Request code 1101 pairs with onActivityResult, where result code 1102 reloads the
            // fragment with the chosen module.
            Intent intent = new Intent(this, SpeechContentActivity.class);
            intent.putExtra("speechModuleInfoArrayList", currentFragment.voiceList);
            intent.putExtra("bookId", bookId);
            intent.putExtra("ser", serData);
            startActivityForResult(intent, 1101);
        }else if(id==R.id.ienglish_speech_switch) {
            //原音朗读开关
            if(acousticEnabled) {
                acousticEnabled=false;
                muteIcon.setImageResource(R.drawable.ienglish_speech_nav_mute);
                FlippedjxbUtils.showToast(SpeechActivity.this,"关闭原音朗读",Toast.LENGTH_SHORT);
            }else {
                acousticEnabled=true;
                muteIcon.setImageResource(R.drawable.ienglish_speech_nav_acoustic);
                FlippedjxbUtils.showToast(SpeechActivity.this,"开启原音朗读",Toast.LENGTH_SHORT);
            }
            // The fragment gets the new state as a Boolean, the same onResultReceived channel that
            // carries the "stopActivity" string.
            currentFragment.onResultReceived(acousticEnabled);
        }
    }

    @Override
    public void onGranted() {

    }
    @Override
    public void onDenied() {
        // Recording is required, so a denial closes the screen.
        FlippedjxbUtils.showToast(this, "录音权限获取失败", Toast.LENGTH_SHORT);
        exitCourse(true);
    }
    @Override
    public void onShowRationale(String[] permission) {
        new AlertDialog(this).builder()
                .setMsg("语音评测需要录音权限，请您允许获取的这些权限，否则程序不能使用！")
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks the rationale as accepted before asking again; Cancel exits
                        // instead.
                        permissionManager.setIsPositive(true);
                        permissionManager.request();
                    }
                })
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitCourse(true);
                    }
                })
                .show();
    }

    @Override
    public void showDownloadPrompt(final boolean status) {
        String moduleTips = moduleName;
        if (status) {
            moduleTips = "目录";
        }
        alertDialog = new AlertDialog(this).builder()
                .setMsg("当前" + moduleTips + "语音评测资源未下载，需要立即下载")
                .setCancelable(false)
                .setPositiveButton("立即下载", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The network type is read at click time: type 0 shows the timeout text
                        // and exits, type 2 asks for one more confirmation, and any other type
                        // downloads at once.
                        if (NetUtils.getNetWorkType(SpeechActivity.this) == 0) {
                            new AlertDialog(SpeechActivity.this).builder()
                                    .setMsg(getString(R.string.timeout)).setCancelable(false)
                                    .setPositiveButton("确定", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            exitCourse(true);
                                        }
                                    })
                                    .show();
                        } else if (NetUtils.getNetWorkType(SpeechActivity.this) == 2) {
                            new AlertDialog(SpeechActivity.this).builder()
                                    .setMsg(getString(R.string.dialog_download_toast_hint)).setCancelable(false)
                                    .setPositiveButton("继续", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showDownloadDialog(status);
                                        }
                                    })
                                    .setNegativeButton("取消", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            exitCourse(true);
                                        }
                                    })
                                    .show();
                        } else {
                            showDownloadDialog(status);
                        }
                    }
                })
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitCourse(true);
                    }
                });
        alertDialog.show();
    }

    @Override
    public void setSwitchClickable(boolean check) {
        if(check) {
            switchButton.setClickable(true);
        }else {
            switchButton.setClickable(false);
        }
    }
    @Override
    public void checkModuleAccess(boolean tag) {
        pendingModuleDownload = tag;
        //获取权限，启动下载
        optifier();
    }
   //权限和状态判断
    private void optifier() {
        // "MODULE 1 - Unit 1" skips every check, so nothing happens for it here; all other modules
        // need a login and a purchase.
        if(!moduleName.equals("MODULE 1 - Unit 1")) {
            // A non-empty third-party ID counts as logged in; otherwise a login prompt is shown
            // and both of its buttons exit the screen.
            if(!TextUtils.isEmpty(SDKClient.getService(FlippedApi.class).getUser(this).getThirdID())) {
                //先加载获取权限获取
                progressDialog = new ProgressDialog(this, R.style.my_dialog);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.module_toast));//提示文字
                progressDialog.setCancelable(true);//progressbar可以被cancel
                progressDialog.show();
                // Set only after the spinner is showing, so the 8006 handler dismisses that
                // spinner and then acts on the result once.
                awaitingPurchaseCheck = true;
                SDKClient.getService(FlippedApi.class).checkAuth(this, bookId, this);
            }else {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = new AlertDialog(this).builder()
                        .setMsg("您还未登陆，请登陆再操作！")
                        .setCancelable(false)
                        .setPositiveButton("前往登陆", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The login request goes out before finishing, with serData so the
                                // login side gets the same payload.
                                SDKClient.getService(FlippedApi.class).sendLoginBroadcast(SpeechActivity.this, serData);
                                exitCourse(true);
                            }
                        })
                        .setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                exitCourse(true);
                            }
                        });
                alertDialog.show();
            }
        }
    }

    //下载界面
    private void showDownloadDialog(final boolean status) {
        // Builds a fresh DownloadDialog each call; status true downloads the first unit but labels
        // it as the catalogue, otherwise the current moduleName is used.
        DownloadDialog downloadDialog = new DownloadDialog(SpeechActivity.this,R.style.dialog);
        downloadDialog.setBookID(bookId);
        if (status) {
            downloadDialog.setModuleName("MODULE 1 - Unit 1");
        } else {
            downloadDialog.setModuleName(moduleName);
        }
        String moduleTips = moduleName;
        if(status) {
            moduleTips = "目录";
        }
        downloadDialog.setDialogTitle(moduleTips + "语音评测");
        downloadDialog.setListener(new DownloadDialog.OnDownloadListener() {
            @Override
            public void onSuccess() {
                // On success the fragment reloads with the current moduleName and voiceName,
                // whichever module was downloaded.
                currentFragment.onResultsReady(moduleName,voiceName);
            }
        });
        downloadDialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned data replaces the module and voice names, even when the result code is not
        // 1102, so a later download uses them.
        if (data != null) {
            moduleName = data.getStringExtra("moduleName");
            voiceName=data.getStringExtra("module");
        }
        // Only a result of 1102 from the content screen (request 1101) reloads the fragment.
        if (requestCode == 1101 && resultCode == 1102) {
            currentFragment.onResultsReady(moduleName,voiceName);
        }
    }

    @Override
    public void onSuccess(String str) {
        FlippedjxbUtils.showToast(this,str, Toast.LENGTH_SHORT);
    }

    @Override
    public void onError(String error) {
        FlippedjxbUtils.showToast(this,error, Toast.LENGTH_SHORT);
    }

    /**
     * Cancelling an SDK prompt closes the screen without the download-confirm step.
     */
    @Override
    public void onCancle() {
        exitCourse(true);
    }

    @Override
    public void onPhoneAuthSuccess(String result) {
    }

    @Override
    public void onPhoneAuthError(String error) {
        // A phone-auth error or cancel exits; a success does nothing here.
        exitCourse(true);
    }

    @Override
    public void onPhoneAuthCancle() {
        exitCourse(true);
    }

    @Override
    public void onMessage(int type, Object msg) {
        // 8004 and 8011 are ignored, while any code not listed falls to default and ends in an
        // error dialog that exits.
        switch (type) {
            case 8004:
                break;
            //用户登录状态
            case 8005:
                // The payload is cast straight to Boolean; on true the SDK login check runs with
                // this activity as listener.
                boolean isLogin = (Boolean)msg;
                if (isLogin) {
                    //当前用户已登录
                    SDKClient.getService(FlippedApi.class).checkLogin(this, this);
                }
                break;
            case 8011:
                break;
            //获取购买信息
            case 8006:
                // The purchase flag is stored and the spinner closed for every 8006 message, even
                // one that arrives without a pending check.
                purchased = (boolean)msg;
                //获取购买信息成功
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only a check started by optifier goes on; the flag is cleared first so a
                // repeated message is not handled twice.
                if (awaitingPurchaseCheck) {
                    awaitingPurchaseCheck = false;
                    // Not purchased with a WAITEAUTH pay state shows a wait message; not purchased
                    // otherwise shows the buy prompt; purchased opens the download if one was
                    // asked for, else a toast.
                    if (!purchased && SDKClient.getService(FlippedApi.class).getPayState(this, bookId) == PayState.WAITEAUTH) {
                        showErrorDialog("请等待书本购买信息同步，若30分钟后还出现该信息，请联系我们。");
                    } else if(!purchased) {
                        showBuyBookDialog();
                    } else {
                        if (pendingModuleDownload) {
                            showDownloadDialog(false);
                        } else {
                            FlippedjxbUtils.showToast(this, "您已购买本书，请继续使用!", Toast.LENGTH_SHORT);
                        }
                    }
                }
                break;
            //本地dialog显示Phone获取
            case 8007:
                SDKClient.getService(FlippedApi.class).authorizePhone(this, msg.toString(), this);
                break;
            //本地dialog显示绑定Phone
            case 9003:
                SDKClient.getService(FlippedApi.class).bindPhone(this, this);
                break;
            default:
                // Any other code shows its payload's text in a dialog that exits on confirm.
                showErrorDialog(msg.toString());
                break;
        }
    }

    @Override
    public void onUseModuleString(HashMap<String, String> hashMap, String indexName) {
        
    }
    
    /**
     * Does nothing once the activity is finishing, so a late message cannot open a dialog on a
     * closing screen.
     */
    private void showErrorDialog(String msg) {
        if (!isFinishing()) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = new AlertDialog(this).builder()
                    .setMsg(msg)
                    .setCancelable(false)
                    .setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitCourse(true);
                        }
                    });
            alertDialog.show();
        }
    }
    
    /**
     * Both buttons exit; the positive one first sends the order request for this book with
     * serData.
     */
    private void showBuyBookDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = new AlertDialog(this).builder()
                .setMsg("请购买本书后再进行操作")
                .setCancelable(false)
                .setPositiveButton("前往购买", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SDKClient.getService(FlippedApi.class).sendOrderPay(SpeechActivity.this, bookId, serData);
                        exitCourse(true);
                    }
                })
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitCourse(true);
                    }
                });
        alertDialog.show();
    }
    
    /**
     * message false means a user-started exit: if isOnline() reports true, the user confirms
     * first. Any other exit pauses downloads when isOnline() is true and finishes at once.
     */
    private void exitCourse(boolean message) {
        boolean isDownload = SDKClient.getService(FlippedApi.class).isOnline();
        // A finishing activity is left alone, so repeated exit calls from nested dialogs cannot
        // finish twice or show new dialogs.
        if (!isFinishing()) {
            if (isDownload && !message) {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = new AlertDialog(SpeechActivity.this)
                        .builder()
                        .setMsg("当前课本有单元正在下载，退出课本会暂停所有单元下载！")
                        .setCancelable(false)
                        .setPositiveButton("继续退出", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SDKClient.getService(FlippedApi.class).pauseAllDownloads(SpeechActivity.this);
                                // Re-enters with message true: if isOnline() is still true it
                                // pauses downloads again and finishes, otherwise it just finishes.
                                exitCourse(true);
                            }
                        })
                        .setNegativeButton("返回课本", new View.OnClickListener() {
                            // "返回课本" only closes the dialog and the screen stays open.
                            @Override
                            public void onClick(View v) {

                            }
                        });
                alertDialog.show();
            } else if (isDownload) {
                SDKClient.getService(FlippedApi.class).pauseAllDownloads(this);
                finish();
            } else {
                finish();
            }
        }
    }
}
