package com.galveren.ienglish.Listener;

/**
 * Result of an IFlipped open call: onSuccess once the screen is started, onError with the code
 * (9004, 9005, 9006, 9007, 9013) and its message otherwise.
 */
public interface OpenListener {

    public void onSuccess();

    public void onError(int code, String msg);
}
