/*
 * Runs a background service that listens for connectivity broadcasts. From the first broadcast on,
 * it runs a user check task every ten minutes and passes itself to that task as the
 * SystemMessageListener, whose codes go out as local broadcasts. When the mobile network is
 * connected and the NetworkConfig isWifiOnly flag is set, it shows a toast and pauses every
 * download. getSystemManager shares one static ModuleSyncManager and starts the service when it is
 * not running.
 */
package com.galveren.flippedjxb.sdk.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.iss.access.NetworkConfig;
import com.iss.access.exception.DbException;
import com.galveren.flippedjxb.callback.SystemMessageListener;
import com.galveren.flippedjxb.sdk.manager.ModuleSyncManager;
import com.galveren.flippedjxb.sdk.task.UserCheckTimerTask;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;

import java.util.Timer;

/**
 * 后台服务
 */
public class SystemService extends Service implements SystemMessageListener {

    /**
     * Built on first use by getSystemManager and never cleared here, so it outlives any one
     * service instance.
     */
    private static ModuleSyncManager systemManager;
    private Timer timer;
    private UserCheckTimerTask checkTask;

    /**
     * 获取ModuleSyncManager对象
     *
     * @param context
     * @return
     */
    public static ModuleSyncManager getSystemManager(Context context) {
        boolean isServiceRunning = FlippedjxbUtils.isServiceRunning(context, SystemService.class);
        if (!isServiceRunning) {
            Intent intent = new Intent(context, SystemService.class);
            context.startService(intent);
        }
        if (systemManager == null) {
            systemManager = new ModuleSyncManager(context);
        }
        return systemManager;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 注册广播接收器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity changes reach networkReceiver from here. This action is a sticky broadcast,
        // so registering usually delivers one at once, and that starts the timer.
        registerReceiver(networkReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            // Cancelling stops the periodic user check.
            timer.cancel();
            timer = null;
        }
        if (networkReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered, and that exception is
            // ignored.
            try {
                unregisterReceiver(networkReceiver);
                networkReceiver = null;
            } catch (Exception e) {
            }
        }
    }


    /**
     * 网络状态监听
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The timer is created only once, on the first broadcast. It is a daemon timer whose
            // task runs at once and then every 600000 ms (1000 * 60 * 10, ten minutes).
            if (timer == null) {
                timer = new Timer(true);
                checkTask = new UserCheckTimerTask(SystemService.this, SystemService.this);
                timer.schedule(checkTask, 0,
                        1000 * 60 * 10);
            }
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only the mobile network is checked here; getNetworkInfo can return null, so null is
            // tested first.
            NetworkInfo mobNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobNetInfo != null && mobNetInfo.isConnected()) {
                NetworkConfig newInstance = new NetworkConfig();
                // Downloads pause only when isWifiOnly is set. getDownloadManager also starts
                // DownloadService if it is stopped.
                if (newInstance.isWifiOnly()) {
                    FlippedjxbUtils.showToast(context, "切换为手机流量模式，暂停所有下载", Toast.LENGTH_SHORT);
                    try {
                        //手机流量模式：暂停所有下载
                        DownloadService.getDownloadManager(context).pauseAll();
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    };

    @Override
    public void sendSystemMessage(int what) {
        // Each code from the check task is sent as a local broadcast with action
        // com.galveren.flippedjxb.SYSTEM_MESSAGE and the code in the extra named code.
        Intent intent = new Intent();
        intent.setAction("com.galveren.flippedjxb.SYSTEM_MESSAGE");
        intent.putExtra("code", what);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
