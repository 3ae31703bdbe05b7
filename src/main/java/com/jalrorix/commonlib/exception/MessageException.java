/*
 * Checked exception with a message; isFinishActivity is a public flag left false unless set after
 * construction.
 */
package com.jalrorix.commonlib.exception;

public class MessageException extends Exception {
    public boolean isFinishActivity = false;

    public MessageException(String message){
        super(message);
    }
}
