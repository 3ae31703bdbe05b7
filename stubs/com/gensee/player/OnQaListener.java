/*
 * Stand-in for the live-class SDK's question callbacks (com.gensee.player).
 */
package com.gensee.player;

public interface OnQaListener {
    void onQa(String questionId, String content, String askerName, String askerType, String answer,
              String answeredName, int answeredType, int answerTime, long time, boolean ignored);

    void onQaMute(boolean mute);

    void onRoomMute(boolean mute);
}
