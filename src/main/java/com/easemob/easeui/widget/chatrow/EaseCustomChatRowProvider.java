package com.easemob.easeui.widget.chatrow;

import android.widget.BaseAdapter;

import com.hyphenate.chat.Message;

/**
 * Gives the chat list the rows of the message kinds it doesn't show itself.
 */
public interface EaseCustomChatRowProvider {
    /** How many custom row types there are; getCustomChatRowType returns 1 to this number. */
    int getCustomChatRowTypeCount();

    /** The custom row type of a message, or 0 if it has none. */
    int getCustomChatRowType(Message message);

    /** The custom row of a message, or null if it has none. */
    EaseChatRow getCustomChatRow(Message message, int position, BaseAdapter adapter);
}
