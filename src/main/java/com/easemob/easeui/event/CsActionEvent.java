/*
 * Event object that carries one command string, set directly from the constructor argument.
 */
package com.easemob.easeui.event;

public class CsActionEvent {

    public String command;

    public CsActionEvent(String str) {
        command = str;
    }
}
