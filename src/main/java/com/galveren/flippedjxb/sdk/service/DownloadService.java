/*
 * Hosts one DownloadManager held in a static field, which callers reach through getDownloadManager
 * rather than by binding. That method starts the service when it is not running and builds the
 * manager on first use. When the service is destroyed, every download on that same manager is
 * paused and saveAndRelease is called.
 */
package com.galveren.flippedjxb.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.iss.access.util.L;
import com.iss.access.exception.DbException;
import com.galveren.flippedjxb.sdk.manager.DownloadManager;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;

/**
 *
 * 下载服务
 *
 */
public class DownloadService extends Service {

    /**
     * Created once and shared by the static accessor and onDestroy; onDestroy does not clear it.
     */
    private static DownloadManager downloadManager;

    /**
     * 获取DownloadManager对象
     *
     * @param context
     * @return
     */
    public static DownloadManager getDownloadManager(Context context) {
        boolean isServiceRunning = FlippedjxbUtils.isServiceRunning(context, DownloadService.class);
        if (!isServiceRunning) {
            try {
                // Any exception from starting the service is ignored, so the manager is still
                // returned.
                context.startService(new Intent(context, DownloadService.class));
            } catch (Exception e) {
            }
        }
        if (downloadManager == null) {
            downloadManager = new DownloadManager(context);
        }
        return downloadManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        if (downloadManager != null) {
            try {
                // Downloads are paused before saveAndRelease runs; a DbException from either is
                // only logged, and super.onDestroy still runs.
                downloadManager.pauseAll();
                downloadManager.saveAndRelease();
            } catch (DbException e) {
                L.e(e.getMessage(), e);
            }
        }
        super.onDestroy();
    }
}
