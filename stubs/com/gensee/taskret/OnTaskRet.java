/*
 * Stand-in for the live-class SDK's task result callback (com.gensee.taskret).
 */
package com.gensee.taskret;

public interface OnTaskRet {
    void onTaskRet(boolean isOK, int code, String desc);
}
