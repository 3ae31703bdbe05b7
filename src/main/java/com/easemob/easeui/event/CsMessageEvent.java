package com.easemob.easeui.event;

/**
 * A command for the open chat from another screen (the web pages): its name and its JSON text.
 */
public class CsMessageEvent {
    public String cmdName;
    public String message;

    public CsMessageEvent(String cmdName, String message) {
        this.cmdName = cmdName;
        this.message = message;
    }
}
