/*
 * Stand-in for the live-class SDK's chat callbacks (com.gensee.player).
 */
package com.gensee.player;

import com.gensee.entity.ChatMsg;

public interface OnChatListener {
    void onChatWithPerson(ChatMsg msg);

    void onChatWithPublic(ChatMsg msg);

    void onMute(boolean mute);

    void onRoomMute(boolean muteAll);

    void onReconnection();

    void onPublish(boolean open);

    void onChatcensor(String publishId, String msgId);
}
