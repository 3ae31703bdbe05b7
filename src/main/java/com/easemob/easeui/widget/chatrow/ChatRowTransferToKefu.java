/*
 * Shows a received text message with a transfer button. The button asks the hosting
 * EaseBaseActivity to send the transfer request, so the row's context must be that activity.
 */
package com.easemob.easeui.widget.chatrow;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.easemob.easeui.R;
import com.easemob.easeui.ui.EaseBaseActivity;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.Message;

/**
 * The service's hint that a person can take over, with a button that asks for the transfer.
 */
public class ChatRowTransferToKefu extends EaseChatRow {
    private TextView contentView;

    public ChatRowTransferToKefu(Context context, Message message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflatView() {
        inflater.inflate(R.layout.ease_row_received_transfer, this);
    }

    @Override
    protected void onFindViewById() {
        contentView = (TextView) findViewById(R.id.tv_chatcontent);
        // The button is wired once at construction, not per message, because the request doesn't
        // depend on which message the row shows.
        findViewById(R.id.btn_transfer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EaseBaseActivity) context).sendTransferToKefuMessage();
            }
        });
    }

    @Override
    protected void onUpdateView() {
    }

    @Override
    protected void onSetUpView() {
        // Expects a text body; any other body type fails this cast.
        contentView.setText(((EMTextMessageBody) message.getBody()).getMessage());
    }

    @Override
    protected void onBubbleClick() {
    }
}
