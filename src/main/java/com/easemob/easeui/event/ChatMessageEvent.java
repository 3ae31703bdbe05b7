/*
 * Event object that carries one command string, stored exactly as the constructor receives it.
 */
package com.easemob.easeui.event;

public class ChatMessageEvent {
    public String command;

    public ChatMessageEvent(String str) {
        command = str;
    }
}
