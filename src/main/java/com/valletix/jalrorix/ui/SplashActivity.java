/*
 * Splash screen that asks for storage-read and phone-state permissions and opens MainActivity once
 * they are granted.
 */
package com.valletix.jalrorix.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalrorix.tools.PermissionUtils;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionUtils.requestPermissions(this, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                gotoMain();
            }
        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Back is ignored, so the splash cannot be closed while permissions are pending.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }

    private void gotoMain() {
        // Skips the launch if the splash is already closing, which keeps a late grant callback
        // from opening MainActivity.
        if (!isFinishing()) {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
