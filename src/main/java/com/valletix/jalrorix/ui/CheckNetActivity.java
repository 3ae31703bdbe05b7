/*
 * Shows the three-step network check and offers next steps once it ends. Each step's state is kept
 * in results as 0 for success, 1 for failure, or any other value while it is still running, and
 * setResult mirrors that state in the matching row's text and colour. Starting values come from
 * the intent (2, still checking, by default). A fresh check is started through MainService unless
 * need_check is false, and its ItemResultEvent results arrive over EventBus. When item 2's result
 * arrives, or at once when no check runs, updateButtons swaps the stop button for the follow-up
 * buttons.
 */
package com.valletix.jalrorix.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.valletix.jalrorix.R;
import com.valletix.jalrorix.event.ItemResultEvent;
import com.valletix.jalrorix.receiver.MainService;
import com.valletix.jalrorix.utils.AppUtils;
import com.jalrorix.commonlib.event.ExitEvent;
import com.jalrorix.tools.NoticeHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 网络检测页面
 */
public class CheckNetActivity extends AppCompatActivity {

    /**
     * Rows for items 0 to 2, indexed like results, so event items must lie in 0..2.
     */
    private TextView[] resultViews = new TextView[3];
    private int[] results = {0, 0, 0};
    private TextView stopButton, skipButton, continueButton, resultText, feedbackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_net);
        resultViews[0] = (TextView) findViewById(R.id.net_check_result1);
        resultViews[1] = (TextView) findViewById(R.id.net_check_result2);
        resultViews[2] = (TextView) findViewById(R.id.net_check_result3);
        resultText = (TextView) findViewById(R.id.check_result);
        stopButton = (TextView) findViewById(R.id.stop_btn);
        skipButton = (TextView) findViewById(R.id.skip_use_btn);
        continueButton = (TextView) findViewById(R.id.continue_use_btn);
        feedbackButton = (TextView) findViewById(R.id.feedback_btn);
        // Registering before the check is started lets this screen receive every ItemResultEvent
        // the check posts.
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        setResult(0, intent.getIntExtra("hostsResult", 2));
        setResult(1, intent.getIntExtra("htmlResult", 2));
        setResult(2, intent.getIntExtra("resResult", 2));
        if (intent.getBooleanExtra("need_check", true)) {
            MainService.startCheckNet(this, true);
        } else {
            updateButtons();
        }
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Raises MainService's static cancelled flag before closing the screen.
                MainService.cancelled = true;
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Posts an ExitEvent for other subscribers; this activity does not finish itself
                // here.
                EventBus.getDefault().post(new ExitEvent());
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // The three result codes are appended in item order, so success, failure, success
                // gives ret=010.
                String url = AppUtils.getApiHost(CheckNetActivity.this) + "/diary/feedback?type=check&ret=";
                for (int result : results) {
                    url += result;
                }
                NoticeHelper.openUrl(url);
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops events from reaching this activity after it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Back is ignored; the screen is left only through its buttons.
     */
    @Override
    public void onBackPressed() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkNet(ItemResultEvent event) {
        // A boolean result becomes 0 or 1, so an event never puts a row back into the checking
        // state.
        setResult(event.item, event.success ? 0 : 1);
        // The buttons change only on item 2's result; results for items 0 and 1 just update their
        // rows.
        if (event.item == 2) {
            updateButtons();
        }
    }

    private void updateButtons() {
        // The stop button is hidden on both paths; skip, feedback and the result text appear only
        // when some step has not passed.
        if (allPassed()) {
            stopButton.setVisibility(View.GONE);
            skipButton.setVisibility(View.GONE);
            feedbackButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.VISIBLE);
        } else {
            stopButton.setVisibility(View.GONE);
            skipButton.setVisibility(View.VISIBLE);
            continueButton.setVisibility(View.VISIBLE);
            feedbackButton.setVisibility(View.VISIBLE);
            resultText.setVisibility(View.VISIBLE);
        }
    }

    // 0 = success, 1 = fail, anything else = still checking
    private void setResult(int item, int success) {
        // The value is stored unchanged, so the feedback URL reports a still-checking step by its
        // raw code, such as 2.
        results[item] = success;
        if (success == 0) {
            resultViews[item].setText(R.string.network_check_success);
            resultViews[item].setTextColor(Color.GREEN);
        } else if (success == 1) {
            resultViews[item].setText(R.string.network_check_fail);
            resultViews[item].setTextColor(Color.RED);
        } else {
            resultViews[item].setText(R.string.network_checking);
            resultViews[item].setTextColor(Color.CYAN);
        }
    }

    /**
     * A step that is still checking counts as not passed.
     */
    private boolean allPassed() {
        return results[0] == 0 && results[1] == 0 && results[2] == 0;
    }
}
