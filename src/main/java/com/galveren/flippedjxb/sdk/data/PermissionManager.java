/*
 * Fluent helper that asks for Android runtime permissions and reports through a
 * PermissionListener. request() collects the permissions not yet granted and then does one of
 * three things: it reports success at once, asks the caller to show a rationale, or starts the
 * platform request. The activity must then pass its onRequestPermissionsResult data to
 * onPermissionResult. The listener must be set before request() or onPermissionResult, because
 * both call it directly.
 */
package com.galveren.flippedjxb.sdk.data;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.galveren.flippedjxb.sdk.Listener.PermissionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限申请：with(activity).addRequestCode(n).permissions(...).setPermissionsListener(l).request()，
 * 结果由 activity 的 onRequestPermissionsResult 转给 onPermissionResult。
 * 用户拒绝过且未经说明时先回调 onShowRationale；说明后 setIsPositive(true) 再 request() 才真正申请。
 */
public class PermissionManager {

    private final Activity activity;
    private int requestCode;
    /**
     * Empty by default, so request() with no permissions set reports onGranted at once.
     */
    private String[] permissions = new String[0];
    private PermissionListener listener;
    /**
     * Set to true once the rationale has been shown, so the next request() goes straight to the
     * system dialog instead of asking for the rationale again.
     */
    private boolean isPositive;

    private PermissionManager(Activity activity) {
        this.activity = activity;
    }

    public static PermissionManager with(Activity activity) {
        return new PermissionManager(activity);
    }

    public PermissionManager addRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionManager permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionManager setPermissionsListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public void setIsPositive(boolean isPositive) {
        this.isPositive = isPositive;
    }

    public PermissionManager request() {
        List<String> denied = new ArrayList<String>();
        boolean rationale = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
                // One missing permission that needs a rationale is enough to hold back the whole
                // batch until the rationale is shown.
                rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (denied.isEmpty()) {
            listener.onGranted();
        } else if (rationale && !isPositive) {
            // Only the still-missing permissions are passed, copied from the list into an array.
            listener.onShowRationale(denied.toArray(new String[0]));
        } else {
            // The activity's result handler must check this same code; it stays 0 if
            // addRequestCode was never called.
            ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), requestCode);
        }
        return this;
    }

    public void onPermissionResult(String[] permissions, int[] grantResults) {
        // A null or empty result is treated as denial.
        if (grantResults == null || grantResults.length == 0) {
            listener.onDenied();
            return;
        }
        // Every entry must be granted; one denied entry in a batch of three makes the whole
        // request denied.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                listener.onDenied();
                return;
            }
        }
        listener.onGranted();
    }
}
