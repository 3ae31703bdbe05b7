/*
 * Stand-in for the chat service SDK's conversation (com.hyphenate.chat, not served): the messages
 * sent to and received from one peer in this run, in order.
 */
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
    private final List<Message> messages = new ArrayList<>();

    synchronized void appendMessage(Message message) {
        messages.add(message);
    }

    public synchronized List<Message> getAllMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized Message getMessage(String msgId) {
        for (Message message : messages) {
            if (message.getMsgId().equals(msgId)) {
                return message;
            }
        }
        return null;
    }

    public synchronized void removeMessage(String msgId) {
        Message message = getMessage(msgId);
        if (message != null) {
            messages.remove(message);
        }
    }
}
