package com.jalrorix.commonlib.event;

/**
 * A message for the web pages: its name, its content, and the view it is for ("" for any).
 */
public class MessageEvent {
    public final String destViewName;
    public final String message;
    public final String messageName;

    public MessageEvent(String destViewName, String message, String messageName) {
        this.destViewName = destViewName;
        this.message = message;
        this.messageName = messageName;
    }
}
