/*
 * Hosts a ChatFragment, passes it the launching intent's extras, and forwards back presses, robot
 * queries, transfer-to-agent requests and order cards to it. A static field exposes the live
 * instance and is cleared on destroy. handleCsMessage, an EventBus main-thread subscriber, turns
 * cs_message JSON into an EaseCmd and sends its order as a picture-text message.
 */
package com.easemob.easeui.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.easemob.easeui.KefuHelper;
import com.easemob.easeui.R;
import com.easemob.easeui.event.CsMessageEvent;
import com.easemob.easeui.event.EaseCmd;
import com.google.gson.Gson;
import com.jalrorix.commonlib.model.AppType;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 聊天页面
 *
 */
public class ChatActivity extends EaseBaseActivity {
    private static final String TAG = "ChatActivity";
    /**
     * Set in onCreate and reset to null in onDestroy, so it is null whenever no chat screen
     * exists.
     */
    public static ChatActivity activityInstance = null;
    /**
     * Read from the "userId" extra; onNewIntent compares against it to decide whether to reuse
     * this screen.
     */
    String toChatUsername;
    private ChatFragment chatFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDarkStatusIcon(true);
        setContentView(R.layout.em_activity_chat);
        activityInstance = this;
        chatFragment = new ChatFragment();
        Intent intent = getIntent();
        //聊天人或群id
        toChatUsername = intent.getStringExtra("userId");
        // All launch extras go to the fragment, so it reads the same conversation arguments.
        chatFragment.setArguments(intent.getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.container, chatFragment).commit();

        if (KefuHelper.getInstance().getAppType() == AppType.JALRORIX) {
            setTitle("纳米盒客服");
        } else {
            setTitle("人教微研客服");
        }
        // Clicks ask the fragment to request a human agent and are then reported to the Sensors
        // Data click tracker.
        setMenu("人工客服", false, new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                chatFragment.sendTransferToKefuMessage();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        activityInstance = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // 保证只有一个聊天页面
        super.onNewIntent(intent);
        // The newest intent replaces the old one, so later getIntent calls see it.
        setIntent(intent);
        String userId = intent.getStringExtra("userId");
        // The same userId keeps this screen. A different one finishes it and starts a new screen
        // with the new intent, so only one chat screen stays open.
        if (toChatUsername.equals(userId))
            super.onNewIntent(intent);
        else {
            finish();
            startActivity(intent);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleCsMessage(CsMessageEvent event) {
        String cmdName = event.cmdName;
        String message = event.message;
        if (!TextUtils.isEmpty(cmdName)) {
            if (EaseCmd.CMD_CS_MESSAGE.equals(cmdName)) {
                Gson gson = new Gson();
                // The whole message is parsed as an EaseCmd, and only kefu_message is used. An
                // empty message gives null, which leads to the failure toast below.
                EaseCmd cmd = gson.fromJson(message, EaseCmd.class);
                if (cmd != null && cmd.kefu_message != null) {
                    chatFragment.sendPictureTxtMessage(cmd.kefu_message);
                } else {
                    toast("获取订单信息失败!");
                }

            }
        }

    }

    @Override
    public void onBackPressed() {
        // super is not called, so the fragment alone decides whether back leaves the screen.
        chatFragment.onBackPressed();
    }

    public void sendRobotMessage(String query, String record) {
        chatFragment.sendRobotMessage(query, record);
    }

    @Override
    public void sendTransferToKefuMessage() {
        // The base class step runs first, then the fragment sends the transfer message.
        super.sendTransferToKefuMessage();
        chatFragment.sendTransferToKefuMessage();
    }

}
