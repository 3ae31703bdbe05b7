/*
 * Stand-in for the chat service SDK's chat manager (com.hyphenate.chat, not served). There is no
 * service here: a sent message is kept in its conversation and, on the main thread after the
 * send returns, marked sent if a user is logged in, or failed if none is. A received message
 * saved here goes to the message listeners, as the service's push would.
 */
package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;

import com.hyphenate.helpdesk.callback.Callback;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatManager {
    public static final int ERROR_NOT_LOGGED_IN = 201;

    public interface MessageListener {
        void onMessage(List<Message> messages);
    }

    private final ChatClient client;
    private final Map<String, Conversation> conversations = new HashMap<>();
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();

    ChatManager(ChatClient client) {
        this.client = client;
    }

    public synchronized Conversation getConversation(String username) {
        Conversation conversation = conversations.get(username);
        if (conversation == null) {
            conversation = new Conversation();
            conversations.put(username, conversation);
        }
        return conversation;
    }

    public void sendMessage(final Message message) {
        final String user = client.getCurrentUserName();
        message.setFrom(user);
        message.setStatus(Message.Status.INPROGRESS);
        getConversation(message.getTo()).appendMessage(message);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Callback callback = message.getMessageStatusCallback();
                if (user != null) {
                    message.setStatus(Message.Status.SUCCESS);
                    if (callback != null) callback.onSuccess();
                } else {
                    message.setStatus(Message.Status.FAIL);
                    if (callback != null) callback.onError(ERROR_NOT_LOGGED_IN, "not logged in");
                }
            }
        });
    }

    public void saveMessage(Message message) {
        boolean received = message.direct() == Message.Direct.RECEIVE;
        getConversation(received ? message.getFrom() : message.getTo()).appendMessage(message);
        if (received) {
            for (MessageListener listener : listeners) {
                listener.onMessage(Collections.singletonList(message));
            }
        }
    }

    public void addMessageListener(MessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        listeners.remove(listener);
    }
}
