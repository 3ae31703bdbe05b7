/*
 * Provides a permission check that returns a user-facing message and, once the permissions allow
 * it, fills in the device ID and sets up logging. It also provides a helper that cancels a task
 * after fifteen seconds.
 */
package com.galveren.flippedjxb.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.iss.access.task.CancelableTask;
import com.galveren.flippedjxb.sdk.Config.LoggConfig;
import com.galveren.flippedjxb.sdk.delete.SdkConfig;

/**
 * SDK工具类
 *
 */
public class SDKUtils {
    /**
     * 检查当前读写权限 和手机信息权限
     * @return
     */
    public static String checkPermission(Context context) {

        // An empty string means both permissions are granted; FlippedFacade treats any other text
        // as error 9013.
        String tipMsg = "";
        int result;
        result = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is checked first and returns at once, so its message wins when both permissions
        // are missing.
        if (result != PackageManager.PERMISSION_GRANTED) {
            tipMsg = "你必须有[WRITE_EXTERNAL_STORAGE]权限";
            return tipMsg;
        }
        result = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            tipMsg = "你必须有[READ_PHONE_STATE]权限";
        } else {
            // The device ID is set only while it is still empty, so logging is configured only on
            // that first pass.
            if (TextUtils.isEmpty(SdkConfig.getInstance().getDeviceId())) {
                SdkConfig.getInstance().setDeviceId(FlippedjxbUtils.getUUID(context));
                //DeviceId配置成功之后再配置Log。
                new LoggConfig();
                LoggConfig.configure();
            }
        }
        return tipMsg;
    }

    /**
     * 添加超时回调
     *
     * @param request
     * @return
     */
    public static boolean timeTask(final CancelableTask request) {
        Handler handler = new Handler(Looper.getMainLooper());
        // The cancel runs on the main thread 15000 ms later, whether or not the task has finished.
        // The return value is whether the post was queued.
        return handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                request.cancel(true);
            }
        }, 15 * 1000);
    }


}
