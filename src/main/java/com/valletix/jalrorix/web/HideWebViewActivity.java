/*
 * Reuses the parent's intent parsing and pager setup by calling super.onCreate first. It then
 * hides the app layout's content view and calls openBookWithOptions. The activity closes when the
 * user taps the window's root content frame or when an EmptyEvent is delivered on the main thread.
 */
package com.valletix.jalrorix.web;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.event.EmptyEvent;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Route(path = "/jalrorix/openHideWebView")
public class HideWebViewActivity extends BaseWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // R.id.content belongs to the app layout, while android.R.id.content is the window's root
        // frame; with the former hidden, a tap on the root finishes the activity.
        findViewById(R.id.content).setVisibility(View.GONE);
        findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        openBookWithOptions(true, true, false, "A", false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSdkEvent(EmptyEvent event) {
        finish();
    }
}
