/*
 * Shows a plain message in the received or sent layout. The layout is chosen once from the
 * direction of the message the row is constructed with. Binding shows the text, or the length for
 * a voice body. A bubble click on a voice message plays its local file with a fresh MediaPlayer
 * that is released when it finishes or fails to load.
 */
package com.easemob.easeui.widget.chatrow;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.easemob.easeui.R;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.chat.Message;

import java.io.IOException;

/**
 * The row of a plain message: its text, or for a voice message its length (a click plays it).
 */
public class EaseChatRowText extends EaseChatRow {
    private TextView contentView;

    public EaseChatRowText(Context context, Message message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflatView() {
        // Rebinding to a message of the other direction keeps this layout, since it is inflated
        // only here.
        inflater.inflate(message.direct() == Message.Direct.RECEIVE ? R.layout.ease_row_received_message
                : R.layout.ease_row_sent_message, this);
    }

    @Override
    protected void onFindViewById() {
        contentView = (TextView) findViewById(R.id.tv_chatcontent);
        // The order section, when the layout has one, is always hidden for these rows.
        View orderLayout = findViewById(R.id.order_layout);
        if (orderLayout != null) {
            orderLayout.setVisibility(GONE);
        }
    }

    @Override
    protected void onUpdateView() {
    }

    @Override
    protected void onSetUpView() {
        if (message.getBody() instanceof EMVoiceMessageBody) {
            // The voice length is formatted with the ease_voice_length string resource.
            contentView.setText(context.getString(R.string.ease_voice_length, ((EMVoiceMessageBody) message.getBody()).getLength()));
        } else if (message.getBody() instanceof EMTextMessageBody) {
            contentView.setText(((EMTextMessageBody) message.getBody()).getMessage());
        } else {
            // Other body types clear the text, so a rebound row doesn't show the previous
            // message's text.
            contentView.setText(null);
        }
    }

    @Override
    protected void onBubbleClick() {
        if (message.getBody() instanceof EMVoiceMessageBody) {
            // A new player is made for each click.
            final MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(((EMVoiceMessageBody) message.getBody()).getLocalUrl());
                // prepare is synchronous, so the file loads on the click's thread before start.
                player.prepare();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.start();
            } catch (IOException e) {
                // If loading fails, the player is released and nothing plays.
                player.release();
            }
        }
    }
}
