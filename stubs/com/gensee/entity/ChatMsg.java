/*
 * Stand-in for the live-class SDK's chat message (com.gensee.entity): plain and rich text, a
 * message id and, for received messages, the sender.
 */
package com.gensee.entity;

public class ChatMsg {
    private final String content;
    private final String richText;
    private final int chatMsgType;
    private final String id;
    private long senderId;
    private String sender;
    private int senderRole;

    public ChatMsg(String content, String richText, int chatMsgType, String id) {
        this.content = content;
        this.richText = richText;
        this.chatMsgType = chatMsgType;
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public String getRichText() {
        return richText;
    }

    public String getId() {
        return id;
    }

    public long getSenderId() {
        return senderId;
    }

    public String getSender() {
        return sender;
    }

    public int getSenderRole() {
        return senderRole;
    }

    public long getChatId() {
        return senderId;
    }

    /** Set by the room when it relays the message. */
    public void setSender(UserInfo user) {
        senderId = user.getUserId();
        sender = user.getName();
        senderRole = user.getRole();
    }
}
