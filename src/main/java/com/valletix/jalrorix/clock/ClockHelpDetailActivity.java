/*
 * Shows a bundled HTML help page in a full-screen WebView and offers a menu action that launches
 * another installed app. onCreate reads the four extras set by ClockHelpActivity and keeps the
 * menu label and package name in fields. When the menu is clicked, launchPackage uses the stored
 * package name.
 */
package com.valletix.jalrorix.clock;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.valletix.jalrorix.common.app.BaseActivity;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class ClockHelpDetailActivity extends BaseActivity {

    private String menuTitle;
    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        String item = getIntent().getStringExtra("item");
        String title = getIntent().getStringExtra("title");
        menuTitle = getIntent().getStringExtra("menuTitle");
        packageName = getIntent().getStringExtra("packageName");
        setTitle(title);
        webView.loadUrl("file:///android_asset/alarm_help/demo/android/"+item+".html");
        showMenu(menuTitle, false, new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                launchPackage();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    private void launchPackage() {
        PackageManager manager = getPackageManager();
        try {
            // getLaunchIntentForPackage returns null when the package has no launchable activity;
            // any exception from starting the intent is caught, printed and reported to the user
            // with a toast.
            startActivity(manager.getLaunchIntentForPackage(packageName));
        } catch (Exception e) {
            e.printStackTrace();
            toast("无法打开应用");
        }
    }
}
