/*
 * Screen based on the shared web view activity; it changes only restartApp, which opens the app's
 * launch activity when the main activity is not yet running.
 */
package com.valletix.jalrorix.ui;

import android.content.Intent;
import android.os.Bundle;

import com.valletix.jalrorix.web.BaseWebViewActivity;

public class NotificationActivity extends BaseWebViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void restartApp() {
        // MainActivity.running is a static flag; when it is false the launch intent brings up the
        // app's entry screen before this one closes.
        if (MainActivity.running) {
            super.restartApp();
            return;
        }
        //如果MainActivity没跑起来,此时跳转到MainActivity
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Zero for both resources asks for no transition animation.
        overridePendingTransition(0, 0);
        startActivity(intent);
        finish();
    }
}
