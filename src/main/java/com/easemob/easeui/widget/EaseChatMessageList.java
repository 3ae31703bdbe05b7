/*
 * Shows a conversation's messages through an inner adapter whose list is replaced from the
 * conversation on each refresh. init must run first: it binds the conversation and the optional
 * row provider and sets the adapter, and refresh needs that conversation. Types 0 and 1 are the
 * plain sent and received rows, and custom types follow them. Each row view is created once per
 * type and then rebound with setUpView.
 */
package com.easemob.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.easemob.easeui.widget.chatrow.EaseChatRow;
import com.easemob.easeui.widget.chatrow.EaseChatRowText;
import com.easemob.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.Conversation;
import com.hyphenate.chat.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat's message list: one row per message of the conversation, the custom rows from the
 * provider, the plain rows otherwise.
 */
public class EaseChatMessageList extends ListView {
    /** Row types of the plain rows; the custom ones follow them. */
    private static final int TYPE_SENT = 0;
    private static final int TYPE_RECEIVED = 1;
    private static final int DEFAULT_TYPE_COUNT = 2;

    public interface MessageListItemClickListener {
        /** True if the click was handled and the row should not act on it. */
        boolean onBubbleClick(Message message);

        void onBubbleLongClick(Message message);
    }

    private Conversation conversation;
    private EaseCustomChatRowProvider customChatRowProvider;
    private MessageListItemClickListener itemClickListener;
    /**
     * Passed to every row on each bind, so a change shows only on rows bound afterwards.
     */
    private boolean showUserNick;
    private final MessageAdapter messageAdapter = new MessageAdapter();

    public EaseChatMessageList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(String toChatUsername, EaseCustomChatRowProvider customChatRowProvider) {
        this.conversation = ChatClient.getInstance().chatManager().getConversation(toChatUsername);
        this.customChatRowProvider = customChatRowProvider;
        // Takes the conversation's current messages; later arrivals show only after refresh.
        messageAdapter.messages = conversation.getAllMessages();
        setAdapter(messageAdapter);
    }

    public void setItemClickListener(MessageListItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setShowUserNick(boolean showUserNick) {
        this.showUserNick = showUserNick;
    }

    public void refresh() {
        messageAdapter.messages = conversation.getAllMessages();
        messageAdapter.notifyDataSetChanged();
    }

    public void refreshSelectLast() {
        refresh();
        // Selecting the last position scrolls to the newest message.
        setSelection(messageAdapter.getCount() - 1);
    }

    private class MessageAdapter extends BaseAdapter {
        List<Message> messages = new ArrayList<>();

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Message getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // The count must exceed the highest value getItemViewType returns: if a provider
            // reports 3 custom types, types run from 0 to 4 and the count is 5.
            return DEFAULT_TYPE_COUNT + (customChatRowProvider != null ? customChatRowProvider.getCustomChatRowTypeCount() : 0);
        }

        @Override
        public int getItemViewType(int position) {
            Message message = getItem(position);
            // A provider answers 0 for messages it doesn't handle. Custom types start at 1 and are
            // shifted past the two plain types, so custom 1 becomes 2 and custom 3 becomes 4.
            int customType = customChatRowProvider != null ? customChatRowProvider.getCustomChatRowType(message) : 0;
            if (customType > 0) {
                return DEFAULT_TYPE_COUNT + customType - 1;
            }
            return message.direct() == Message.Direct.RECEIVE ? TYPE_RECEIVED : TYPE_SENT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Message message = getItem(position);
            // ListView hands back only a view of the same type, so a recycled row is reused as is.
            // New rows come from the provider first, with a plain text row when it returns null.
            EaseChatRow row = (EaseChatRow) convertView;
            if (row == null) {
                if (customChatRowProvider != null) {
                    row = customChatRowProvider.getCustomChatRow(message, position, this);
                }
                if (row == null) {
                    row = new EaseChatRowText(getContext(), message, position, this);
                }
            }
            // Runs for new and recycled rows alike, so the row shows this position's message.
            row.setUpView(message, position, itemClickListener, showUserNick);
            return row;
        }
    }
}
