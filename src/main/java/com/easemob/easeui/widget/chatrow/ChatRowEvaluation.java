/*
 * Binds an invitation message to a row with its text and a rating button. The button's state comes
 * from the message's ATTR_EVALUATED flag at each setup. A click starts SatisfactionActivity for a
 * result, passing the invitation's id and the peer, and that screen sets the flag after sending.
 */
package com.easemob.easeui.widget.chatrow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.easemob.easeui.R;
import com.easemob.easeui.ui.ChatFragment;
import com.easemob.easeui.ui.SatisfactionActivity;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.Message;

/**
 * The agent's invitation to rate the service. Its button opens the rating screen for this
 * invitation; once rated (the "evaluated" attribute), the button shows so and is off.
 */
public class ChatRowEvaluation extends EaseChatRow {
    private TextView contentView;
    private Button evalButton;

    public ChatRowEvaluation(Context context, Message message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflatView() {
        inflater.inflate(R.layout.ease_row_received_satisfaction, this);
    }

    @Override
    protected void onFindViewById() {
        contentView = (TextView) findViewById(R.id.tv_chatcontent);
        evalButton = (Button) findViewById(R.id.btn_eval);
    }

    @Override
    protected void onUpdateView() {
    }

    @Override
    protected void onSetUpView() {
        contentView.setText(((EMTextMessageBody) message.getBody()).getMessage());
        // Read on every setup, so a recycled row shows the flag of the message it now holds.
        final boolean evaluated = message.getBooleanAttribute(SatisfactionActivity.ATTR_EVALUATED, false);
        evalButton.setEnabled(!evaluated);
        evalButton.setText(evaluated ? R.string.ease_evaluated : R.string.ease_evaluate);
        evalButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SatisfactionActivity.class);
                // isInitiative false makes the rating screen read msgId and send it as inviteId.
                intent.putExtra("isInitiative", false);
                // The peer is the sender of a received invitation and the recipient otherwise.
                intent.putExtra("toChatUsername", message.direct() == Message.Direct.RECEIVE ? message.getFrom() : message.getTo());
                intent.putExtra("msgId", message.getMsgId());
                ((Activity) context).startActivityForResult(intent, ChatFragment.REQUEST_CODE_EVAL);
            }
        });
    }

    @Override
    protected void onBubbleClick() {
    }
}
