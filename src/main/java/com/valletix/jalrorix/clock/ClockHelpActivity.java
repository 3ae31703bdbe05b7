/*
 * Shows a help list with six entries, each visible only when the launching intent carries its
 * boolean extra set to true, so the caller decides which entries appear. Each entry's row and its
 * divider are shown or hidden together. A click hands four strings to openHelpDetail, which packs
 * them as extras and starts ClockHelpDetailActivity. Every click listener also reports the tapped
 * view to the analytics auto-track helper after the detail screen is started.
 */
package com.valletix.jalrorix.clock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valletix.jalrorix.R;
import com.valletix.jalrorix.common.app.BaseActivity;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class ClockHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Each flag defaults to false when its extra is absent, so an intent with no extras leaves
        // only the title and an empty list.
        boolean miui = intent.getBooleanExtra("miui", false);
        boolean qihoo = intent.getBooleanExtra("qihoo", false);
        boolean baidu = intent.getBooleanExtra("baidu", false);
        boolean tencent = intent.getBooleanExtra("tencent", false);
        boolean lbe = intent.getBooleanExtra("lbe", false);
        boolean liebao = intent.getBooleanExtra("liebao", false);

        setTitle("闹钟帮助");
        setContentView(R.layout.activity_clock_help);
        View item1 = findViewById(R.id.item1);
        // Divider and row share one flag so a hidden entry leaves no stray separator; GONE also
        // removes the space the row would take in the layout.
        findViewById(R.id.divider1).setVisibility(miui ? View.VISIBLE : View.GONE);
        item1.setVisibility(miui ? View.VISIBLE : View.GONE);
        // The listener is attached regardless of visibility; a GONE view is neither laid out nor
        // drawn, so it cannot receive a tap.
        item1.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Arguments are the asset page base name, the screen title, the menu label, and
                // the package that the menu action will try to launch.
                openHelpDetail("help_miui", "MIUI系统帮助页", "打开安全中心", "com.miui.securitycenter");
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        View item2 = findViewById(R.id.item2);
        findViewById(R.id.divider2).setVisibility(qihoo ? View.VISIBLE : View.GONE);
        item2.setVisibility(qihoo ? View.VISIBLE : View.GONE);
        item2.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                openHelpDetail("help_360", "360帮助页", "打开360卫士", "com.qihoo360.mobilesafe");
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        View item3 = findViewById(R.id.item3);
        // The third row follows the tencent flag and the fifth row the baidu flag, which is not
        // the order in which the extras were read.
        findViewById(R.id.divider3).setVisibility(tencent ? View.VISIBLE : View.GONE);
        item3.setVisibility(tencent ? View.VISIBLE : View.GONE);
        item3.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                openHelpDetail("help_tencent", "腾讯帮助页", "打开腾讯手机管家", "com.tencent.qqpimsecure");
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        View item4 = findViewById(R.id.item4);
        findViewById(R.id.divider4).setVisibility(lbe ? View.VISIBLE : View.GONE);
        item4.setVisibility(lbe ? View.VISIBLE : View.GONE);
        item4.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                openHelpDetail("help_leb", "LBE帮助页", "打开LBE安全大师", "com.lbe.security");
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        View item5 = findViewById(R.id.item5);
        findViewById(R.id.divider5).setVisibility(baidu ? View.VISIBLE : View.GONE);
        item5.setVisibility(baidu ? View.VISIBLE : View.GONE);
        item5.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                openHelpDetail("help_baidu", "百度帮助页", "打开百度卫士", "cn.opda.a.phonoalbumshoushou");
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        View item6 = findViewById(R.id.item6);
        findViewById(R.id.divider6).setVisibility(liebao ? View.VISIBLE : View.GONE);
        item6.setVisibility(liebao ? View.VISIBLE : View.GONE);
        item6.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                openHelpDetail("help_liebao", "猎豹帮助页", "打开猎豹清理大师", "com.cleanmaster.mguard_cn");
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    /**
     * Stores the four values under the keys that ClockHelpDetailActivity reads back; there, item
     * becomes the file name of a bundled HTML page and packageName the target of its menu action.
     */
    private void openHelpDetail(String item, String title, String menuTitle, String packageName) {
        Intent intent = new Intent(this, ClockHelpDetailActivity.class);
        intent.putExtra("item", item);
        intent.putExtra("title", title);
        intent.putExtra("menuTitle", menuTitle);
        intent.putExtra("packageName", packageName);
        startActivity(intent);
    }
}
