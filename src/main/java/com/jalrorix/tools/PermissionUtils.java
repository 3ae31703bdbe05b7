/*
 * Requests Android runtime permissions through a headless fragment that calls the caller back only
 * when every requested permission is granted. requestPermissions filters out the permissions
 * already held. If none are missing, or the device is below API 23, the callback runs
 * synchronously. Otherwise a RequestFragment is added carrying the callback and the missing names;
 * it asks the system in onCreate and removes itself when the answer arrives. On any refusal the
 * callback is not run; instead showDeniedDialog lists the refused permissions and links to the
 * app's system settings page.
 */
package com.jalrorix.tools;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;

import com.jalrorix.commonlib.view.PermissionItemView;

import java.util.ArrayList;

/**
 * Runtime permissions: asks for the ones not yet granted and calls back once all are. When some
 * are refused, a dialog names what each is for and offers the app's settings page.
 */
public class PermissionUtils {

    public interface PermissionCallback {
        /** Every asked permission is granted. */
        void onGranted();
    }

    static final String FRAGMENT_TAG = "permission_request";
    static final int REQUEST_CODE = 0x5e7;

    /** Calls back at once when all are granted, else asks for the missing ones first. */
    public static void requestPermissions(Activity activity, PermissionCallback callback, String... permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // The version test comes first so checkSelfPermission, which exists only from API 23,
            // is never called on older devices.
            if (Build.VERSION.SDK_INT >= 23
                    && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty() || Build.VERSION.SDK_INT < 23) {
            callback.onGranted();
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.callback = callback;
        fragment.permissions = missing.toArray(new String[0]);
        FragmentManager fm = activity.getFragmentManager();
        // commitAllowingStateLoss keeps the add from throwing after the activity has saved its
        // state. executePendingTransactions attaches the fragment now, before this method returns,
        // rather than on a later pass.
        fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /** What a permission is for, as shown to the user. */
    public static String getPermissionTip(String permission) {
        if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            return "录音：用于跟读和口语评测";
        } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            return "存储：用于保存下载的课本、图片和视频";
        } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
            return "电话：用于识别设备，保证账号安全";
        } else if (Manifest.permission.CAMERA.equals(permission)) {
            return "相机：用于扫描二维码和拍照";
        }
        // A permission without a tip is shown by its own name. Both storage permissions share one
        // text.
        return permission;
    }

    /**
     * Shows one PermissionItemView row per refused name. The negative button has no listener, so
     * it only dismisses the dialog.
     */
    static void showDeniedDialog(final Activity activity, ArrayList<String> denied) {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        for (String permission : denied) {
            list.addView(new PermissionItemView(activity, permission));
        }
        new AlertDialog.Builder(activity)
                .setTitle("需要以下权限才能继续")
                .setView(list)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A "package:" URI naming this app opens its details page in the system
                        // settings, where the user can grant the permissions by hand.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** Asks for the permissions once it is added, and removes itself with the answer. */
    public static class RequestFragment extends Fragment {
        /**
         * Both fields are plain fields, not saved in the arguments, so they are null when the
         * system recreates the fragment itself; onCreate checks for that.
         */
        PermissionCallback callback;
        String[] permissions;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                // recreated by the system without its request: nothing to answer
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            // Reaching this requires API 23 or higher, because requestPermissions adds the
            // fragment only on those versions.
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            // The fragment is removed before the outcome is handled, so it is gone whether the
            // answer was a grant, a refusal or empty.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            ArrayList<String> denied = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                // A name with no matching result entry counts as denied.
                if (i >= results.length || results[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(names[i]);
                }
            }
            // An empty answer leads to neither the callback nor the dialog. The user sees nothing
            // and can simply ask again.
            if (names.length == 0) {
                return;
            }
            if (denied.isEmpty()) {
                callback.onGranted();
            } else {
                showDeniedDialog(getActivity(), denied);
            }
        }
    }
}
